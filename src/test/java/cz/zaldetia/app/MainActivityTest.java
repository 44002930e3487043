package cz.zaldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cz.zaldetia.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchRegistersTheTwelvePlugins() {
        Host host = new Host().launch(null);
        String[] names = {"WidgetBridge", "Appearance", "Dictation", "DeviceCalendars", "Maps", "Contacts",
            "UrgentAlarms", "LocationReminders", "TravelTime", "CalDav", "Notifier", "SecretStore"};
        for (String name : names) assertNotNull(name, host.bridge().getPlugin(name));
        assertEquals(MainActivity.class, host.activity.getClass());
    }
}
