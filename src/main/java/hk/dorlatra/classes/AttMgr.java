/*
 * Keeps a local database copy of the current student's attendance records and turns them into maps
 * for display. getNew posts the saved sync stamp to "attendance/getNew" and passes the returned
 * records to addNew, then saves the server's new stamp. addNew inserts or updates each record by
 * id and downloads its in and out photos into a per-student folder under Config.appDir. fetchBySql
 * turns rows into maps with short time titles, photo paths and a late label, and getMessage counts
 * a month's records by status. The stamp key depends on the student id read in the constructor.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.parent.hkfewwcb.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttMgr extends  SchoolAppDBHelper {
    private String tableName = "attendance_report";
    /**
     * These are the columns copied from each server record into the table and read back by
     * fetchBySql; every name must exist both as a JSON key and as a column.
     */
    private String[] attr = {"id", "studentId", "payDate", "leaveType", "inDate", "inTime", "inPic", "outDate", "outTime", "outPic", "exempt", "remark", "late", "early", "status", "updated"};
    private ArrayList<HashMap<String, String>> messages;
    private HashMap<String, String> msg;
    /**
     * Set while getNew runs, so overlapping calls from different threads do not fetch and store at
     * the same time.
     */
    private AtomicBoolean getNewRunning = new AtomicBoolean(false);

    public AttMgr(Context context){
        super(context);
        if(cfg.getStudentMgr().getStudentId() != null){
            // The sync stamp is kept per student; e.g. student id 42 uses key "lastUpdateAtt_42".
            // Without a student id, neither field is set here.
            lastUpdateKey = "lastUpdateAtt_"+cfg.getStudentMgr().getStudentId();
            lastUpdate = getUpdated();
            Log.d(this.toString(), "AttMgr new lastUpdateKey=" + lastUpdateKey + " lastUpdate=" + lastUpdate);
        }
    }

    public void addNew(JSONArray jsonArray){
        // each record on its own, so one that can't be stored doesn't skip the rest
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                Log.d(this.toString(), "AttMgr jsonObj=" + jsonObj);

                ContentValues values = new ContentValues();
                // getString throws if any listed key is missing, and the catch then skips the
                // whole record before anything is stored.
                for (String attrName : attr) {
                    values.put(attrName, jsonObj.getString(attrName));
                }
                // Upserts by id, so a record seen before is overwritten with the server's values.
                if (!isExist(tableName, "id", jsonObj.getString("id"))) {
                    db.insert(tableName, null, values);
                }else{
                    db.update(tableName, values, "id = ?", new String[]{jsonObj.getString("id")});
                    Log.d("schoolapp", "AttMgr update id="+jsonObj.getString("id"));
                }


                // A photo is fetched only when both the file name and the URL are non-empty. A
                // missing "inPicUrl" key throws here after the row is already stored, which also
                // skips the out photo.
                if(!jsonObj.getString("inPic").equals("") && !jsonObj.getString("inPicUrl").equals("")){
                    String attachmentPath = "attendance/" + jsonObj.getString("studentId");
                    // The download is skipped when the file name would resolve outside the app
                    // directory.
                    if (isInsideAppDir(attachmentPath, jsonObj.getString("inPic"))) {
                        Config.downloadAtt(jsonObj.getString("inPicUrl"), attachmentPath, jsonObj.getString("inPic"));
                    } else {
                        Log.d(this.toString(), "AttMgr addNew skip inPic id=" + jsonObj.getString("id"));
                    }

                }

                if(!jsonObj.getString("outPic").equals("") && !jsonObj.getString("outPicUrl").equals("")){
                    String attachmentPath = "attendance/" + jsonObj.getString("studentId");
                    if (isInsideAppDir(attachmentPath, jsonObj.getString("outPic"))) {
                        Config.downloadAtt(jsonObj.getString("outPicUrl"), attachmentPath, jsonObj.getString("outPic"));
                    } else {
                        Log.d(this.toString(), "AttMgr addNew skip outPic id=" + jsonObj.getString("id"));
                    }

                }


                Log.d(this.toString(), "AttMgr addNew id="+jsonObj.getString("id")+" studentId="+jsonObj.getString("studentId")
                        + " inPicUrl="+jsonObj.getString("inPicUrl")+" outPicUrl="+jsonObj.getString("outPicUrl")
                );


            }catch(Exception e) {
                e.printStackTrace();
                Log.d(this.toString(), e.getMessage() + " , AttMgr addNew Exception found");
            }
        } // end for
    } // end addNew

    // check that the attachment file stays inside the app directory
    private static boolean isInsideAppDir(String path, String fileName) {
        try {
            String base = new File(Config.appDir).getCanonicalPath();
            String target = new File(Config.appDir + path, fileName).getCanonicalPath();
            // Canonical paths resolve ".." parts, and the trailing separator keeps a sibling such
            // as "/a/app2" from matching base "/a/app". E.g. with base "/a/app", file "../../../x"
            // under "attendance/42" resolves to "/a/x" and fails.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    // delete all records before updatedTime
    public void deleteOld(long updatedTime){
        String sql = "delete from "+tableName+" where updated < '"+updatedTime+"'";
        db.execSQL(sql);
    }

    public void dump(){
        super.dump(this.tableName, this.attr);
    }

    public ArrayList<HashMap<String, String>> fetchBySql(String sql){
        messages = new ArrayList<HashMap<String, String>>();
        Cursor cursor = db.rawQuery(sql, null);
        while(cursor.moveToNext()){
            HashMap<String, String> map = new HashMap<String, String>();
            for(String attrName : attr) {
                // Every attr column must be in the query result, which the select * queries of
                // this class provide.
                map.put(attrName, cursor.getString(cursor.getColumnIndex(attrName)));
            }

            // Both photo paths default to the student's photo and are replaced below only when a
            // picture file name is stored.
            map.put("inPicPath", cfg.getStudentMgr().getStudentPhoto());
            map.put("outPicPath", cfg.getStudentMgr().getStudentPhoto());
            // "0000-00-00" marks a missing in scan: the title stays empty and the default photo is
            // kept.
            if(cursor.getString(cursor.getColumnIndex("inDate") ).equals("0000-00-00") ){
                map.put("inTitle", "");

            }else{
                String inTime = cursor.getString(cursor.getColumnIndex("inTime"));
                if(inTime != null && inTime.length() >= 5){
                    // Keeps hours and minutes; e.g. "08:05:32" becomes "08:05". A shorter or null
                    // time gives an empty title.
                    map.put("inTitle", inTime.substring(0, 5));
                }else{
                    map.put("inTitle", "");
                }

                // The literal "null" is checked because org.json's getString turns a JSON null
                // into that text when addNew stores it.
                if( !cursor.getString(cursor.getColumnIndex("inPic")).equals("")
                        && !cursor.getString(cursor.getColumnIndex("inPic")).equals("null")
                    ){
                    map.put("inPicPath", Config.appDir + "attendance/" + cursor.getString(cursor.getColumnIndex("studentId")) + "/" + cursor.getString(cursor.getColumnIndex("inPic")) );
                }

            }
            if(cursor.getString(cursor.getColumnIndex("outDate")).equals("0000-00-00")){
                map.put("outTitle", "");
            }else{
                String outTime = cursor.getString(cursor.getColumnIndex("outTime"));
                if(outTime != null && outTime.length() >= 5){
                    map.put("outTitle", outTime.substring(0, 5));
                }else{
                    map.put("outTitle", "");
                }
                if( !cursor.getString(cursor.getColumnIndex("outPic")).equals("")
                        && !cursor.getString(cursor.getColumnIndex("outPic")).equals("null")
                    ) {
                    map.put("outPicPath", Config.appDir + "attendance/" + cursor.getString(cursor.getColumnIndex("studentId")) + "/" + cursor.getString(cursor.getColumnIndex("outPic")));
                }
            }

            // Only the late flag becomes a label here, a localized word in brackets; the early
            // flag gets none.
            if(cursor.getString(cursor.getColumnIndex("late")).equals("1")){
                map.put("inLate", "(" +cfg.getStr(R.string.Late)+")" );
            }else{
                map.put("inLate", "");
            }

            map.put("ItemDate", cursor.getString(cursor.getColumnIndex("payDate")));
            messages.add(map);
        }
        cursor.close();
        return messages;
    }

    // get attendance counts of the given month
    public HashMap<String, String> getMessage(int year, int month){
        HashMap<String, String> map = new HashMap<String, String>();
        boolean isEmpty = true;

        String[] attrCnt = {"total", "present", "absent", "pleave", "sleave", "late", "early"};
        // Gives the year followed by a two-digit month; e.g. month 3 gives "-03-" after the year,
        // so the LIKE prefix matches every payDate in that month.
        String monthDate = String.format("%d-%02d-", year, month);
        // Status 1 counts as present and 0 or 2 as absent, while 3 and 4 feed pleave and sleave.
        // Late and early are counted from their own flags.
        String sql="SELECT count(*) as total, " +
                "sum(CASE WHEN ar.status=1 THEN 1 ELSE 0 END) as present, " +
                "sum(CASE WHEN ar.status=0 OR ar.status=2 THEN 1 ELSE 0 END) as absent, " +
                "sum(CASE WHEN ar.status=3 THEN 1 ELSE 0 END) as pleave, " +
                "sum(CASE WHEN ar.status=4 THEN 1 ELSE 0 END) as sleave, " +
                "sum(CASE WHEN ar.late=1 THEN 1 ELSE 0 END) as late, " +
                "sum(CASE WHEN ar.early=1 THEN 1 ELSE 0 END) as early " +
                "FROM attendance_report ar WHERE studentId="+cfg.getStudentMgr().getStudentId()+" and payDate like '"+monthDate+"%'  ";
        messages = new ArrayList<HashMap<String, String>>();
        Cursor cursor = db.rawQuery(sql, null);
        // An aggregate query without GROUP BY returns one row even when nothing matches, with
        // total "0" and each sum null.
        if(cursor.moveToNext()){
            for(String attrName : attrCnt) {
                map.put(attrName, cursor.getString(cursor.getColumnIndex(attrName)));
            }
            isEmpty = false;

        }
        cursor.close();

        if(isEmpty) map = null;
        return map;
    }
    // get all attendance
    public ArrayList<HashMap<String, String>> getMessages(){
        String sql = "select * from "+tableName + " where studentId="+cfg.getStudentMgr().getStudentId() + " order by payDate desc ";
        return fetchBySql(sql);
    };

    // get attendance by month
    public ArrayList<HashMap<String, String>> getMessages(int year, int month){
        String monthDate = String.format("%d-%02d-", year, month);
        String sql = "select * from "+tableName + " where studentId="+cfg.getStudentMgr().getStudentId() + " and payDate like '"+monthDate+"%' order by payDate desc ";
        return fetchBySql(sql);
    };

    // fetch new attendance records from the server
    public int getNew(){
        int cnt = 0;
        // If another call is already running, this one returns 0 at once without sending a
        // request.
        if(!getNewRunning.compareAndSet(false, true)){
            Log.d("schoolapp", " att getNew Running ");
        }else {
            AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            nvps.add(new BasicNameValuePair("updated", "" + getUpdated()));

            String ret = httpClient.doPost("attendance/getNew", nvps);

            try {
                // parse returned json
                JSONObject json = new JSONObject(ret);
                // The "attendance" value is read as a string and parsed again as a JSON array.
                JSONArray jsonRet = new JSONArray(json.getString("attendance"));
                cnt = jsonRet.length();
                if (cnt > 0) {
                    Log.d("schoolapp", "attendance/getNew cnt= " + cnt);
                    addNew(jsonRet);
                }
                // The stamp moves on only when the response parsed. After a failure, the next call
                // asks again from the old stamp.
                setUpdated(json.getInt("updated"));
            } catch (Exception e) {
                // show error
                e.printStackTrace();
                Log.d("schoolapp", e.getMessage() + "  Exception found");
            }
            // The flag is reset after the try/catch, so a failed run does not block later calls.
            getNewRunning.set(false);
        }

        // This is the count of records the server returned, not of rows stored.
        return cnt;
    };

}
