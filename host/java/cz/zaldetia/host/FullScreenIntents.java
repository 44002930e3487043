package cz.zaldetia.host;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The system's answer to canUseFullScreenIntent(), which Robolectric leaves false: granted
 * with the USE_FULL_SCREEN_INTENT permission, as for an alarm app on a device.
 */
@Implements(NotificationManager.class)
public class FullScreenIntents extends ShadowNotificationManager {
    @Implementation
    protected boolean canUseFullScreenIntent() {
        return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT)
                == PackageManager.PERMISSION_GRANTED;
    }
}
