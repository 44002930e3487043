package cz.zaldetia.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity under this name; the app calls no method of it. */
@CapacitorPlugin(name = "LocationReminders")
public class LocationRemindersPlugin extends Plugin {
}
