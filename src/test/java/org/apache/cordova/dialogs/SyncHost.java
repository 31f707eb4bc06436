/*
 * launch, load, startService and drive are meant to be called in that order, because startService
 * takes the intent that launch's MainActivity queued. drive returns the whole log file, so a
 * second drive in the same test also holds the first run's lines.
 */
package org.apache.cordova.dialogs;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import backend.Backend;

import com.aj.new1.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

// The host's part, for the tests and the start example: starts the app from its launcher, hands the
// started service its apiURL and start command, and drives the main looper while the sync chain runs.
// Tests that extend it get the back end's replacement with its sample data.
public class SyncHost {

    /**
     * Made fresh for each test and stopped after it; DownloadTest and StartExample don't extend
     * this class and make their own.
     */
    Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(new File("stubs/backend.json"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    // MainActivity creates the tables and asks for the service; the device's rows go in before it runs.
    static SQLiteDatabase launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Opened by name because MainActivity closed its own handle after creating the tables.
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("ArthMicro.db", 0, null);
    }

    static void load(SQLiteDatabase db, String sql) {
        // Splits only where ';' ends a line, so a ';' in the middle of a line stays inside its
        // statement.
        for (String statement : sql.split(";\\s*\\n")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    static Backgroundserviceintent startService(String apiURL) {
        // getNextStartedService removes the intent from Robolectric's queue, so a second call in
        // one test gets null unless the app asked again.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Backgroundserviceintent service = Robolectric.buildService(Backgroundserviceintent.class, started).create().get();
        // Set after create() but before onStartCommand, which starts the chain.
        service.apiURL = apiURL;
        service.onStartCommand(started, 0, 1);
        return service;
    }

    // Runs the main looper until the log has been quiet for two seconds, or a minute has passed.
    static String drive() throws Exception {
        // Example: a line logged 1.0 s in resets quietSince, so the loop ends near 3.0 s unless
        // more lines arrive, and a chain that keeps logging is cut at 60 s. idle() runs the main
        // thread's posted work, and the 25 ms sleep gives background threads time to run.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60_000;
        String log = "";
        while (System.currentTimeMillis() - quietSince < 2_000 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            String now = DebugLogger.logFile().exists() ? Files.readString(DebugLogger.logFile().toPath()) : "";
            if (!now.equals(log)) {
                log = now;
                quietSince = System.currentTimeMillis();
            }
        }
        return log;
    }

    static FakeFtpServer ftpServer(int port, String password) {
        FakeFtpServer ftp = new FakeFtpServer();
        ftp.setServerControlPort(port);
        // User field with home '/', matching the user in StartTest.USER.
        ftp.addUserAccount(new UserAccount("field", password, "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        // Only these two directories exist, so uploads aimed anywhere else can't be stored.
        files.add(new DirectoryEntry("/upload/photo"));
        files.add(new DirectoryEntry("/upload/signature"));
        ftp.setFileSystem(files);
        ftp.start();
        return ftp;
    }
}
