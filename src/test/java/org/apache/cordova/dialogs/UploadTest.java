/*
 * Checks the upload half. Each unsynced local table is expected to reach the Backend as XML inside
 * a stored-procedure call, where Backend.stored keeps each element's attributes under the
 * element's name. Afterwards the rows must be marked synced, or in the case of a new group,
 * removed. A fresh database is launched before each test, and sync() then loads the rows before
 * the service starts. The last two tests check that only rows actually sent change state, both
 * when new rows appear while a call is in flight and when the Backend refuses the call.
 */
package org.apache.cordova.dialogs;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends SyncHost {

    SQLiteDatabase db;

    @Before
    public void launchApp() {
        db = SyncHost.launch();
    }

    /**
     * Loads USER plus the test's rows, starts the service and runs the chain until the log goes
     * quiet.
     */
    void sync(String rows) throws Exception {
        SyncHost.load(db, StartTest.USER + rows);
        SyncHost.startService(backend.url());
        SyncHost.drive();
    }

    /**
     * longForQuery reads the first column of the first row, here a count.
     */
    long count(String sql) {
        return DatabaseUtils.longForQuery(db, sql, null);
    }

    @Test
    public void collectionsArriveAndBecomeSynced() throws Exception {
        sync("INSERT INTO TransactionMaster (dvrdate, nAcId, nRefAcId, dEMIDate, nLoanAmt, nSavingAmt, cLat, cLong, cIsSync, dCreateDate) "
                + "VALUES ('2026/12/15', 7001, 7101, '2026/12/20', 1000, 100, '18.5', '73.8', 'N', '2026/12/15 10:00:00');\n");
        // TransactionMaster rows arrive as 'Trans' elements, and get(0) is the single row
        // inserted. All values come back as the text of XML attributes, so numbers compare as
        // '1000' and '100'.
        Map<String, String> trans = backend.stored.get("Trans").get(0);
        assertEquals("2026/12/15 7001 7101 2026/12/20 1000 100 18.5 73.8 2026/12/15 10:00:00", String.join(" ", trans.get("dvrdate"),
                trans.get("nAcId"), trans.get("nRefAcId"), trans.get("dEMIDate"), trans.get("nLoanAmt"), trans.get("nSavingAmt"),
                trans.get("cLat"), trans.get("cLong"), trans.get("dCreateDate")));
        assertEquals(0, count("SELECT count(*) FROM TransactionMaster WHERE cIsSync='N'"));
    }

    @Test
    public void processStepsAndHomeVisitAnswersArriveAndBecomeSynced() throws Exception {
        // 'Asha''s' is SQL escaping for one quote. The expected text has a single quote, so the
        // service must quote it again for the call, and the Backend's argument parser turns ''
        // back into '.
        sync("INSERT INTO ShgProcessDetail (nProcessId, nMemberId, dProcessDt, cStatus, cProcessRemarks, dCreateDt, cLat, cLong, cIsSync) "
                + "VALUES (4, 1001, '2026/12/15', 'A', 'met at Asha''s house', '2026/12/15 11:00:00', '18.5', '73.8', 'N');\n"
                + "INSERT INTO HVQuesData VALUES (1001, 1, 2, '5', 'pucca house', '2026/12/15 11:05:00', 'N');\n"
                + "INSERT INTO HVQuesData VALUES (1001, 2, 1, '3', 'two earners', '2026/12/15 11:06:00', 'N');\n");
        Map<String, String> detail = backend.stored.get("Detail").get(0);
        assertEquals("4 1001 A met at Asha's house 2026/12/15 11:00:00", String.join(" ", detail.get("nProcessId"), detail.get("nMemberId"),
                detail.get("cStatus"), detail.get("cProcessRemarks"), detail.get("dCreateDt")));
        // Answers keep their insert order, so index 1 is the second row, 'two earners'.
        List<Map<String, String>> answers = backend.stored.get("HVData");
        assertEquals(2, answers.size());
        assertEquals("two earners", answers.get(1).get("cRemarks"));
        assertEquals(0, count("SELECT count(*) FROM ShgProcessDetail WHERE cIsSync='N'"));
        assertEquals(0, count("SELECT count(*) FROM HVQuesData WHERE cIsSync='N'"));
    }

    @Test
    public void newGroupAndItsMembersArriveAndAreDeleted() throws Exception {
        // One new confirmed group and two members, one of them with no cLName, go up in one run.
        // The asserts expect the group under 'SHG' and both members under 'MEMBER', carrying the
        // local nShgID 1.
        sync("INSERT INTO ShgMaster (nSHGId, cSHGName, nCenterID, dGfDate, cIsSync, cIsConfirm) VALUES (1, 'Lotus', 12, '2026/12/10', 'N', 'Y');\n"
                + "INSERT INTO MemberMaster (nMemberId, nShgID, cdesig, cFName, cLName, cMobileNo, cIsSync) VALUES (1, 1, 'P', 'Asha', 'D''Souza', '9800000001', 'N');\n"
                + "INSERT INTO MemberMaster (nMemberId, nShgID, cdesig, cFName, cMobileNo, cIsSync) VALUES (2, 1, 'M', 'Meena', '9800000002', 'N');\n");
        assertEquals("Lotus", backend.stored.get("SHG").get(0).get("cShgName"));
        List<Map<String, String>> members = backend.stored.get("MEMBER");
        assertEquals("Asha D'Souza 1 Meena 1", members.get(0).get("cFName") + " " + members.get(0).get("cLName") + " " + members.get(0).get("nShgID") + " "
                + members.get(1).get("cFName") + " " + members.get(1).get("nShgID"));
        // The group row must be gone afterwards, not just flagged as synced.
        assertEquals(0, count("SELECT count(*) FROM ShgMaster WHERE cSHGName='Lotus'"));
        assertEquals(0, count("SELECT count(*) FROM MemberMaster WHERE cIsSync='N'"));
    }

    @Test
    public void newMemberOfSyncedGroupArrives() throws Exception {
        // The group is already synced, so only the member may be sent, and stored must have no
        // 'SHG' key at all.
        sync("INSERT INTO ShgMaster (nSHGId, cSHGName, cIsSync, cIsConfirm) VALUES (1, 'Lotus', 'Y', 'Y');\n"
                + "INSERT INTO MemberMaster (nMemberId, nShgID, cdesig, cFName, cIsSync) VALUES (3, 1, 'M', 'Radha', 'N');\n");
        assertNull(backend.stored.get("SHG"));
        assertEquals("Radha", backend.stored.get("MEMBER").get(0).get("cFName"));
        assertEquals(0, count("SELECT count(*) FROM MemberMaster WHERE cIsSync='N'"));
    }

    // Rows the user saves while an upload is on its way were not sent: they stay for the next sync.
    @Test
    public void rowsSavedWhileUploadsAreInFlightStay() throws Exception {
        // Puts one unsynced row in each upload table so that all three upload procedures get
        // called.
        SyncHost.load(db, StartTest.USER + "INSERT INTO TransactionMaster (nAcId, cIsSync) VALUES (7001, 'N');\n"
                + "INSERT INTO ShgProcessDetail (nProcessId, cIsSync) VALUES (4, 'N');\n"
                + "INSERT INTO HVQuesData (nMemberId, nQuesId, cIsSync) VALUES (1001, 1, 'N');\n"
                + "INSERT INTO ShgMaster (nSHGId, cSHGName, cIsSync, cIsConfirm) VALUES (1, 'Lotus', 'N', 'Y');\n"
                + "INSERT INTO MemberMaster (nMemberId, nShgID, cFName, cIsSync) VALUES (1, 1, 'Asha', 'N');\n");
        SyncHost.startService(backend.url());
        // Each saveWhenCalled waits for its procedure's call and inserts late rows before the
        // service handles the reply. The asserts then expect exactly those late rows (7002, 5,
        // 1002, Jasmine, Sita) to stay unsynced, which requires the service to mark rows by what
        // it actually sent.
        saveWhenCalled("App_SyncFrom_Recovery", "INSERT INTO TransactionMaster (nAcId, cIsSync) VALUES (7002, 'N');\n");
        saveWhenCalled("App_SyncFrom_Process", "INSERT INTO ShgProcessDetail (nProcessId, cIsSync) VALUES (5, 'N');\n"
                + "INSERT INTO HVQuesData (nMemberId, nQuesId, cIsSync) VALUES (1002, 1, 'N');\n");
        saveWhenCalled("App_SyncFromMember", "INSERT INTO ShgMaster (nSHGId, cSHGName, cIsSync, cIsConfirm) VALUES (2, 'Jasmine', 'N', 'Y');\n"
                + "INSERT INTO MemberMaster (nMemberId, nShgID, cFName, cIsSync) VALUES (2, 2, 'Sita', 'N');\n");
        SyncHost.drive();
        assertEquals("7002", DatabaseUtils.stringForQuery(db, "SELECT group_concat(nAcId) FROM TransactionMaster WHERE cIsSync='N'", null));
        assertEquals("5", DatabaseUtils.stringForQuery(db, "SELECT group_concat(nProcessId) FROM ShgProcessDetail WHERE cIsSync='N'", null));
        assertEquals("1002", DatabaseUtils.stringForQuery(db, "SELECT group_concat(nMemberId) FROM HVQuesData WHERE cIsSync='N'", null));
        assertEquals("Jasmine", DatabaseUtils.stringForQuery(db, "SELECT group_concat(cSHGName) FROM ShgMaster WHERE cIsSync='N'", null));
        assertEquals("Sita", DatabaseUtils.stringForQuery(db, "SELECT group_concat(cFName) FROM MemberMaster WHERE cIsSync='N'", null));
    }

    // Lets the chain run until the back end has the procedure's call, before its answer is handled.
    void saveWhenCalled(String procedure, String rows) throws Exception {
        // calls is filled on the Backend's server thread while this loop keeps the main looper
        // running. The loop has no time limit, so it ends only once the procedure has been called.
        while (!backend.calls.contains(procedure)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        SyncHost.load(db, rows);
    }

    @Test
    public void refusedUploadLeavesRowsUnsynced() throws Exception {
        // '<' in cLat is expected to make the Backend refuse the call with HTTP 500. Nothing may
        // be stored, and the row stays unsynced.
        sync("INSERT INTO TransactionMaster (nAcId, cLat, cIsSync) VALUES (7001, '<', 'N');\n");
        assertNull(backend.stored.get("Trans"));
        assertEquals(1, count("SELECT count(*) FROM TransactionMaster WHERE cIsSync='N'"));
    }
}
