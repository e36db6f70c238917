/*
 * Keeps the app's local SQLite database: it creates or migrates the tables, opens one connection
 * shared by every instance, and copies server JSON records into rows keyed by id. getNew posts the
 * stored watermark and passes the returned array to addNew, which tries insert and falls back to
 * update for each record. Each stored record's updated value advances the watermark through
 * setUpdated. The watermark is kept in shared preferences under lastUpdateKey and cached in
 * lastUpdate, so each subclass can choose a key for its own data set. fetch, dump and isExist read
 * rows back through the same shared connection.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/* Data for DBHelper
 
main table for data sync :
  user : user account + updated value
  student : student of user + updated value
  subject : student subject
based on updated value query update if exist
  message  : use studentId to link to student
  notice  : use studentId to link to student
  homework  : use studentId to link to student
  leave     : use studentId to link to student

Local handling data :
  school  : data for school in student table.


 */
public class SchoolAppDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade on existing files from their stored version. A fresh install
     * runs only onCreate, so onCreate must build the same columns the full upgrade chain reaches.
     */
    private static final int DATABASE_VERSION = 13;
    private static final String DATABASE_NAME = "schoolapp.db";
    /**
     * Static, so the first constructed helper opens the database and every later instance,
     * subclasses included, reuses that handle rather than reopening it.
     */
    protected static SQLiteDatabase db;

    //default
    protected String lastUpdateKey = "";
    /**
     * Cached watermark, where 0 means not yet read, so getUpdated loads it from settings on
     * demand. While lastUpdateKey above stays empty, getUpdated returns 0 and setUpdated stores
     * nothing.
     */
    protected int lastUpdate = 0;

    protected int page = 0;
    protected int rpp = 10;
    protected SharedPreferences settings;
    protected SharedPreferences.Editor editor;
    
    /**
     * Shared Config from getConfig; init(context) runs on every construction, before the
     * preferences are taken from it.
     */
    protected Config cfg;    

    public SchoolAppDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        cfg = Config.getConfig();
        cfg.init(context);
        settings = cfg.getSettings();
        // One editor, reused by setUpdated and upgradeV1; each of them commits its own changes.
        editor = settings.edit();

        // Settings and editor are assigned before the database is opened. getWritableDatabase may
        // run onUpgrade, and upgradeV1 clears preferences through editor.
        if (db == null) {
            // Opening calls onCreate for a new file, or onUpgrade when the stored version is below
            // DATABASE_VERSION.
            db = this.getWritableDatabase();
        }
    }

    /**
     * Logs every row of tableName as a map of the listed columns only. Names absent from the table
     * are skipped because getColumnIndex returns -1 for them.
     */
    public void dump(String tableName, String[] attr) {

        Log.d("schoolapp", tableName + " dump start");
        // tableName is placed unquoted into the SQL text, so it must be a plain table name.
        Cursor cursor = db.rawQuery("select * from " + tableName + " ", null);
        while (cursor.moveToNext()) {
            HashMap<String, String> resultp = new HashMap<String, String>();
            for (String key : attr) {
                int c = cursor.getColumnIndex(key);
                if (c >= 0) {
                    resultp.put(key, cursor.getString(c));
                }
            }
            Log.d("schoolapp", resultp.toString());
        }
        cursor.close();
    }

    // insert the record if its id is not stored yet; true when inserted
    public boolean insert(String tableName, String[] attr, JSONObject jsonObj) {
        boolean isUpdated = false;

        try {
            // Only the id decides whether the record is new; the other columns are not compared
            // with the stored row.
            if (!isExist(tableName, "id", jsonObj.getString("id"))) {
                ContentValues newValues = new ContentValues();
                // Every attr name must be a key of jsonObj and a column of the table. getString
                // throws on a missing key, which lands in the catch and returns false with nothing
                // inserted. Values go in as strings, and SQLite's column affinity converts numeric
                // text in INTEGER columns.
                for (String a : attr) newValues.put(a, jsonObj.getString(a));
                db.insert(tableName, null, newValues);
                // update last update
                if (jsonObj.has("updated")) {
                    // This can only move the watermark forward, because setUpdated ignores values
                    // not above the cached one.
                    setUpdated(jsonObj.getInt("updated"));
                }
                isUpdated = true;
                Log.d(this.toString(), tableName + " addNew id=" + jsonObj.getString("id"));
            } else {
                Log.d(this.toString(), tableName + " addNew isExist id=" + jsonObj.getString("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(this.toString(), tableName + " addNew Exception found");
            Log.d(this.toString(), e.getMessage());
        }
        // Returns false both for an existing id and for any exception, and addNew treats either
        // one as the cue to try update.
        return isUpdated;
    }

    // store each record: insert a new id, update a known one
    public void addNew(String tableName, String[] attr, JSONArray jsonArray) {
        // insert and update catch their own errors. A failure of getJSONObject, such as a
        // non-object element, ends the loop here, leaving earlier records stored and later ones
        // skipped.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                if (!insert(tableName, attr, jsonObj)) {
                    update(tableName, attr, jsonObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(this.toString(), tableName + " addNew Exception found");
        }
    }

    // post action with the stored updated value, store the records found under jsonKey; count of them
    public int getNew(String action, String jsonKey, String tableName, String[] attr) {
        int cnt = 0;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // The watermark is sent as a decimal string. It is 0 when no key is set or nothing has
        // been stored yet.
        nvps.add(new BasicNameValuePair("updated", "" + getUpdated()));
        String ret = AppHttpClient.getThreadSafeClient().doPost(action, nvps);
        try {
            // A reply that is not JSON, or that lacks jsonKey, is caught below with the watermark
            // unchanged. cnt is set before addNew runs, so it counts the records received, not the
            // rows written.
            JSONObject json = new JSONObject(ret);
            JSONArray jsonRet = json.getJSONArray(jsonKey);
            cnt = jsonRet.length();
            if (cnt > 0) {
                Log.d("schoolapp", action + " cnt= " + cnt);
                addNew(tableName, attr, jsonRet);
            }
            // This runs after the records, so the reply's own updated value can still raise the
            // watermark past theirs. Example: stored 100, records 120 and 130, reply 150 leaves
            // 150; a reply of 90 leaves 130.
            setUpdated(json.getInt("updated"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("schoolapp", e.getMessage() + "  Exception found");
        }
        return cnt;
    }

    // rows of a query as maps of the given columns
    public ArrayList<HashMap<String, String>> fetch(String sql, String[] args, String[] attr) {
        // Every attr name must be a column of the query result. Values are read as strings, and
        // SQL NULL comes back as null in the map.
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            for (String key : attr) {
                map.put(key, cursor.getString(cursor.getColumnIndex(key)));
            }
            rows.add(map);
        }
        cursor.close();
        return rows;
    }

    /**
     * Only fieldValue is bound as a parameter, while the table and field names are concatenated
     * into the SQL. It returns true when at least one row matches.
     */
    public boolean isExist(String TableName, String dbfield, String fieldValue) {
        boolean bexist = false;
        String Query = "Select * from " + TableName + " where " + dbfield + "= ?";
        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(fieldValue)});
        if (cursor.getCount() > 0) {
            bexist = true;
        }
        cursor.close();
        return bexist;
    }

    /**
     * Runs the same single-field query as isExist and gives the same answer.
     */
    public boolean isExistCompound(String TableName, String dbfield, String fieldValue) {
        boolean bexist = false;
        String Query = "Select * from " + TableName + " where " + dbfield + "= ?";
        Cursor cursor = db.rawQuery(Query, new String[]{String.valueOf(fieldValue)});
        if (cursor.getCount() > 0) {
            bexist = true;
        }
        cursor.close();
        return bexist;
    }

    @Override
    public void onCreate(SQLiteDatabase sqliteDb) {
        // Creates the 13 tables of the current schema, and each must match what onUpgrade produces
        // for older files. message, notice, homework and leave keep text ids, while subject and
        // schedule_day declare no primary key, so the table itself does not stop repeated rows.
        String ary[] = new String[]{
                "CREATE TABLE user ( "
                        + "id INTEGER PRIMARY KEY, "
                        + "name CHAR, "
                        + "areaCode CHAR, "
                        + "tel CHAR, "
                        + "password CHAR, "
                        + "updated INTEGER, "
                        + "status INTEGER "
                        + " );",
                "CREATE TABLE student ( "
                        + "id INTEGER PRIMARY KEY, "
                        + "studentName CHAR, "
                        + "schoolId INTEGER, "
                        + "userId INTEGER, "
                        + "groupName CHAR, "
                        + "classNo CHAR, "
                        + "updated INTEGER, "
                        + "isCurrent INTEGER, "
                        + "photo CHAR "
                        + " );",
                "CREATE TABLE school ( "
                        + "id INTEGER PRIMARY KEY, "
                        + "name CHAR, "
                        + "enName CHAR, "
                        + "areaCode CHAR, "
                        + "tel CHAR, "
                        + "link CHAR, "
                        + "address CHAR, "
                        + "attachmentPath CHAR, "
                        + "schoolPic CHAR, "
                        + "calendar CHAR, "
                        + "schoolCalendar CHAR, "
                        + "updated INTEGER, "
                        + "homeworkSignature INTEGER, "
                        + "sjt CHAR, "
                        + "modules CHAR "  // comma separated module names
                        + ");",
                "CREATE TABLE subject ( "
                        + "id INTEGER, "
                        + "studentId INTEGER, "
                        + "name CHAR, "
                        + "code CHAR "
                        + " );",
                "CREATE TABLE message ( "
                        + "id CHAR PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "content CHAR, "
                        + "pushType INTEGER, "
                        + "refId INTEGER, "
                        + "updated INTEGER, "
                        + "publishDate CHAR , "
                        + "groupName CHAR, "
                        + "m2sStatus INTEGER, "
                        + "sender CHAR "
                        + ");",
                "CREATE TABLE notice ( "
                        + "id CHAR PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "title CHAR, "
                        + "code CHAR, "
                        + "content CHAR, "
                        + "fileName CHAR, "
                        + "attachment CHAR, "
                        + "attachmentPath CHAR, "
                        + "attachmentUrl CHAR, "
                        + "signDate CHAR, "
                        + "n2sStatus INTEGER, "
                        + "n2sUpdated INTEGER, "
                        + "expiryDate CHAR, "
                        + "expire INTEGER, "
                        + "needReply INTEGER, "
                        + "noticeFieldAnswer CHAR, "
                        + "updated INTEGER, "
                        + "publishDate CHAR, "
                        + "groupName CHAR, "
                        + "sender CHAR "
                        + ");",
                "CREATE TABLE homework ( "
                        + "id CHAR PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "title CHAR, "
                        + "subjectId INTEGER, "
                        + "groupId INTEGER, "
                        + "fileName CHAR, "
                        + "attachment CHAR, "
                        + "attachmentPath CHAR, "
                        + "attachmentUrl CHAR, "
                        + "publishDate CHAR, "
                        + "handinDate CHAR, "
                        + "updated INTEGER, "
                        + "missing INTEGER, "
                        + "remark CHAR, "
                        + "marks CHAR, "
                        + "groupName CHAR "
                        + ");",
                "CREATE TABLE leave ( "
                        + "id CHAR PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "content CHAR, "
                        + "startDate CHAR, "
                        + "ampmStartDate CHAR, "
                        + "endDate CHAR, "
                        + "ampmEndDate CHAR, "
                        + "remark CHAR, "
                        + "created CHAR, "
                        + "leaveType INTEGER, "
                        + "status CHAR, "
                        + "sta INTEGER, "
                        + "updated INTEGER "
                        + ");",
                "CREATE TABLE schedule ( "
                        + "id INTEGER PRIMARY KEY, "
                        + "schoolId INTEGER, "
                        + "type CHAR, "
                        + "title CHAR, "
                        + "sDate CHAR, "
                        + "eDate CHAR, "
                        + "created CHAR, "
                        + "updated INTEGER "
                        + ");",
                "CREATE TABLE schedule_day (  "
                        + "scheduleId INTEGER, "
                        + "sDate CHAR "
                        + ");",
                "CREATE TABLE homework_reply ( "
                        + "id INTEGER PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "publishDate CHAR, "
                        + "userId INTEGER, "
                        + "status INTEGER, "
                        + "updated INTEGER "
                        + ");",
                "CREATE TABLE group2student ( "
                        + "id INTEGER PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "groupName CHAR, "
                        + "groupId INTEGER "
                        + ");",
                "CREATE TABLE attendance_report ( "
                        + "id INTEGER PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "payDate CHAR, "
                        + "leaveType INTEGER, "
                        + "inDate CHAR, "
                        + "inTime CHAR, "
                        + "inPic CHAR, "
                        + "outDate CHAR, "
                        + "outTime CHAR, "
                        + "outPic CHAR, "
                        + "exempt CHAR, "
                        + "remark CHAR, "
                        + "late INTEGER, "
                        + "early INTEGER, "
                        + "status INTEGER, "
                        + "updated INTEGER "
                        + ");",
        };
        // Statements run in array order. An exception from execSQL propagates out of onCreate, and
        // the database is not set up at this version.
        for (int i = 0; i < ary.length; i++) {
            Log.d(this.toString(), ary[i]);
            sqliteDb.execSQL(ary[i]);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDb, int oldVersion, int newVersion) {

        Log.d("schoolapp", " DBHelper onUpgrade: oldVersion=" + oldVersion + " newVersion=" + newVersion);
        // The steps are cumulative and must stay in ascending order. A file at version 9 runs
        // upgradeV9, upgradeV10, upgradeV11 and upgradeV12 in turn, because later steps alter
        // columns or tables that earlier ones add.
        if (oldVersion < 2) {    //oldVersion <2 upgrade for version 2
            this.upgradeV1(sqliteDb);
        }
        if (oldVersion < 3) {    //oldVersion <3 upgrade for version 3
            this.upgradeV2(sqliteDb);
        }
        if (oldVersion < 4) {    //oldVersion <4 upgrade for version 4
            this.upgradeV3(sqliteDb);
        }
        if (oldVersion < 5) {    //oldVersion <5 upgrade for version 5
            this.upgradeV4(sqliteDb);
        }
        if (oldVersion < 6) {    //oldVersion <6 upgrade for version 6
            this.upgradeV5(sqliteDb);
        }
        if (oldVersion < 7) {    //oldVersion <7 upgrade for version 7
            this.upgradeV6(sqliteDb);
        }
        if (oldVersion < 8) {    //oldVersion <8 upgrade for version 8
            this.upgradeV7(sqliteDb);
        }
        if (oldVersion < 9) {    //oldVersion <9 upgrade for version 9
            this.upgradeV8(sqliteDb);
        }
        if (oldVersion < 10) {    //oldVersion <10 upgrade for version 10
            this.upgradeV9(sqliteDb);
        }
        if (oldVersion < 11) {    //oldVersion <11 upgrade for version 11
            this.upgradeV10(sqliteDb);
        }
        if (oldVersion < 12) {    //oldVersion <12 upgrade for version 12
            this.upgradeV11(sqliteDb);
        }
        if (oldVersion < 13) {    //oldVersion <13 upgrade for version 13
            // A new DATABASE_VERSION needs one more guarded step after this one, together with the
            // matching change in onCreate.
            this.upgradeV12(sqliteDb);
        }

    }

    /**
     * Drops and recreates message, notice, homework and leave, so all their stored rows are lost.
     * The recreated tables lack columns that later steps add; for example, homework gets missing,
     * remark and marks from upgradeV2.
     */
    private void upgradeV1(SQLiteDatabase sqliteDb) {

        String ary[] = new String[]{
                "DROP TABLE message ",
                "DROP TABLE notice  ",
                "DROP TABLE homework  ",
                "DROP TABLE leave ",
                "CREATE TABLE message ( "
                        + "id CHAR PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "content CHAR, "
                        + "pushType INTEGER, "
                        + "refId INTEGER, "
                        + "updated INTEGER, "
                        + "publishDate CHAR " +
                        ")",
                "CREATE TABLE notice ( "
                        + "id CHAR PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "title CHAR, "
                        + "code CHAR, "
                        + "content CHAR, "
                        + "fileName CHAR, "
                        + "attachment CHAR, "
                        + "attachmentPath CHAR, "
                        + "signDate CHAR, "
                        + "n2sStatus INTEGER, "
                        + "n2sUpdated INTEGER, "
                        + "expiryDate CHAR, "
                        + "expire INTEGER, "
                        + "needReply INTEGER, "
                        + "noticeFieldAnswer CHAR, "
                        + "updated INTEGER, "
                        + "publishDate CHAR " +
                        ")",
                "CREATE TABLE homework ( " +
                        "id CHAR PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "title CHAR, "
                        + "subjectId INTEGER, "
                        + "groupId INTEGER, "
                        + "fileName CHAR, "
                        + "attachment CHAR, "
                        + "attachmentPath CHAR, "
                        + "publishDate CHAR, "
                        + "handinDate CHAR, "
                        + "updated INTEGER " +
                        ")",
                "CREATE TABLE leave ( "
                        + "id CHAR PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "content CHAR, "
                        + "startDate CHAR, "
                        + "ampmStartDate CHAR, "
                        + "endDate CHAR, "
                        + "ampmEndDate CHAR, "
                        + "remark CHAR, "
                        + "created CHAR, "
                        + "leaveType INTEGER, "
                        + "status CHAR, "
                        + "sta INTEGER, "
                        + "updated INTEGER " +
                        ")",
        };
        for (int i = 0; i < ary.length; i++) {
            Log.d(this.toString(), ary[i]);
            sqliteDb.execSQL(ary[i]);
        }

        // Clearing every preference also removes the stored watermarks, so getUpdated later reads
        // the default 0 for each key. commit writes the change synchronously.
        editor.clear();
        editor.commit();

    }

    /**
     * Adds the three homework columns that upgradeV1 left out. No default is given, so existing
     * rows hold NULL in them.
     */
    private void upgradeV2(SQLiteDatabase sqliteDb) {
        String sql = "ALTER TABLE homework ADD missing INTEGER;" ;
        sqliteDb.execSQL(sql);
        Log.d(this.toString(),sql);

        sql = "ALTER TABLE homework ADD remark CHAR;" ;
        sqliteDb.execSQL(sql);
        Log.d(this.toString(),sql);

        sql = "ALTER TABLE homework ADD marks CHAR;" ;
        sqliteDb.execSQL(sql);
        Log.d(this.toString(),sql);
    }

    /**
     * Adds school.modules and user.status, which upgradeV4 and upgradeV5 then fill, so this step
     * must run before those two. It also adds attachmentUrl to notice and homework.
     */
    private void upgradeV3(SQLiteDatabase sqliteDb) {

        String sql = "ALTER TABLE school ADD modules CHAR;" ;
        sqliteDb.execSQL(sql);
        Log.d(this.toString(),sql);

        sql = "ALTER TABLE user ADD status INTEGER;" ;
        sqliteDb.execSQL(sql);
        Log.d(this.toString(),sql);

        sql = "ALTER TABLE notice ADD attachmentUrl CHAR;" ;
        sqliteDb.execSQL(sql);
        Log.d(this.toString(),sql);

        sql = "ALTER TABLE homework ADD attachmentUrl CHAR;" ;
        sqliteDb.execSQL(sql);
        Log.d(this.toString(),sql);
    }

    private void upgradeV4(SQLiteDatabase sqliteDb) {
        // set default modules

        String sql = "UPDATE school set modules='leave,homework,notice,message';" ;
        // Every existing school gets all four modules. getModules falls back to the same four
        // names, in another order, when modules is null.
        sqliteDb.execSQL(sql);
        Log.d(this.toString(),sql);

    }

    private void upgradeV5(SQLiteDatabase sqliteDb) {
        // mark existing users

        String sql = "UPDATE user set status=1;" ;
        // Existing users get status 1, where upgradeV3 left the new column NULL.
        sqliteDb.execSQL(sql);   // active
        Log.d(this.toString(),sql);

    }

    private void upgradeV6(SQLiteDatabase sqliteDb) {
        // add groupName on push

        String ary[] = new String[]{
                "ALTER TABLE message ADD groupName CHAR DEFAULT '' ",
                "ALTER TABLE notice ADD groupName CHAR DEFAULT '' ",
        };

        // The empty-string default fills existing message and notice rows, so their groupName
        // reads as an empty string rather than null.
        for (int i = 0; i < ary.length; i++) {
            Log.d(this.toString(), ary[i]);
            sqliteDb.execSQL(ary[i]);
        }

    }

    private void upgradeV7(SQLiteDatabase sqliteDb) {
        //  message m2sStatus INTEGER, default 0
        //  notice sender CHAR
        //  message sender CHAR

        String ary[] = new String[]{
                "ALTER TABLE message ADD m2sStatus INTEGER DEFAULT 0 ",
                "ALTER TABLE message ADD sender CHAR DEFAULT 'Admin' ",
                "ALTER TABLE notice ADD sender CHAR DEFAULT 'Admin' ",
        };

        // Existing messages get m2sStatus 0, and existing messages and notices get sender Admin
        // from the defaults.
        for (int i = 0; i < ary.length; i++) {
            Log.d(this.toString(), ary[i]);
            sqliteDb.execSQL(ary[i]);
        }

    }

    /**
     * Expects a schedule table to exist already; existing schedule rows receive the default type
     * given here.
     */
    private void upgradeV8(SQLiteDatabase sqliteDb) {
        String ary[] = new String[]{
                "ALTER TABLE schedule ADD type CHAR DEFAULT '假期' ", // default 假期
        };

        for (int i = 0; i < ary.length; i++) {
            Log.d(this.toString(), ary[i]);
            sqliteDb.execSQL(ary[i]);
        }
    }

    /**
     * Creates attendance_report without outPic, which upgradeV10 adds at the end. An upgraded
     * table therefore has the same columns as onCreate's, in a different order, and the code here
     * reads columns by name.
     */
    private void upgradeV9(SQLiteDatabase sqliteDb) {
        String ary[] = new String[]{
                "CREATE TABLE attendance_report ( "
                        + "id INTEGER PRIMARY KEY, "
                        + "studentId INTEGER, "
                        + "payDate CHAR, "
                        + "leaveType INTEGER, "
                        + "inDate CHAR, "
                        + "inTime CHAR, "
                        + "inPic CHAR, "
                        + "outDate CHAR, "
                        + "outTime CHAR, "
                        + "exempt CHAR, "
                        + "remark CHAR, "
                        + "late INTEGER, "
                        + "early INTEGER, "
                        + "status INTEGER, "
                        + "updated INTEGER "
                        + ");",
        };
        for (int i = 0; i < ary.length; i++) {
            Log.d(this.toString(), ary[i]);
            sqliteDb.execSQL(ary[i]);
        }
    }

    /**
     * Existing students get the default photo file name, and existing attendance rows get an empty
     * outPic.
     */
    private void upgradeV10(SQLiteDatabase sqliteDb) {
        String ary[] = new String[]{
                "ALTER TABLE student ADD photo CHAR DEFAULT 'avatar-240x320.png' ",
                "ALTER TABLE attendance_report ADD outPic CHAR DEFAULT '' ",
        };

        for (int i = 0; i < ary.length; i++) {
            Log.d(this.toString(), ary[i]);
            sqliteDb.execSQL(ary[i]);
        }
    }

    /**
     * Kept so that the chain in onUpgrade has one step for each version.
     */
    private void upgradeV11(SQLiteDatabase sqliteDb) {
        // no schema change for this version
    }

    /**
     * Adds homework.groupName with an empty default, matching the last column of onCreate's
     * homework table.
     */
    private void upgradeV12(SQLiteDatabase sqliteDb) {
        String ary[] = new String[]{
                "ALTER TABLE homework ADD groupName CHAR DEFAULT '' ",
        };

        for (int i = 0; i < ary.length; i++) {
            Log.d(this.toString(), ary[i]);
            sqliteDb.execSQL(ary[i]);
        }
    }

    /**
     * With a key set and nothing cached, it parses the stored string (default "0") and caches the
     * result, so later calls skip the preferences. A stored value of 0 is reread on each call. A
     * non-numeric stored string makes Integer.valueOf throw NumberFormatException to the caller.
     */
    public int getUpdated() {
        if(lastUpdateKey.equals("")) return 0;
        if(lastUpdate == 0) lastUpdate = Integer.valueOf(settings.getString(lastUpdateKey, "0"));
        return lastUpdate;
    }

    /**
     * Only raises the watermark: with 150 cached, a call with 130 does nothing and a call with 160
     * caches and commits "160". It compares against the cached field without calling getUpdated,
     * so before the first getUpdated any positive value overwrites the stored one.
     */
    public void setUpdated(int updated) {
        if(lastUpdateKey.equals("")) return;
        if (updated > lastUpdate) {
            lastUpdate = updated;
            editor.putString(lastUpdateKey, "" + updated);
            editor.commit();
        }
    }

    // update the stored record with this id; false when missing or on error
    public boolean update(String tableName, String[] attr, JSONObject jsonObj) {
        boolean isUpdated = false;

        try {
            // An unknown id is only logged here; update never inserts.
            if (!isExist(tableName, "id", jsonObj.getString("id"))) {
                Log.d(this.toString(), tableName + " update id=" + jsonObj.getString("id"));
            } else {
                // update record
                ContentValues updateValues = new ContentValues();
                // As in insert, every attr must be a key of jsonObj, or the catch returns false.
                // Each listed column is rewritten even when its value is unchanged.
                for (String a : attr) updateValues.put(a, jsonObj.getString(a));
                db.update(tableName, updateValues, "id = ?", new String[]{jsonObj.getString("id")});
                // update last update
                if (jsonObj.has("updated")) {
                    this.setUpdated(jsonObj.getInt("updated"));
                }
                isUpdated = true;
                Log.d(this.toString(), tableName + " update success id=" + jsonObj.getString("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(this.toString(), tableName + " update Exception found");
            Log.d(this.toString(), e.getMessage());
        }
        // Returns true only after the row was written; a missing id and any exception both give
        // false.
        return isUpdated;
    }

}
