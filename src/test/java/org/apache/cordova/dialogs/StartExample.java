/*
 * The method prints and asserts nothing, so it fails only when a step throws. The FTP server
 * listens on the fixed port 2121 and accepts user field with password secret, the same values
 * StartTest.USER stores.
 */
package org.apache.cordova.dialogs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

// The app's start as a user runs it, outside the default test run:
//   mvn -q test -Dtest=StartExample -Dsample=src/test/resources/sample.sql [-DapiURL=...]
// Starts the back end's replacement (stubs/) and an FTP server on 127.0.0.1, launches MainActivity,
// loads the device's rows from the sample, starts the service and prints what the sync did.
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // -Ddata chooses the JSON rows the Backend serves. -DapiURL, read below, sends the service
        // to another server instead of this one.
        Backend backend = new Backend(new File(System.getProperty("data", "stubs/backend.json")));
        FakeFtpServer ftp = SyncHost.ftpServer(2121, "secret");
        SQLiteDatabase db = SyncHost.launch();
        SyncHost.load(db, Files.readString(new File(System.getProperty("sample", "src/test/resources/sample.sql")).toPath()));
        SyncHost.startService(System.getProperty("apiURL", backend.url()));
        System.out.println("---- DebugLogger log ----\n" + SyncHost.drive());
        System.out.println("---- local rows ----");
        for (String table : new String[] {"TransactionMaster", "ShgProcessDetail", "HVQuesData", "ShgMaster", "MemberMaster", "ImageMaster"}) {
            // Rows still marked cIsSync='N' in these tables are what the chain did not upload.
            try (Cursor unsynced = db.rawQuery("SELECT count(*) FROM " + table + " WHERE cIsSync='N'", null)) {
                unsynced.moveToFirst();
                System.out.println(table + ": " + unsynced.getInt(0) + " unsynced");
            }
        }
        // These tables are filled by the download steps, so all of their rows are counted.
        for (String table : new String[] {"GroupMemberDetail", "SHGMaster", "MemberMaster", "DepositDemand"}) {
            try (Cursor rows = db.rawQuery("SELECT count(*) FROM " + table, null)) {
                rows.moveToFirst();
                System.out.println(table + ": " + rows.getInt(0) + " rows");
            }
        }
        System.out.println("---- back end ----\ncalls: " + backend.calls + "\nstored: " + backend.stored
                + "\nacknowledged members: " + backend.acknowledgedMembers + ", demands: " + backend.acknowledgedDemands);
        System.out.println("---- FTP server ----");
        // Splits the file system's toString() before each 'File[' and drops everything from '
        // lastModified' on, printing one line per stored file; directory entries are left out.
        for (String entry : ftp.getFileSystem().toString().split("(?=File\\[)")) {
            if (entry.startsWith("File[")) {
                System.out.println(entry.replaceAll(" lastModified.*", ""));
            }
        }
        ftp.stop();
        backend.stop();
    }
}
