/*
 * Checks the download half of the sync. The local Backend serves member and demand rows from a
 * JSON file, and the service is expected to store them in GroupMemberDetail and DepositDemand,
 * rebuild SHGMaster and MemberMaster from the members, and acknowledge what it stored. This class
 * doesn't extend SyncHost, so sync() can build the Backend from an edited data file; the @After
 * method stops it.
 */
package org.apache.cordova.dialogs;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    Backend backend;
    SQLiteDatabase db;

    /**
     * Order matters here. The Backend must be up and the user row loaded before startService,
     * which takes the intent that MainActivity queued during launch().
     */
    void sync(File data) throws Exception {
        backend = new Backend(data);
        db = SyncHost.launch();
        SyncHost.load(db, StartTest.USER);
        SyncHost.startService(backend.url());
        SyncHost.drive();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * stringForQuery returns the first column of the first row, so each query below is built to
     * yield one string, joining columns with ' ' or rows with group_concat.
     */
    String row(String sql) {
        return DatabaseUtils.stringForQuery(db, sql, null);
    }

    @Test
    public void groupMembersAreStoredAndGroupsRebuilt() throws Exception {
        sync(new File("stubs/backend.json"));
        assertEquals("4", row("SELECT count(*) FROM GroupMemberDetail"));
        assertEquals("Lata D'Souza 9800001003 102 Harvest 1002", row("SELECT cMemberName || ' ' || cLastname || ' ' || cMobile || ' ' || nShgDetailID"
                + " || ' ' || cShgName || ' ' || nSHGDBMainId FROM GroupMemberDetail WHERE nMemberID=1003"));
        assertEquals("Sunrise 101,Harvest 102", row("SELECT group_concat(cSHGName || ' ' || nSHGDBId) FROM SHGMaster"));
        // Matches members to groups on both nShgID and nSHGDBId; all 4 members must find their
        // rebuilt group.
        assertEquals("4", row("SELECT count(*) FROM MemberMaster mm JOIN SHGMaster sm ON mm.nShgID=sm.nSHGId AND sm.nSHGDBId=mm.nNewShgDetailID"));
        // The Backend records these ids when the service calls App_SyncUpdateLog, and pending()
        // serves them no more after that.
        assertEquals(Set.of("1001", "1002", "1003", "1004"), backend.acknowledgedMembers);
    }

    @Test
    public void demandsAreStoredAndAcknowledged() throws Exception {
        sync(new File("stubs/backend.json"));
        assertEquals("3", row("SELECT count(*) FROM DepositDemand"));
        assertEquals("101 1002 LN7002 7002 7102 500.0", row("SELECT nSHGDetailId || ' ' || nMemberId || ' ' || cLoanAccCode || ' ' || nAcId"
                + " || ' ' || nRefAcId || ' ' || TotalSBCr FROM DepositDemand WHERE nID=2"));
        assertEquals(Set.of("7001", "7002", "7003"), backend.acknowledgedDemands);
    }

    @Test
    public void rowLackingAKeyIsSkipped() throws Exception {
        JSONObject data = new JSONObject(Files.readString(new File("stubs/backend.json").toPath()));
        // Drops a key from the second member (1002) and the second demand (nID 2). The assertions
        // expect only those two rows to be skipped while the others still sync.
        data.getJSONArray("members").getJSONObject(1).remove("cShgName");
        data.getJSONArray("demands").getJSONObject(1).remove("nemi");
        File file = File.createTempFile("backend", ".json");
        Files.writeString(file.toPath(), data.toString());
        sync(file);
        assertEquals("1001,1003,1004", row("SELECT group_concat(nMemberID) FROM GroupMemberDetail"));
        assertEquals("1,3", row("SELECT group_concat(nID) FROM DepositDemand"));
    }
}
