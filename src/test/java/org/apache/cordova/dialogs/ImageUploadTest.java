/*
 * Checks the image step. ImageMaster rows hold base64 text and are expected to be uploaded to a
 * FakeFtpServer under the directory named in UserMaster, then deleted. Each sync() starts the FTP
 * server on a free port (0), points UserMaster's nport at that port, adds three image rows, then
 * starts the service and drives it until the log goes quiet. Every test expects the chain to log
 * that it moves on to the DMD step, whatever became of the images.
 */
package org.apache.cordova.dialogs;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest extends SyncHost {

    FakeFtpServer ftp;
    SQLiteDatabase db;
    Backgroundserviceintent service;

    String sync(String password, String rows) throws Exception {
        ftp = SyncHost.ftpServer(0, password);
        db = SyncHost.launch();
        SyncHost.load(db, StartTest.USER + rows);
        // StartTest.USER stores port 2121; this replaces it with the port the server actually got.
        db.execSQL("UPDATE UserMaster SET nport=?", new Object[] {ftp.getServerControlPort()});
        // Two rows have a null second value and one carries 1003. The expected paths, such as
        // group_4_101 and signature_4_102_1003, show the file name built from the constant 4 in
        // the third column and the first and second values.
        for (Object[] image : new Object[][] {{101, null, "photo of 101"}, {103, null, "photo of 103"}, {102, 1003, "signature of 1003"}}) {
            db.execSQL("INSERT INTO ImageMaster VALUES (?, ?, 4, ?, 'N')",
                    new Object[] {image[0], image[1], Base64.getEncoder().encodeToString(((String) image[2]).getBytes())});
        }
        service = SyncHost.startService(backend.url());
        return SyncHost.drive();
    }

    @After
    public void stopFtp() {
        ftp.stop();
    }

    String uploaded(String path) throws Exception {
        // Throws if nothing was stored at path, which fails the test.
        return new String(((FileEntry) ftp.getFileSystem().getEntry(path)).createInputStream().readAllBytes());
    }

    @Test
    public void photosAndSignatureAreUploadedUntilNoneIsLeft() throws Exception {
        String log = sync("secret", "");
        assertEquals("photo of 101", uploaded("/upload/photo//group_4_101"));
        assertEquals("photo of 103", uploaded("/upload/photo//group_4_103"));
        assertEquals("signature of 1003", uploaded("/upload/signature//signature_4_102_1003"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "ImageMaster"));
        assertTrue(log, log.endsWith("SyncSFTP: image sync process completed & DMD sync will execute.\n"));
    }

    @Test
    public void refusedLoginKeepsTheRows() throws Exception {
        // A login the server refuses must leave all 3 rows for a later run and still let the chain
        // go on.
        String log = sync("wrong", "");
        assertTrue(log, log.contains("Could not login to the server"));
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "ImageMaster"));
        assertTrue(log, log.endsWith("SyncSFTP: image sync process completed & DMD sync will execute.\n"));
    }

    @Test
    public void imagesTheServerDoesNotStoreAreKept() throws Exception {
        // Points cftpdirectory at a directory the fake server lacks, so no file can be stored and
        // all 3 rows stay.
        String log = sync("secret", "UPDATE UserMaster SET cftpdirectory='/missing/';\n");
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "ImageMaster"));
        assertTrue(log, log.endsWith("SyncSFTP: image sync process completed & DMD sync will execute.\n"));
    }

    // The FTP server answers on this machine while the phone has no network: the image runs stop.
    @Test
    public void lostConnectionStopsTheImageRuns() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // This sync() already ran the whole chain offline. Running another FTPImageUpload directly
        // then checks that the image step itself stops without a network, keeping the rows and
        // ending the log with the NOCON line.
        sync("secret", "");
        service.new FTPImageUpload().execute();
        String log = SyncHost.drive();
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "ImageMaster"));
        assertTrue(log, log.endsWith("SyncSFTP: DMD sync process completed with NOCON.\n"));
    }
}
