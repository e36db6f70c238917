/*
 * Keeps a local copy of the school calendar: one row per event in schedule and one row per day it
 * falls on in schedule_day. getNew posts the sync stamp and school id to "calendar/getNew4". When
 * records come back, clearRecord deletes every stored event of the school and addNew rebuilds
 * them. getCalendars joins the two tables to list the events on the days that match a date prefix.
 */
package hk.dorlatra.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalMgr extends SchoolAppDBHelper {
    private String tableName = "schedule";
    private String[] attr = {"id", "type", "title", "schoolId", "sDate", "eDate","created", "updated"};
    private String[] attrDays = {"scheduleId","sDate"};
    private ArrayList<HashMap<String, String>> calendars;


    public CalMgr(Context context){
        super(context);
        Log.d(this.toString(), "CalMgr init");

        if(cfg.getStudentMgr().getStudentId() != null){
            lastUpdateKey = "lastUpdateCal_"+cfg.getStudentMgr().getStudentId();
            lastUpdate = getUpdated();
        }
    }

    @SuppressLint("NewApi")
    public void addNew(JSONArray jsonArray){

        // each record on its own, so one that can't be stored doesn't skip the rest
        for (int i = 0; i < jsonArray.length(); i++) {
            try {

                JSONObject jsonObj = jsonArray.getJSONObject(i);
                // When insert returns false, the same values are written through update instead.
                boolean isNewRecord = insert(tableName, attr, jsonObj);
                if(!isNewRecord) {
                    update(tableName, attr, jsonObj);
                }

                // The event's old day rows are removed first, so resending an event replaces its
                // days instead of adding duplicates.
                db.execSQL("delete from schedule_day where scheduleId=? ", new String[]{(String) jsonObj.get("id")});
                // "days" must be a JSON array and the ids and dates must be strings. Otherwise the
                // cast throws after the event row is already stored, and the catch moves on to the
                // next event.
                JSONArray days = (JSONArray)jsonObj.get("days");
                for(int j=0; j< days.length(); j++){
                    JSONObject jsonDay = days.getJSONObject(j);
                    db.execSQL("insert into schedule_day (scheduleId, sDate) values (?, ?) ", new String[]{(String) jsonObj.get("id"), (String) jsonDay.get("sDate")});
                }

            } catch(Exception e) {
                e.printStackTrace();
                Log.d(this.toString(),  "CalMgr addNew Exception found");


                Log.d(this.toString(), e.getMessage());
            }
        }
    } // end addNew

    public void clearRecord(){
        // Deletes every event of the current school together with its day rows, removing the day
        // rows first.
        String sql = "select s.id, s.title from schedule s where schoolId='"+cfg.getSchoolMgr().getSchoolId()+"' ";

        Cursor cursor = db.rawQuery(sql, null);
        while(cursor.moveToNext()){
            String sql2 = "delete from  schedule_day where scheduleId='"+ cursor.getString(cursor.getColumnIndex("id")) +"' ";
            db.execSQL(sql2);
            sql2 = "delete from  schedule where id='"+ cursor.getString(cursor.getColumnIndex("id")) +"' ";
            db.execSQL(sql2);
        }
        cursor.close();
    }

    public void dump(){
        super.dump(this.tableName, this.attr);
    }



    public ArrayList<HashMap<String, String>> getCalendars(String daySelected){

        calendars = new ArrayList<HashMap<String, String>>();

        // The day is matched as a prefix, so a shorter value such as year and month alone lists
        // every day of that month.
        Cursor cursor = db.rawQuery("select s.type, s.title, sd.sDate from "+ tableName +" s JOIN schedule_day sd ON sd.scheduleId = s.id where schoolId=? and sd.sDate like ? order by  sd.sDate ",
                new String[]{cfg.getSchoolMgr().getSchoolId(), daySelected+"%"});
        while(cursor.moveToNext()){
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("icon", "2130837654");


            // A non-empty type is put in front, as in "type: title".
            if( !cursor.getString(cursor.getColumnIndex("type")).equals("") ) {
                map.put("ItemTitle", cursor.getString(cursor.getColumnIndex("type")) + ": " + cursor.getString(cursor.getColumnIndex("title")));
            }else{
                map.put("ItemTitle", cursor.getString(cursor.getColumnIndex("title")));
            }

            // The date comes from the day row, so an event spanning several days gives one entry
            // per matching day.
            map.put("ItemDate",  cursor.getString(cursor.getColumnIndex("sDate")));

            calendars.add(map);
        }
        cursor.close();
        return calendars;
    };


    public int getNew(){
        int cnt = 0;
        AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("updated", ""+getUpdated()));
        nvps.add(new BasicNameValuePair("schoolId", cfg.getSchoolMgr().getSchoolId()));
        String ret = httpClient.doPost("calendar/getNew4", nvps);

        try {
            // parse returned json
            JSONArray jsonRet = new JSONArray(ret);
            cnt = jsonRet.length();
            if( cnt>0) {
                Log.d("schoolapp", "calendar/getNew4 cnt= "+cnt);
                // Only a non-empty reply clears the school's stored events, so an empty reply or a
                // failed call leaves them as they are.
                clearRecord();
                addNew(jsonRet);
            }
        } catch(Exception e) {
            // show error
            e.printStackTrace();
            Log.d("schoolapp", e.getMessage() + "  Exception found");
        }

        // The result is 0 when the reply is empty or fails to parse, including the empty string
        // returned when offline.
        return cnt;

    }
}
