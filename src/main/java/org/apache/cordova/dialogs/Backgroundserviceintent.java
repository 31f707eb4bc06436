/*
 * Runs as a sticky Android service that reads the user, branch and FTP settings from the local
 * SQLite database and then, every five minutes, runs one chain of HTTP exchanges with a server
 * that executes the statement posted in the "querys" parameter. The chain goes strictly in order:
 * pending transactions, then process and question data, then groups and members are uploaded;
 * group members are downloaded and rebuilt locally; demands are downloaded; pending images are
 * pushed by FTP one pair per run. Each step starts the next from its success callback or
 * onPostExecute. The steps share dbhelp, the SMarray download buffer, the user and branch IDs, and
 * the issyncfromSHGrunning flag, which both guards the scheduler and decides whether the service
 * runs in the foreground.
 */
package org.apache.cordova.dialogs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.aj.new1.MainActivity;
import com.aj.new1.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backgroundserviceintent extends IntentService {

    public static int isSwitchuser=0;
    /**
     * Filled on every start command from requestimei; it stays empty when the device ID cannot be
     * read.
     */
    public static String imei="";
    public static String Appversionname="";
    public static int isNewUpdateAvail=0;
    /**
     * Set together with apiURL by the four endpoint selector methods below.
     */
    public  String downloadurl="";
    /**
     * True from the moment a scheduler tick starts a chain until a step ends it; toggleForeground
     * shows or removes the foreground notification from this value.
     */
    boolean issyncfromSHGrunning=false;
   /**
    * Every request posts here, with a whole server statement in the "querys" form parameter; this
    * default holds until one of the selector methods runs.
    */
   String  apiURL = "http://203.0.113.10:3002/executequery";
   /**
    * Local database file opened by getdbCredentials, getUserid and FTPImageUpload, each time with
    * CREATE_IF_NECESSARY, so an absent file becomes an empty database and the later queries fail
    * on missing tables.
    */
   String dbName="ArthMicro.db";
    int maxCustID=0;
    int maxDDID=0;
    int maxRecordID=0;
    int maxSerialNO=0;
    /**
     * Branch of the first UserMaster row; passed with each upload request after UserId.
     */
    int branchID=0;
    int AgID=0;

    /**
     * Zero means the user row has not been loaded yet; a scheduler tick then goes through
     * getUserid before syncing.
     */
    int UserId=0;
    /**
     * Highest nMemberID in GroupMemberDetail (0 when empty), sent as the second argument of
     * App_SyncTo_Members; checkMaxId sets it only once per getdbCredentials call, so scheduler
     * ticks reuse the same value.
     */
    int MaxGroupid=0;
    String Mobiledt="";
    String Mobiledt1="";
    /**
     * Connection settings for the commons-net FTPClient in connectFTPClient, read from UserMaster
     * columns 4 to 8; without a user row, the host stays empty and the port stays FTP's default.
     */
    String SFTPHOST="";
    String SFTPUSER="";
    String SFTPPASS="";
    String SFTPWORKINGDIR="";
    String cUserType="";
    int SFTPPORT=FTP.DEFAULT_PORT;

    /**
     * Download buffer: syncSHGMAster and syncDemandCollection store the server's "msg" rows here,
     * the matching insert task reads them, and each step resets it to an empty array, so one
     * download must be consumed before the next one starts.
     */
    JSONArray SMarray = null;

    /**
     * Shared database handle used by every step; getUserid and FTPImageUpload replace it with a
     * freshly opened one.
     */
    public  SQLiteDatabase dbhelp = null;

    public Backgroundserviceintent() {
        // IntentService takes a name for its worker thread; null is passed here.
        super(null);
    }

    public void UATurl(){
        // Each selector switches the download and API endpoints together so that they always point
        // at the same server.
        downloadurl="http://203.0.113.11:2060/app/";//UAT
        apiURL = "http://203.0.113.11:2060/executequeryRecCursorapp";
    }


    public void PRODUCTIONurl(){
        downloadurl = "http://203.0.113.12:1060/app/";
        apiURL = "http://203.0.113.12:1060/executequeryRecCursorapp";
    }

    public void LocalURL(){
        apiURL="http://192.168.1.8:3001/executequery";
        downloadurl="http://192.168.1.8:3001/executequery";
    }

    public void CloudURL(){
        apiURL="http://203.0.113.10:4002/executequeryRecCursorapp";
        downloadurl="http://203.0.113.10:4002/app/";
    }



    @Nullable
    @Override
    public IBinder onBind(Intent i) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // onStartCommand below does not call super, so IntentService never queues start intents
        // and this method is not reached from a start request.
        DebugLogger.WriteToFile("OnHandleIntent");
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // True whenever the system reports an active network; this says nothing about whether the
        // server can be reached.
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so the two-second sleep in getdbCredentials and its first
        // database reads block the main thread too.
        imei=requestimei();
        DebugLogger.WriteToFile("onStartCommand "+imei);
        // Each start command goes through checkMaxId to synctoFFSscheduler and so schedules one
        // more Timer; only the shared flag keeps their ticks from starting separate chains at the
        // same moment.
        getdbCredentials();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    public String requestimei(){
        try
        {

            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, such as a SecurityException when the phone-state permission is
            // missing, falls through to the empty result below.
            return tm.getDeviceId();
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the foreground state and cancels ID 42, the same notification ID that
        // toggleForeground uses.
        stopForeground(true);
        getNotificationManager().cancel(42);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void toggleForeground() {
        // A running chain keeps the service in the foreground so it is less likely to be killed in
        // the middle of a sync; otherwise the foreground state is dropped, and a failure to drop
        // it is ignored.
        if (!issyncfromSHGrunning) {
            try {
                stopForeground(true);
            } catch (Exception Ex) {

            }
        } else {
            Notification notification = new Notification();
            // A bare Notification with no icon or text is enough to put the service in the
            // foreground under ID 42.
            startForeground(42, notification);
        }
    }
    public void addNotification(String Title, String text) {
        Context context = getApplicationContext();
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(Title)
                        .setContentText(text)
                        .setSound(alarmSound)
                        .setAutoCancel(true);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0, and tapping any of
        // these notifications opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try
        {
            // Posting always uses ID 0, so each new notification replaces the one before it.
            manager.notify(0, builder.build());
        }
        catch(Exception ex)
        {

        }
    }

    public void getdbCredentials() {
        try {
            // Pauses the calling thread for two seconds before the database is opened.
            SystemClock.sleep(2000);
            dbhelp = openOrCreateDatabase(dbName,
                    SQLiteDatabase.CREATE_IF_NECESSARY, null);
            // Only the first UserMaster row is read; by position, 0 is the user, 1 the branch, 2
            // and 3 the mobile dates, and 4 to 8 the FTP host, user, password, directory and port.
            Cursor cc = dbhelp.rawQuery("SELECT nUserId,nBranchID,dMobileDate,dMobileDate1,ftphosturl,ftpusername,ftppassword,cftpdirectory,nport FROM UserMaster", null);
            if (cc != null) {
                cc.moveToFirst();
                if (cc.getCount() > 0) {
                    Mobiledt=cc.getString(2);
                    Mobiledt1=cc.getString(3);
                    UserId = cc.getInt(0);
                    branchID = cc.getInt(1);
                    SFTPHOST=cc.getString(4);
                    SFTPUSER=cc.getString(5);
                    SFTPPASS=cc.getString(6);
                    SFTPWORKINGDIR=cc.getString(7);
                    SFTPPORT=cc.getInt(8);
                    // Both branches reach checkMaxId, so the scheduler starts even without a user
                    // row; UserId then stays 0 and each tick retries through getUserid.
                    checkMaxId(dbhelp);
                }
                else
                {
                    checkMaxId(dbhelp);
                }
                DebugLogger.WriteToFile("dbcredentials success");
            }
        } catch (Exception ex) {
            // A failure here, for example a missing UserMaster table, clears the flag and leaves
            // no scheduler running until the next start command.
            DebugLogger.WriteToFile("dbcredentials exception");
            issyncfromSHGrunning = false;
            toggleForeground();
        }
    }

    public void checkMaxId(final SQLiteDatabase db) {
        try {
            // UNION ALL returns two rows, read in order: first the member maximum, then the
            // DepositDemand maximum, and ifnull makes an empty table give 0; for example, no
            // members and a highest demand nID of 57 give MaxGroupid 0 and maxDDID 57.
            String qs = "select ifnull(max(nMemberID),0) 'maxAcid1' from GroupMemberDetail  union all ";
            qs += "select ifnull(max(nID),0) 'maxAcid1' from DepositDemand ";
            Cursor cc = db.rawQuery(qs, null);
            if (cc != null && cc.getCount() > 0) {
                cc.moveToFirst();
                MaxGroupid = cc.getInt(0);
                cc.moveToNext();
                maxDDID = cc.getInt(0);
                // The scheduler gets the shared dbhelp, not the db parameter, although
                // getdbCredentials passes the same handle.
                synctoFFSscheduler(dbhelp);
            }
        } catch (Exception ex) {
            // When this query fails, the scheduler is never started for this start command.
            issyncfromSHGrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("CHECK MAXID ERROR: " + ex.getMessage());
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    // Starts the sync chain right away and then every five minutes.
    public void synctoFFSscheduler(final SQLiteDatabase dbcon) {
        // The Handler binds to the looper of the calling thread, the main thread when reached from
        // onStartCommand, so the Timer thread only posts ticks and each chain starts on that
        // looper, where AsyncHttpClient delivers its callbacks.
        final Handler handler = new Handler();
        Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            DebugLogger.WriteToFile("SyncDATAScheduler: Scheduler started.");
                            // A tick starts a chain only when none is marked as running, and only
                            // with an active network; the flag is set before the first step, so a
                            // tick that arrives mid-chain lands in the "already running" branch.
                            if (!issyncfromSHGrunning) {
                                if (isNetworkConnected()) {
                                    issyncfromSHGrunning = true;
                                    toggleForeground();
                                    // Once UserId is known the chain starts at once; otherwise
                                    // getUserid loads it and starts the chain itself.
                                    if (UserId > 0) {
                                        DebugLogger.WriteToFile("SyncDATAScheduler: Sync Recovery online.");
                                        SyncRecoveryonline();
                                    }
                                    else
                                    {
                                        getUserid();
                                    }
                                } else {
                                    DebugLogger.WriteToFile("SyncDATAScheduler: No connectivity found.");
                                    issyncfromSHGrunning = false;
                                }
                            } else {
                                DebugLogger.WriteToFile("SyncDATAScheduler: sync already running...");
                                // The flag is cleared even though a chain was marked as running,
                                // so a chain whose request never reached onSuccess blocks at most
                                // one tick and the tick after that starts a new chain.
                                issyncfromSHGrunning = false;

                            }
                        } catch (Exception ex) {
                            DebugLogger.WriteToFile("SyncDATAScheduler: error: " + ex.getMessage());
                            issyncfromSHGrunning = false;
                        }
                    }
                });
            }
        };
        // Runs first with zero delay and then every 5 * 60 * 1000 = 300000 ms.
        timer.schedule(doAsynchronousTask, 0, 5 * 60 * 1000);
    }

    public void getUserid()
    {
        try {
            // Reopens the database and replaces the shared handle before reading the user row.
            dbhelp = openOrCreateDatabase(dbName,
                    SQLiteDatabase.CREATE_IF_NECESSARY, null);
            Cursor cc = dbhelp.rawQuery("SELECT nUserId,nBranchID FROM UserMaster", null);
            if (cc != null && cc.getCount() > 0) {
                cc.moveToFirst();
                String BranchID = cc.getString(1);
                UserId = cc.getInt(0);
                // The branch is read as text and parsed; text that isn't an integer throws
                // NumberFormatException, and the catch below clears the flag so the next tick can
                // retry.
                branchID=Integer.parseInt(BranchID);
                SyncRecoveryonline();
            } else {
                // Without a user row, the chain ends here and the foreground notification is
                // removed.
                issyncfromSHGrunning = false;
                toggleForeground();
            }
        }
        catch (Exception ex)
        {
            issyncfromSHGrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("getUserid ERROR: " + ex.getMessage());
        }
    }



    // A text for an XML attribute inside the quoted query: the user's quotes, ampersands and angle
    // brackets go as entities, so they neither end the attribute nor the query's string.
    static String xmlValue(String text) {
        // Ampersands are replaced first, so the ampersands of the entities added afterwards are
        // not escaped again; for example, O'Neil & Co becomes O&apos;Neil &amp; Co, and a null
        // value is returned as null, which the concatenation then writes as the text null.
        return text == null ? null : text.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
    }

    public void SyncRecoveryonline() {

        // Column 0 of each row is kept as its id so that only the rows actually sent are marked
        // later; rows saved after this query stay 'N' for the next run.
        String qs = "Select * From TransactionMaster Where cIsSync='N'";
        Cursor cc = dbhelp.rawQuery(qs, null);
        String xmlString = "";
        final ArrayList<Long> sentIds = new ArrayList<>();
        if (cc != null && cc.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDTRANS: total pending records " + cc.getCount());
            try {
                if (cc.moveToFirst()) {
                    do {
                        sentIds.add(cc.getLong(0));
                        // Every attribute quote is written as two single quotes because the whole
                        // XML goes inside a single-quoted literal of the server statement, where
                        // two quotes stand for one; for example, column 2 holding 15 yields
                        // nAcId=''15'', which the server reads as nAcId='15'.
                        xmlString += "<Trans nAcId=''"+cc.getString(2)+"'' nLoanAmt=''"+cc.getString(5)+"'' ";
                        xmlString += " dvrdate=''"+cc.getString(1)+"'' nRefAcId=''"+cc.getString(3)+"'' ";
                        xmlString += " dCreateDate=''"+cc.getString(10)+"'' cLat=''"+cc.getString(7)+"'' cLong=''"+cc.getString(8)+"''";
                        xmlString += " nSavingAmt=''"+cc.getString(6)+"'' dEMIDate=''"+cc.getString(4)+"'' />";

                    } while (cc.moveToNext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (xmlString != "") {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: ready to send " + cc.getCount() + " records.");
                AsyncHttpClient client = new AsyncHttpClient();
                final RequestParams params = new RequestParams();

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date();
                // The server procedure gets the XML, user, branch and the device's local time as
                // yyyy/MM/dd HH:mm:ss, for example 2019/07/04 16:05:09 for 4:05:09 pm.
                String qs1 = "exec App_SyncFrom_Recovery '" + xmlString + "'," + UserId + "," + branchID + ",'" + simpleDateFormat.format(date) + "'";
                params.put("querys", qs1);

                client.post(apiURL, params,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    SMarray = response.getJSONArray("msg");
                                    // Success means the first object of the "msg" array carries
                                    // the text "1"; any other answer leaves the rows at 'N' so
                                    // that they are sent again by a later run.
                                    String mSg = SMarray.getJSONObject(0).getString("msg");
                                    if (mSg.equals("1")) {
                                        DebugLogger.WriteToFile("SyncTP SENDTRANS: sync success.");
                                        // The cIsSync='N' condition makes the update a no-op for a
                                        // row that is already marked, so replaying an id does no
                                        // harm.
                                        String Qsup = "UPDATE TransactionMaster SET cIsSync='Y' WHERE cIsSync='N' and id=?";
                                        for (Long id : sentIds) {
                                            dbhelp.execSQL(Qsup, new Object[] {id});
                                        }
                                    }

                                } catch (JSONException e) {
                                    DebugLogger.WriteToFile("SyncTP SENDTRANS: sync error "+e.getMessage());
                                }
                                // The chain goes on whether the upload was accepted or the reply
                                // could not be parsed; only a request that never reaches onSuccess
                                // stops here.
                                SMarray = new JSONArray();
                                SyncProcessOnline();
                            }
                        });
            } else {
                SyncProcessOnline();
            }
        } else {
            SyncProcessOnline();
        }
    }

    public void SyncProcessOnline() {


        // Process and questionnaire rows travel in one request as two XML documents; questionnaire
        // rows are only sent when at least one process row is pending, and otherwise they wait.
        String qs1 = "Select * From ShgProcessDetail Where cIsSync='N' ";
        String qs2 = "Select * From HVQuesData Where cIsSync='N'";
        Cursor cc1 = dbhelp.rawQuery(qs1, null);
        Cursor cc2 = dbhelp.rawQuery(qs2, null);
        String ProcessXmlString = "<ProcessDetail>";
        String HVXmlString="<ProcessHVData>";
        final ArrayList<Long> sentIds = new ArrayList<>();
        final ArrayList<Object[]> sentAnswers = new ArrayList<>();
        if (cc1 != null && cc1.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDPROCESS: total pending process records " + cc1.getCount());
            DebugLogger.WriteToFile("SyncTP SENDPROCESS: total pending hvquesdata records " + cc2.getCount());
            try {
                if (cc1.moveToFirst()) {
                    do {
                        // Column 0 identifies each process row for the update after success.
                        sentIds.add(cc1.getLong(0));
                        ProcessXmlString += "<Detail nProcessId=''"+cc1.getString(1)+"'' nMemberId=''"+cc1.getString(2)+"'' ";
                        // Free-text status and remarks pass through xmlValue, so an apostrophe in
                        // a remark becomes &apos; and cannot end the quoted statement.
                        ProcessXmlString += " dProcessDt=''"+cc1.getString(3)+"'' cStatus=''"+xmlValue(cc1.getString(4))+"'' cProcessRemarks=''"+xmlValue(cc1.getString(5))+"'' ";
                        ProcessXmlString += " dCreateDt=''"+cc1.getString(6)+"'' cLat=''"+cc1.getString(7)+"'' cLong=''"+cc1.getString(8)+"'' />";
                    } while (cc1.moveToNext());
                }
                ProcessXmlString +="</ProcessDetail>";
                if (cc2.moveToFirst()) {
                    do {
                        // HVQuesData rows are matched back by columns 0 and 1, the values sent as
                        // nMemberId and nQuesId, because the update after success uses that pair.
                        sentAnswers.add(new Object[] {cc2.getLong(0), cc2.getLong(1)});
                        HVXmlString += "<HVData nMemberId=''"+cc2.getString(0)+"'' nQuesId=''"+cc2.getString(1)+"'' ";
                        HVXmlString += " nAnsNo=''"+cc2.getString(2)+"'' nValue=''"+cc2.getString(3)+"'' ";
                        HVXmlString += " cRemarks=''"+xmlValue(cc2.getString(4))+"'' dCreateDate=''"+cc2.getString(5)+"'' />";
                    } while (cc2.moveToNext());
                }
                HVXmlString +="</ProcessHVData>";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (ProcessXmlString != "<ProcessDetail></ProcessDetail>") {
                DebugLogger.WriteToFile("SyncTP SENDPROCESS: ready to send " + cc1.getCount() + " records.");
                DebugLogger.WriteToFile("SyncTP SENDPROCESS: ready to send HVQuesData " + cc2.getCount() + " records.");
                final AsyncHttpClient client = new AsyncHttpClient();
                final RequestParams params = new RequestParams();
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date();
                // Both XML documents go as separate single-quoted arguments, followed by user,
                // branch and the local time as yyyy/MM/dd HH:mm:ss.
                String qs0 = "exec App_SyncFrom_Process '" + ProcessXmlString + "','"+ HVXmlString +"',"+UserId+","+branchID+",'"+dateFormat.format(date)+"'";
                params.put("querys", qs0);

                client.post(apiURL, params,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    DebugLogger.WriteToFile("SyncTP SENDPROCESS:"+response);
                                    SMarray = response.getJSONArray("msg");
                                    DebugLogger.WriteToFile("SyncTP SENDPROCESS:"+SMarray);
                                    String mSg = SMarray.getJSONObject(0).getString("msg");
                                    DebugLogger.WriteToFile("SyncTP SENDPROCESS:"+mSg);
                                    if (mSg.equals("1")) {
                                        DebugLogger.WriteToFile("SyncTP SENDPROCESS: sync success.");
                                        for (Long id : sentIds) {
                                            // Each sent process row is marked separately by id;
                                            // rows that were not in this upload keep 'N'.
                                            dbhelp.execSQL("UPDATE SHGProcessDetail SET cIsSync='Y' WHERE cIsSync='N' and id=?;", new Object[] {id});
                                        }
                                        for (Object[] answer : sentAnswers) {
                                            // Each stored pair binds in order to nMemberId and
                                            // nQuesId.
                                            dbhelp.execSQL("UPDATE HVQuesData SET cIsSync='Y' WHERE cIsSync='N' and nMemberId=? and nQuesId=?;", answer);
                                        }
                                    }

                                } catch (JSONException e) {
                                    DebugLogger.WriteToFile("SyncTP SENDPROCESS: sync error "+e.getMessage());
                                }
                                SMarray = new JSONArray();
                                // Continues to the group and member upload whatever the server
                                // answered.
                                sendMembers();
                            }
                        });
            } else {
                sendMembers();
            }
        } else {
            sendMembers();
        }
    }

    public void sendMembers() {
        DebugLogger.WriteToFile("SyncTP SENDSHG: sync started.");
        // Only confirmed groups that were never synced are collected; a group without
        // cIsConfirm='Y' stays local until it is confirmed.
        String qsSHG = "SELECT * FROM ShgMaster WHERE cIsSync='N' and cIsConfirm='Y'";
        int cnt=0;
        Cursor cc = dbhelp.rawQuery(qsSHG, null);
        String xmlSHGString = "<ProcessSHG>";
        final ArrayList<Long> sentGroups = new ArrayList<>();
        final ArrayList<Long> sentMembers = new ArrayList<>();
        if (cc != null && cc.getCount() > 0)
        {
            DebugLogger.WriteToFile("SyncTP SENDSHG: " + cc.getCount() + " records pending");
            try {
                if (cc.moveToFirst()) {
                    do {
                        cnt++;
                        // Column 0 becomes the group ID used by the delete after success.
                        sentGroups.add(cc.getLong(0));
                        // Group name and designation go through xmlValue; the ID and location
                        // columns are written as they are.
                        xmlSHGString += "<SHG nSHGID=''"+cc.getString(0)+"'' cShgName=''"+xmlValue(cc.getString(1))+"'' cMemDesgid=''"+xmlValue(cc.getString(2))+"'' nCenterID=''"+cc.getString(3)+"'' ";
                        xmlSHGString += " nColAreaID=''"+cc.getString(4)+"'' nStateId=''"+cc.getString(5)+"'' nDistricId=''"+cc.getString(6)+"'' nTalukaID=''"+cc.getString(7)+"'' nCityID=''"+cc.getString(8)+"'' ";
                        xmlSHGString += " nVillageID=''"+cc.getString(9)+"'' cLat=''"+cc.getString(11)+"'' cLong=''"+cc.getString(12)+"'' dGfDate=''"+cc.getString(10)+"'' /> ";
                    } while (cc.moveToNext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDSHG: " + cnt + " records will be send.");
        }
        else
        {
            DebugLogger.WriteToFile("SyncTP SENDSHG: No record Found");
        }
        // The group document is always closed, so an upload with pending members but no pending
        // groups sends an empty ProcessSHG element.
        xmlSHGString += "</ProcessSHG>";
        //SHG MEM
        cnt=0;
        DebugLogger.WriteToFile("SyncTP SENDSHG MEM: sync started.");
        // Members are taken only from confirmed groups, through the join on nShgId, so the member
        // and group uploads cover the same confirmed groups.
        String qsMembers = "SELECT mm.* FROM MemberMaster mm inner join SHGMaster sm on mm.nShgId=sm.nSHGId WHERE mm.cIsSync='N' and sm.cIsConfirm='Y'";
        cc = dbhelp.rawQuery(qsMembers, null);
        String xmlMEMString = "<ProcessMEMBER>";
        if (cc != null && cc.getCount() > 0)
        {

            DebugLogger.WriteToFile("SyncTP SENDSHG MEM: " + cc.getCount() + " records pending.");
            try {
                if (cc.moveToFirst()) {
                    do {
                        cnt++;
                        // Column 0 is kept as the member ID used by the delete after success.
                        sentMembers.add(cc.getLong(0));
                        // Cursor positions follow the MemberMaster column order; a change in that
                        // table's column order shifts every attribute below.
                        xmlMEMString += "<MEMBER nCustID=''"+cc.getString(0)+"'' nShgID=''"+cc.getString(1)+"'' cDesig=''"+xmlValue(cc.getString(2))+"'' ";
                        xmlMEMString += "cFName=''"+xmlValue(cc.getString(3))+"'' cLName=''"+xmlValue(cc.getString(4))+"'' cRelation=''"+xmlValue(cc.getString(7))+"'' ";
                        xmlMEMString += "cRelationName=''"+xmlValue(cc.getString(8))+"'' cMobileNo=''"+xmlValue(cc.getString(25))+"'' dDob=''"+cc.getString(9)+"'' ";
                        xmlMEMString += "nAge=''"+cc.getString(10)+"'' cGender=''"+xmlValue(cc.getString(13))+"'' nLoanPurposeID=''"+cc.getString(14)+"'' ";
                        xmlMEMString += "nApplyLoanAmt=''"+cc.getString(15)+"'' cAddress=''"+xmlValue(cc.getString(26))+"'' nStateId=''"+cc.getString(19)+"'' ";
                        xmlMEMString += "nDistricId=''"+cc.getString(20)+"'' nTalukaID=''"+cc.getString(21)+"'' nCityID=''"+cc.getString(22)+"'' ";
                        xmlMEMString += "nVillageID=''"+cc.getString(23)+"'' nPin=''"+cc.getString(24)+"'' nIDProofID=''"+cc.getString(11)+"'' ";
                        xmlMEMString += "cIDProofVal=''"+xmlValue(cc.getString(12))+"'' cMaritalStatus=''"+xmlValue(cc.getString(6))+"'' nEducationID=''"+cc.getString(16)+"'' ";
                        xmlMEMString += "nOccupationID=''"+cc.getString(17)+"'' nNationalityID=''"+cc.getString(18)+"'' cNomineeName=''"+xmlValue(cc.getString(30))+"'' ";
                        xmlMEMString += "nNomRelId=''"+cc.getString(31)+"'' nNomAge=''"+cc.getString(32)+"'' nNomIdProof=''"+cc.getString(33)+"'' ";
                        xmlMEMString += "cNomIdProofVal=''"+xmlValue(cc.getString(34))+"'' cLat=''"+cc.getString(41)+"'' cLong=''"+cc.getString(42)+"'' ";
                        xmlMEMString += "cMemImageName=''"+xmlValue(cc.getString(47))+"'' cKycImageName=''"+xmlValue(cc.getString(48))+"'' cSignatureName=''"+xmlValue(cc.getString(49))+"'' nCustIdNew=''"+cc.getString(53)+"'' nNomineeId=''"+cc.getString(54)+"'' ";
                        xmlMEMString += "cNOMImageName=''"+xmlValue(cc.getString(50))+"'' cNOMKycImageName=''"+xmlValue(cc.getString(51))+"'' cNOMSignatureName=''"+xmlValue(cc.getString(52))+"'' nNewMemberID=''"+cc.getString(45)+"'' nNewShgDetailId=''"+cc.getString(46)+"'' ";
                        xmlMEMString += "  nMemSrNo=''"+cc.getString(5)+"'' cBankAccNo=''"+xmlValue(cc.getString(29))+"'' cBankIFSC=''"+xmlValue(cc.getString(28))+"'' />";
                    } while (cc.moveToNext());
                    // The closing tag is added only after the loop has read at least one row.
                    xmlMEMString += "</ProcessMEMBER>";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDSHG MEM: " + cnt + " will be send.");
        }
        else
        {
            // An empty string marks that no member rows are pending, and the request below is
            // skipped.
            xmlMEMString ="";
            DebugLogger.WriteToFile("SyncTP SENDSHG MEM: No record Found");
        }

        // The upload runs only when members are pending; groups that have no pending members wait,
        // even when confirmed.
        if (xmlMEMString != "") {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();

            // Unlike the other uploads, this call has no timestamp argument: only the two
            // documents, the user and the branch.
            String qs1 = "exec App_SyncFromMember '" + xmlSHGString + "','" + xmlMEMString + "'," + UserId + "," + branchID;
            params.put("querys", qs1);
            client.post(apiURL, params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                SMarray = response.getJSONArray("msg");
                                String mSg = SMarray.getJSONObject(0).getString("msg");
                                if (mSg.equals("1")) {
                                    DebugLogger.WriteToFile("SyncTP SENDSHG : sync success.");
                                    // Sent members are deleted, not flagged; the subquery limits
                                    // the delete to unsynced members of confirmed groups, so a
                                    // member edited elsewhere in the meantime is kept only if its
                                    // row no longer matches.
                                    String Qsup = "Delete from MemberMaster WHERE nMemberId in (SELECT mm.nMemberId FROM MemberMaster mm inner join SHGMaster sm on mm.nShgId=sm.nSHGId WHERE mm.cIsSync='N' and sm.cIsConfirm='Y') and nMemberId=?";
                                    for (Long id : sentMembers) {
                                        dbhelp.execSQL(Qsup, new Object[] {id});
                                    }
                                    for (Long id : sentGroups) {
                                        // Sent groups are deleted as well; setMemberInsert later
                                        // rebuilds SHGMaster and MemberMaster from the downloaded
                                        // GroupMemberDetail rows.
                                        dbhelp.execSQL("Delete from ShgMaster WHERE cIsSync='N' and cIsConfirm='Y' and nSHGId=?", new Object[] {id});
                                    }
                                } else {
                                    DebugLogger.WriteToFile("SyncTP SENDSHG : sync fail else condition.");
                                }
                            } catch (JSONException e) {
                                DebugLogger.WriteToFile("SyncTP SENDSHG : sync Fail.");
                            }
                            // The download step runs whatever the upload result was.
                            syncSHGMAster();
                        }
                    });
        } else {
            syncSHGMAster();
        }
    }
    public void syncSHGMAster()
    {
        DebugLogger.WriteToFile("SyncFP SHG: sync started.");
        RequestParams params = new RequestParams();
        // Asks for the user's group member rows, giving the highest local nMemberID as the second
        // argument.
        String qs = "exec App_SyncTo_Members " + UserId + ","+ MaxGroupid;
        params.put("querys", qs);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {

                            SMarray = response.getJSONArray("msg");
                            DebugLogger.WriteToFile("SyncFP SHGMember: sync success with " + SMarray.length() + " records.");


                            // The parsed rows stay in SMarray, and the database work moves to a
                            // background AsyncTask, which continues the chain from onPostExecute.
                            new setMemberInsert().execute();


                        } catch (JSONException e) {
                            DebugLogger.WriteToFile("SyncFP SHGMember: sync fail. " + e.getMessage());
                            // A reply without a "msg" array ends the chain here and removes the
                            // foreground notification.
                            issyncfromSHGrunning = false;
                            toggleForeground();

                        }
                    }
                });
    }

    public void syncDemandCollection() {
        DebugLogger.WriteToFile("SyncDD : sync started.");
        RequestParams params = new RequestParams();
        // Same pattern as syncSHGMAster, but for demands, with the highest local DepositDemand nID
        // as the second argument.
        String qs = "exec App_SyncTo_GroupDemand " + UserId + ","+ maxDDID;
        params.put("querys", qs);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {

                            SMarray = response.getJSONArray("msg");
                            DebugLogger.WriteToFile("SyncDD: sync success with " + SMarray.length() + " records.");


                            // demandCollectionInsert reads SMarray, so nothing may overwrite it
                            // before that task has run.
                            new demandCollectionInsert().execute();


                        } catch (JSONException e) {
                            DebugLogger.WriteToFile("SyncDC: sync fail. " + e.getMessage());
                            issyncfromSHGrunning = false;
                            toggleForeground();

                        }
                    }
                });
    }

    public FTPClient connectFTPClient() {
        FTPClient ftpClient = new FTPClient();
        try {

            // The sequence is fixed: connect, check the greeting code, log in, then switch to
            // passive mode and binary type; any failed step disconnects and returns null, which
            // callers treat as a connection error.
            ftpClient.connect(SFTPHOST, SFTPPORT);
            showServerReply(ftpClient);
            int replyCode = ftpClient.getReplyCode();
            // Positive completion covers only 2xx replies, so a server that answers its greeting
            // with 4xx or 5xx is rejected before login.
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                DebugLogger.WriteToFile("Operation failed. Server reply code: " + replyCode);
                ftpClient.disconnect();
                return null;
            }
            boolean success = ftpClient.login(SFTPUSER, SFTPPASS);
            showServerReply(ftpClient);
            if (!success) {
                DebugLogger.WriteToFile("Could not login to the server");
                ftpClient.disconnect();
                return null;
            } else {
                DebugLogger.WriteToFile("LOGGED IN SERVER");
            }

            // Passive mode has the client open the data connection, which works when the device is
            // behind NAT.
            ftpClient.enterLocalPassiveMode();

            // Binary type sends the decoded JPEG bytes unchanged; the default ASCII type could
            // rewrite line-ending bytes inside the image.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException ex) {
            DebugLogger.WriteToFile("Oops! Something wrong happened");
            return null;
        }
        return ftpClient;
    }
    // Uploads one pending group image and one pending signature image per run; "MI" asks for another run.
    public class FTPImageUpload extends AsyncTask<JSONArray, Void, String> {
        @Override
        protected String doInBackground(JSONArray... prmJSArray) {
            FTPClient ftpClient = new FTPClient();
            // Outcome codes read by onPostExecute: "NMI" means no further run is needed, "MI"
            // means one image was stored, and "NOCON" means no network; a connection failure
            // returns null instead.
            String returnFLAG="NMI";
            try {

                DebugLogger.WriteToFile("SyncSFTP: image syncing started.");
                // Rows with no member are group images, and rows with a member are signature
                // images; each run uploads at most the first row of each query.
                String sddQS="Select * From ImageMaster  Where cIsSync='N' and nMemberID is null";
                String sddQS1="Select * From ImageMaster  Where cIsSync='N' and nMemberID is not null";
                // Opens a new handle on this background thread and replaces the shared field.
                dbhelp = openOrCreateDatabase(dbName,
                        SQLiteDatabase.CREATE_IF_NECESSARY, null);

                Cursor ccursor = dbhelp.rawQuery(sddQS, null);
                Cursor ccursor1 = dbhelp.rawQuery(sddQS1, null);
                String imgNm="";
                if (ccursor != null && ccursor.getCount() > 0) {

                    try {

                        ftpClient = connectFTPClient();
                        if (ftpClient == null)
                        {
                            DebugLogger.WriteToFile("SyncSFTP: not synced image Connection Error.");
                            return null;
                        }
                        ccursor.moveToFirst();
                        // Column 2 is the process ID and column 0 the detail ID, as the delete
                        // below shows, so process 3 and detail 118 give group_3_118.
                        imgNm= "group_"+ccursor.getString(2)+"_"+ccursor.getString(0);
                        String imgdata = "data:image/jpeg;base64,"+ccursor.getString(3);

                        if (imgdata != "") {
                            DebugLogger.WriteToFile("SyncSFTP: syncing image name - " + imgNm+". image length - " );

                            if (isNetworkConnected()) {

                                // Everything up to the first comma, which is the comma of the
                                // prefix added just above, is cut off, so exactly the column 3
                                // text is decoded as Base64.
                                String imageDataBytes = imgdata.substring(imgdata.indexOf(",") + 1);
                                InputStream inputStream = new ByteArrayInputStream(
                                        Base64.decodeBase64(imageDataBytes.getBytes()));

                                DebugLogger.WriteToFile("Start uploading file");
                                // No separator is added after SFTPWORKINGDIR, so the stored
                                // directory must end with one; with /upload/ the path becomes
                                // /upload/photo//group_3_118.
                                imgNm = SFTPWORKINGDIR + "photo//" + imgNm;

                                if (ftpClient.storeFile(imgNm, inputStream)) {
                                    DebugLogger.WriteToFile("SyncSFTP: image sync success.");

                                    // The row is deleted only after storeFile succeeds; a refused
                                    // upload keeps the row for the next run.
                                    dbhelp.execSQL( "Delete from ImageMaster where nShgdetailid=" + ccursor.getString(0)+" and nProcessId =" + ccursor.getString(2)+" ;");
                                    returnFLAG="MI";
                                } else {
                                    DebugLogger.WriteToFile("SyncSFTP: image not stored. " + ftpClient.getReplyString());
                                }
                            }
                            else
                            {
                                DebugLogger.WriteToFile("SyncSFTP: image sync no connectivity found.");
                                returnFLAG="NOCON";
                            }
                        } else {
                            DebugLogger.WriteToFile("SyncSFTP: not synced image byte is 0.");
                        }

                    } catch (Exception e) {
                        returnFLAG="NMI";
                        DebugLogger.WriteToFile("SyncSFTP: syncing error for image " + imgNm+" is ");
                    }
                }
                if (ccursor1 != null && ccursor1.getCount() > 0) {

                    try {
                        // Opens a second connection for the signature image and replaces
                        // ftpClient, so the finally block below logs out only this latest
                        // connection.
                        ftpClient = connectFTPClient();
                        if (ftpClient == null)
                        {
                            DebugLogger.WriteToFile("SyncSFTP: not synced image Connection Error.");
                            return null;
                        }
                        ccursor1.moveToFirst();
                        // Signature names add the member ID from column 1; for example, process 3,
                        // detail 118 and member 7 give signature_3_118_7.
                        imgNm = "signature_" + ccursor1.getString(2) + "_" + ccursor1.getString(0) + "_" + ccursor1.getString(1);
                        String imgdata = "data:image/jpeg;base64," + ccursor1.getString(3);

                        if (imgdata != "") {
                            DebugLogger.WriteToFile("SyncSFTP: syncing image name - " + imgNm + ". image length - ");

                            if (isNetworkConnected()) {
                                String imageDataBytes = imgdata.substring(imgdata.indexOf(",") + 1);
                                InputStream inputStream = new ByteArrayInputStream(
                                        Base64.decodeBase64(imageDataBytes.getBytes()));
                                DebugLogger.WriteToFile("Start uploading file");
                                imgNm=SFTPWORKINGDIR +"signature//" +imgNm;
                                if (ftpClient.storeFile(imgNm, inputStream)) {
                                    DebugLogger.WriteToFile("SyncSFTP: image sync success.");


                                    dbhelp.execSQL("Delete from ImageMaster where nShgdetailid=" + ccursor1.getString(0) + " and nMemberId=" + ccursor1.getString(1) + " and nProcessId =" + ccursor1.getString(2) + ";");
                                    // The signature block sets the outcome last and so overrides
                                    // the group block: a group upload giving "MI" followed by a
                                    // signature block with no network returns "NOCON".
                                    returnFLAG="MI";
                                } else {
                                    DebugLogger.WriteToFile("SyncSFTP: image not stored. " + ftpClient.getReplyString());
                                }
                            } else {
                                DebugLogger.WriteToFile("SyncSFTP: image sync no connectivity found.");
                                returnFLAG = "NOCON";
                            }
                        } else {
                            DebugLogger.WriteToFile("SyncSFTP: not synced image byte is 0.");
                        }


                    } catch (Exception e) {
                        returnFLAG="NMI";
                        DebugLogger.WriteToFile("SyncSFTP: syncing error for image " + imgNm+" is ");
                    }
                }
            } catch (Exception ex) {
                DebugLogger.WriteToFile("Oops! Something wrong happened");
            } finally {
                try {
                    // Logs out and disconnects whichever client is connected last; logout errors
                    // are only printed.
                    if (ftpClient != null && ftpClient.isConnected()) {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return returnFLAG;
        }

        @Override
        protected void onPostExecute(String returnFLAG) {
            // Comparing with == works here because doInBackground returns these same literals,
            // which Java interns; the null returned on a connection failure goes to the last
            // branch.
            if (returnFLAG=="MI")
            {
                DebugLogger.WriteToFile("SyncSFTP: checking for more images.");
                // Each successful upload starts another run, so pending images are sent one group
                // image and one signature image at a time until a run stores none.
                new FTPImageUpload().execute();
            }
            else if (returnFLAG=="NOCON")
            {
                DebugLogger.WriteToFile("SyncSFTP: DMD sync process completed with NOCON.");
                // Without a network, the chain ends and the foreground notification is removed.
                issyncfromSHGrunning = false;
                toggleForeground();
            }
            else
            {
                DebugLogger.WriteToFile("SyncSFTP: image sync process completed & DMD sync will execute.");

                // The flag is not changed here; demandCollectionInsert has already cleared it, so
                // this call drops the foreground state.
                toggleForeground();
            }
        }
    }
    private void showServerReply(FTPClient ftpClient) {
        // Logs every line of the last server reply, which may span several lines.
        String[] replies = ftpClient.getReplyStrings();
        if (replies != null && replies.length > 0) {
            for (String aReply : replies) {
                DebugLogger.WriteToFile("SERVER: " + aReply);
            }
        }
    }
    // Keeps a downloaded text as a parameter of the insert and puts its placeholder in the statement.
    static String bind(ArrayList<Object> args, String text) {
        // The placeholders are numbered by position, and Java evaluates a string concatenation
        // from left to right, so the values in args line up with the question marks; for example,
        // cShgName fills the first one and cMemberName the second.
        args.add(text);
        return "?";
    }

    class setMemberInsert extends AsyncTask<JSONArray, Void, String> {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected String doInBackground(JSONArray... prmJSArray) {

            String sddQS = "";
            int cnt = 0;
            DebugLogger.WriteToFile("SyncFP SHGMember: Sqlite db MEM operation started");

            // An empty download skips all inserts, but onPostExecute still continues the chain.
            if (SMarray.length() > 0) {
                sddQS = "insert into GroupMemberDetail(nMemberID,nShgDetailID ,nBranchID ,cShgName ,cMemberName ,cLastname ,cRelation ,cFatherNm ,cMemDesig ,cMobile ,nAge ,cMaritalSt ,cPin ,nProcessID,dGfDate,ddateofbirth ,cgender,nIdProofID ,cIdProofVal ,cMemAddress,nStateID ,nDistrictID ,nTalukaID ,nCityID ,nVillageID ,nEducationID ,noccupationID ,nNationalityID ,nCenterID ,nCollAreaID,nMeetingPlace,";
                sddQS += "nLoanPurposeId ,nApplyLoanAmt ,cNomName ,nNomAge ,nNomIdProofId ,cNomIdProofVal ,nNomRelationId ,";
                sddQS += "cMemBankAcNo ,nMemIFSCID,cMemImageName ,cKycImageName ,cSignatureName ,cNOMImageName ,cNOMKycImageName ,cNOMSignatureName,nCustId,nNomineeId,nSHGDBMainId  ) values ";
                String QsValue = "";
                String qsMem = "";

                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JDObj = SMarray.getJSONObject(i);
                        ArrayList<Object> QsArgs = new ArrayList<>();

                        // The ID is added to the list sent to App_SyncUpdateLog before the insert
                        // runs, so the list holds every downloaded row that reached this point.
                        qsMem += JDObj.getString("nMemberID") + ",";
                        // Deleting the member first makes a re-download replace the old row
                        // instead of hitting a duplicate key.
                        dbhelp.execSQL("Delete from GroupMemberDetail where nMemberID=" + JDObj.getString("nMemberID"));

                        // Numeric fields are written straight into the statement, and every text
                        // field goes through bind as a parameter, so quotes in names or addresses
                        // cannot break the statement.
                        QsValue = " (" + JDObj.getString("nMemberID") + "," + JDObj.getString("nShgDetailID") + "," + JDObj.getString("nBranchID") + "," + bind(QsArgs, JDObj.getString("cShgName")) + ",";
                        QsValue += "" + bind(QsArgs, JDObj.getString("cMemberName")) + "," + bind(QsArgs, JDObj.getString("cLastname")) + "," + bind(QsArgs, JDObj.getString("cRelation")) + "," + bind(QsArgs, JDObj.getString("cFatherNm")) + "," + bind(QsArgs, JDObj.getString("cMemDesig")) + ",";
                        QsValue += "" + JDObj.getString("cMobile") + "," + JDObj.getString("nAge") + "," + bind(QsArgs, JDObj.getString("cMaritalSt")) + "," + JDObj.getString("cPin") + ",";
                        QsValue += "" + JDObj.getString("nProcessID") + "," + bind(QsArgs, JDObj.getString("dGfDate")) + "," + bind(QsArgs, JDObj.getString("ddateofbirth")) + "," + bind(QsArgs, JDObj.getString("cgender")) + "," + JDObj.getString("nIdProofID") + ",";
                        QsValue += "" + bind(QsArgs, JDObj.getString("cIdProofVal")) + "," + bind(QsArgs, JDObj.getString("cMemAddress")) + "," + JDObj.getString("nStateID") + "," + JDObj.getString("nDistrictID") + ",";
                        QsValue += "" + JDObj.getString("nTalukaID") + "," + JDObj.getString("nCityID") + "," + JDObj.getString("nVillageID") + "," + JDObj.getString("nEducationID") + ",";
                        QsValue += "" + JDObj.getString("noccupationID") + "," + JDObj.getString("nNationalityID") + "," + JDObj.getString("nCenterID") + "," + JDObj.getString("nCollAreaID") + ",";
                        QsValue += "" + JDObj.getString("nMeetingPlace") + "," + JDObj.getString("nLoanPurposeId") + "," + JDObj.getString("nApplyLoanAmt") + "," + bind(QsArgs, JDObj.getString("cNomName")) + ",";
                        QsValue += "" + JDObj.getString("nNomAge") + "," + JDObj.getString("nNomIdProofId") + "," + bind(QsArgs, JDObj.getString("cNomIdProofVal")) + "," + JDObj.getString("nNomRelationId") + ",";
                        QsValue += "" + bind(QsArgs, JDObj.getString("cMemBankAcNo")) + "," + bind(QsArgs, JDObj.getString("nMemIFSCID")) + "," + bind(QsArgs, JDObj.getString("cMemImageName")) + "," + bind(QsArgs, JDObj.getString("cKycImageName")) + ",";
                        QsValue += "" + bind(QsArgs, JDObj.getString("cSignatureName")) + "," + bind(QsArgs, JDObj.getString("cNOMImageName")) + "," + bind(QsArgs, JDObj.getString("cNOMKycImageName")) + "," + bind(QsArgs, JDObj.getString("cNOMSignatureName")) + ",";
                        QsValue += "" + JDObj.getString("nCustID") + "," + JDObj.getString("nNomineeId") + "," + JDObj.getString("nShgID") + ");";

                        // The insert and its argument list are built fresh for each row, so one
                        // bad row fails alone.
                        dbhelp.execSQL(sddQS + QsValue, QsArgs.toArray());

                    } catch (SQLiteException ex) {

                        // Failed rows are counted off, so cnt ends up as the number of rows
                        // inserted; for example, 10 downloaded rows with 2 failures give 8.
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP SHGMember: insert errorSQL: for  " + sddQS + QsValue + " error :" + ex.getMessage());
                    } catch (JSONException e) {
                        cnt--;

                        DebugLogger.WriteToFile("SyncFP SHGMember: insert errorJSON: for  " + sddQS + QsValue + " error :" + e.getMessage());
                    } catch (Exception ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP SHGMember: insert error: for  " + sddQS + QsValue + " error :" + ex.getMessage());
                    }
                }
                if (cnt > 0) {

                    // Rebuild SHGMaster and MemberMaster from the downloaded group member rows.
                    String Qsup = sddQS;
                    try
                    {
                        // Groups with nSHGDBId 0 survive; every other group row is dropped and
                        // rebuilt from the downloaded rows.
                        dbhelp.execSQL("delete from SHGMaster where nSHGDBId!=0");
                        Qsup = "insert into SHGMaster(cSHGName,cMemDesgi,nCenterID,nColAreaID,nState,nDistrict,nTalluka,nCity,nVillageID,cLat,cLong,cIsSync,dCreateDt,dGfDate,cIsConfirm,nSHGDBId,nProcessId,nSHGDBMainId)";
                        // Each GroupMemberDetail row whose designation is 'P' yields one group
                        // row, carrying nShgDetailId as nSHGDBId.
                        Qsup +="select cShgName,cMemDesig,nCenterID,nCollAreaID,nStateID,nDistrictId,nTalukaID,nCityID,nVillageID,'','','Y',datetime('now'),dGfDate,'Y',nShgDetailId,nProcessID,nSHGDBMainId from GroupMemberDetail where cmemdesig='P' ";
                        dbhelp.execSQL(Qsup);
                        // Members are rebuilt only after the groups, because the subquery below
                        // looks up the new local nSHGId through nSHGDBId, and that lookup would
                        // find nothing before the group insert.
                        dbhelp.execSQL("delete from MemberMaster where nNewShgDetailId!=0");
                        Qsup = "insert into MemberMaster(cIdProofValue,cdesig,cFName,cLName,cMaritalStatus,cRelation,cRelationName,dDob,nAge,nIdProofID,cGender,nloanPurpose,nApplyLoanAmt,nEducationID,nOccupationID,nNationalityID,nStateId,nDistricId,nTalukaID,nCityID,nVillageID,nPinCode,cMobileNo,cAddress,cAcctype,cIFSC,cBankAcNo,cNomineeNm,nNomineeRelId,nNomineeAge,nNomineeIdProf,nNomineeIdProfVal,nShgID,cMemImage,cKycImage,cSignature,cNOMImage,cNOMKycImage,cNOMSignature,cMemImageName,cKycImageName,cSignatureName,cNOMImageName,cNOMKycImageName,cNOMSignatureName,cLat,cLong,dCreateDt,cIsSync,nNewMemberId,nNewShgDetailID,nCustId,nNomineeId)";
                        // Every GroupMemberDetail row becomes a member, with empty image fields
                        // and the cIsSync value 'Y'; a member whose group has no 'P' row gets a
                        // null nShgID from the subquery.
                        Qsup += "select cIdProofVal,cmemdesig,cmemberName,cLastName,cMaritalSt,cRelation,cFatherNm,ddateofbirth,nAge,nIdProofID,cGender,nloanPurposeid,nApplyLoanAmt,nEducationID,nOccupationID,nNationalityID,nStateId,nDistrictId,nTalukaID,nCityID,nVillageID,cPin,cMobile,cMemAddress,'S',nMemIFSCID,cMemBankAcNo,cNomname,nNomRelationId,nNomAge,nNomIdProofid,cNomIdProofVal,(select nSHGId from SHGMaster where nSHGDBId=nShgDetailID limit 1),'','','','','','',cMemImageName,cKycImageName,cSignatureName,cNOMImageName,cNOMKycImageName,cNOMSignatureName,'','',datetime('now'),'Y',nMemberID,nShgDetailID,nCustId,nNomineeId from GroupMemberDetail ";
                        dbhelp.execSQL(Qsup);

                        if (qsMem.endsWith(",")) {
                            // The trailing comma is replaced by a space, so IDs 101 and 102 give
                            // "101,102 ".
                            qsMem = qsMem.substring(0, qsMem.length() - 1) + " ";
                        }

                        RequestParams params = new RequestParams();
                        String qs = "exec App_SyncUpdateLog '" + qsMem + "'";
                        params.put("querys", qs);

                        if (Looper.myLooper() == null) {
                            Looper.prepare(); // the response handler needs a looper on this AsyncTask thread
                        }
                        // SyncHttpClient blocks this background thread until the log update
                        // answers; the reply is ignored.
                        SyncHttpClient client1 = new SyncHttpClient();
                        client1.post(apiURL, params,
                                new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    }
                                });
                        DebugLogger.WriteToFile("Sync SHGMember :  record inserted");
                    }
                    catch (Exception ex)
                    {

                        // Any failure in the rebuild or the log update is only logged, and the
                        // chain continues.
                        DebugLogger.WriteToFile("SyncFP SHGMember: insert error: for  " + Qsup + QsValue + " error :" + ex.getMessage());
                    }
                    DebugLogger.WriteToFile("SyncFP SHGMember: " + cnt + " record inserted");
                }


            }
            return "";
        }

        @Override
        protected void onPostExecute(String id) {
            // Clears the buffer before the demand download refills it.
            SMarray = new JSONArray();


            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP DD: started requesting.");
                // The flag is cleared and the foreground state dropped before the demand and image
                // steps, which then run in the background.
                issyncfromSHGrunning = false;
                toggleForeground();
                // Without a network, the chain ends here and no demands are fetched.
                syncDemandCollection();
            } else {
                DebugLogger.WriteToFile("SyncFP DM: No connectivity found.");
                issyncfromSHGrunning = false;
                toggleForeground();

            }

        }
    }

    class demandCollectionInsert extends AsyncTask<JSONArray, Void, String> {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected String doInBackground(JSONArray... prmJSArray) {

            String sddQS = "";
            int cnt = 0;
            DebugLogger.WriteToFile("SyncDC: Sqlite db MEM operation started");


            if (SMarray.length() > 0) {

                // Every value in this insert is written into the statement text; the due date and
                // loan account code are wrapped in single quotes, and the other fields are written
                // unquoted.
                sddQS = "insert into DepositDemand (nID ,nSHGDetailId ,nMemberId,nPeriodId ,nInstNo,dDueDt,nEmi,nEMIDemand ,cLoanAccCode,nSchId,TotalCr ,nCenterId,nCollAreaId ,nMeetingPlace,nAcId,ncurrentemi,nRefAcId,TotalSBCr,nSavDemand)";
                sddQS += "values";
                String QsValue="";
                String qsMem="";

                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JDObj = SMarray.getJSONObject(i);

                        // Deleting by the downloaded Id first makes a repeated download replace
                        // the old demand row.
                        dbhelp.execSQL("Delete from DepositDemand where nID="+JDObj.getString("Id"));
                        // The account IDs, not the demand IDs, are collected for
                        // App_SyncUpdateTransactionLog.
                        qsMem += JDObj.getString("nacid")+",";
                        // JSON keys here are mostly lowercase and differ from the column names;
                        // for example, "Id" fills nID and "emidemand" fills nEMIDemand.
                        QsValue = "(" + JDObj.getString("Id") + "," + JDObj.getString("nshgdetailid")+ "," + JDObj.getString("nmemberid")+ ","  + JDObj.getString("nPeriod")+ "," + JDObj.getString("ninstno")+ ",'" + JDObj.getString("dduedt")+ "'," + JDObj.getString("nemi")+ "," + JDObj.getString("emidemand")+ ",'" + JDObj.getString("cloanacccode")+ "',"  + JDObj.getString("nschid")+ "," + JDObj.getString("totalcr")+ "," + JDObj.getString("ncenterid")+ ",";
                        QsValue += "" + JDObj.getString("ncollareaid")+ "," + JDObj.getString("nmeetingplace")+ "," + JDObj.getString("nacid")+ "," + JDObj.getString("currentemi")+ "," + JDObj.getString("nrefacid")+ "," + JDObj.getString("TotalSBCr") + "," + JDObj.getString("nSavDemand") + ")";

                        dbhelp.execSQL(sddQS + QsValue);

                    } catch (SQLiteException ex) {
                        cnt--;

                        DebugLogger.WriteToFile("SyncDD DepositMaster: insert errorSQL: for  " + sddQS + QsValue + " error :" + ex.getMessage());
                    } catch (JSONException e) {
                        cnt--;

                        DebugLogger.WriteToFile("SyncDD DepositMaster: insert errorJSON: for  " + sddQS + QsValue + " error :" + e.getMessage());
                    }
                    catch (Exception ex) {
                        cnt--;

                        DebugLogger.WriteToFile("SyncDD DepositMaster: insert error: for  " + sddQS + QsValue + " error :" + ex.getMessage());
                    }
                }
                if (cnt > 0) {

                    if (qsMem.endsWith(",")) {
                        qsMem = qsMem.substring(0, qsMem.length() - 1)+" ";
                    }
                    RequestParams params = new RequestParams();
                    // Sent only when at least one demand row was inserted, as a comma-separated
                    // account list with the trailing comma replaced by a space.
                    String qs = "exec [App_SyncUpdateTransactionLog] '" + qsMem +"'";
                    params.put("querys", qs);
                    if (Looper.myLooper() == null) {
                        Looper.prepare(); // the response handler needs a looper on this AsyncTask thread
                    }
                    // Blocks until the server answers; the reply is ignored.
                    SyncHttpClient client1 = new SyncHttpClient();
                    client1.post(apiURL, params,
                            new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                }
                            });
                    DebugLogger.WriteToFile("SyncDD DepositMaster: " + cnt + " record inserted");
                }


            }
            return "";
        }

        @Override
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();

            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP DM: started requesting.");
                // Both branches clear the flag and start the image upload; FTPImageUpload checks
                // the network again before each image, so it ends quickly without a connection.
                issyncfromSHGrunning = false;
                new FTPImageUpload().execute();
            } else {
                DebugLogger.WriteToFile("SyncFP DM: No connectivity found.");
                issyncfromSHGrunning = false;
                new FTPImageUpload().execute();

            }

        }
    }
}
