/*
 * Checks the service's start. It should read the user and FTP settings from UserMaster and begin
 * the upload chain, and it should stop early with a log line when there is no user row, no network
 * or no tables.
 */
package org.apache.cordova.dialogs;

import android.content.Context;
import android.net.ConnectivityManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SyncHost {

    /**
     * This is the one UserMaster row the other tests build on, and the first test reads its
     * columns back, port 2121 last. load() splits on ';' followed by a newline, so the string ends
     * with ";\n" and tests can append their own statements.
     */
    static final String USER = "INSERT INTO UserMaster VALUES (7, 3, '2026/12/01', '2026/12/01', '127.0.0.1', 'field', 'secret', '/upload/', 2121);\n";

    @Test
    public void launcherStartsServiceThatReadsUserAndRunsFirstStep() throws Exception {
        SyncHost.load(SyncHost.launch(), USER + "INSERT INTO TransactionMaster (nAcId, cIsSync) VALUES (7001, 'N');\n");
        Backgroundserviceintent service = SyncHost.startService(backend.url());
        String log = SyncHost.drive();
        assertEquals(7, service.UserId);
        assertEquals(3, service.branchID);
        assertEquals("127.0.0.1 field secret /upload/ 2121",
                service.SFTPHOST + " " + service.SFTPUSER + " " + service.SFTPPASS + " " + service.SFTPWORKINGDIR + " " + service.SFTPPORT);
        // One unsynced TransactionMaster row makes the first step report 1 record.
        assertTrue(log, log.contains("SyncTP SENDTRANS: ready to send 1 records."));
    }

    @Test
    public void noUserMasterRowRunsNoSync() throws Exception {
        SyncHost.launch();
        SyncHost.startService(backend.url());
        String log = SyncHost.drive();
        assertTrue(log, log.contains("SyncDATAScheduler: Scheduler started."));
        assertFalse(log, log.contains("Sync Recovery online"));
        // An empty calls list shows that the service never reached the Backend.
        assertTrue(backend.calls.isEmpty());
    }

    @Test
    public void noNetworkRunsNoSync() throws Exception {
        SyncHost.load(SyncHost.launch(), USER);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        SyncHost.startService(backend.url());
        String log = SyncHost.drive();
        assertTrue(log, log.contains("SyncDATAScheduler: No connectivity found."));
        assertFalse(log, log.contains("Sync Recovery online"));
    }

    @Test
    public void noTablesIsReported() throws Exception {
        // Builds the service without launch(), so MainActivity never created the tables, and no
        // apiURL is set. onStartCommand gets a null intent.
        Robolectric.buildService(Backgroundserviceintent.class).create().get().onStartCommand(null, 0, 1);
        String log = SyncHost.drive();
        assertTrue(log, log.contains("dbcredentials exception"));
        assertFalse(log, log.contains("Scheduler started"));
    }
}
