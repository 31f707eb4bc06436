/*
 * Checks how the service shows itself. While the sync chain runs it should hold the foreground
 * with notification id 42, and it should leave the foreground, with that notification removed,
 * once the chain ends or onDestroy is called. addNotification should post a notification that
 * opens MainActivity. The notification manager is the application's own, so shadowOf reads what
 * the service posted.
 */
package org.apache.cordova.dialogs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;


import com.aj.new1.MainActivity;
import com.aj.new1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends SyncHost {

    NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void syncRunsInTheForegroundUntilTheChainEnds() throws Exception {
        SyncHost.load(SyncHost.launch(), StartTest.USER);
        ShadowService service = shadowOf(SyncHost.startService(backend.url()));
        SyncHost.drive();
        assertEquals(42, service.getLastForegroundNotificationId());
        assertTrue(service.isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(42));
    }

    @Test
    public void destroyLeavesTheForeground() throws Exception {
        // A cLat of '<' makes the Backend refuse the upload (see UploadTest), so the chain is
        // expected not to reach its end, and the service stays in the foreground until onDestroy.
        SyncHost.load(SyncHost.launch(), StartTest.USER + "INSERT INTO TransactionMaster (nAcId, cLat, cIsSync) VALUES (7001, '<', 'N');\n");
        Backgroundserviceintent service = SyncHost.startService(backend.url());
        SyncHost.drive();
        assertFalse(shadowOf(service).isForegroundStopped());
        service.onDestroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(42));
    }

    @Test
    public void addNotificationOpensTheApp() throws Exception {
        // launch() is still needed because startService takes the intent MainActivity queued.
        SyncHost.launch();
        SyncHost.startService(backend.url()).addNotification("Sync", "All rows sent");
        // addNotification posts under id 0, apart from the foreground id 42.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals(R.mipmap.icon, notification.getSmallIcon().getResId());
        assertEquals("Sync All rows sent", notification.extras.getString(Notification.EXTRA_TITLE) + " " + notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
