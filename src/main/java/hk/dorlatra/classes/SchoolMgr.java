/*
 * Caches the school table and tracks one current school, whose map answers lookups for calendar,
 * picture, module and subscription data. The constructor loads every row into schools and leaves
 * the last one as current. init(id) swaps the current map for that id's row and records schoolId.
 * addNew stores a server school record and replaces a stored row only when its updated value is
 * newer. When the id matches schoolId it also reloads the current map, then passes the picture and
 * calendar names to Config.download.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SchoolMgr extends SchoolAppDBHelper {

    private String tableName = "school";
    /**
     * These columns are copied in both directions. sjt exists in the table but is not listed, so
     * it is never read or written here. Every name must also be a key of any server record passed
     * to addNew or update.
     */
    private String[] attr = new String[]{"id", "name", "enName", "areaCode", "tel", "link", "address",
            "attachmentPath", "schoolPic", "calendar","schoolCalendar" ,"updated","homeworkSignature","modules",};

    /**
     * Filled only by the constructor, so getSchoolById returns rows as they were at construction,
     * even after addNew changes them in the database.
     */
    private ArrayList<HashMap<String, String>> schools = new ArrayList<HashMap<String,String>>();

    /**
     * Null until init runs; the constructor picks a current map but sets no id.
     */
    private String schoolId;
    private HashMap<String, String> mapSchool;

    // init load from db
    public SchoolMgr(Context context) {
        super(context);

        Cursor cursor = db.rawQuery("select * from school", null);
        // With no rows, mapSchool stays null, and getSchool returns null until init runs.
        if (cursor.getCount() == 0) {
            Log.d("schoolapp", "school not found, return ...");
            cursor.close();
        }else {

            while (cursor.moveToNext()) {
                HashMap<String, String> resultp = new HashMap<String, String>();
                for (String key : attr) {
                    resultp.put(key, cursor.getString(cursor.getColumnIndex(key)));
                }
                mapSchool = resultp; // last loaded school becomes the current one
                schools.add(resultp);
            }

            cursor.close();
            Log.d("schoolapp", "schools=" + schools);
        }
    }

    /**
     * If no row has this id, mapSchool becomes an empty map rather than null, and its getters then
     * see null for every key.
     */
    protected void init(String id) {   //init SchoolMgr
        Log.d("schoolapp", "SchoolMgr init");

        schoolId = id;

        mapSchool = new HashMap<String, String>();
        Cursor cursor = db.rawQuery("select * from " + tableName + " where id=?", new String[]{schoolId});
        while (cursor.moveToNext()) {
            for (String key : attr) {
                mapSchool.put(key, cursor.getString(cursor.getColumnIndex(key)));
            }
        }
        cursor.close();

        Log.d("schoolapp", "mapSchool: " + mapSchool.toString());

    }

    public void addNew(JSONObject jsonObj) {
        Log.d(this.toString(), "addSchool jsonObj=" + jsonObj);

        try {
            if (!isExist(tableName, "id", jsonObj.getString("id"))) {
                ContentValues newValues = new ContentValues();
                for (String a : attr) {
                    newValues.put(a, jsonObj.getString(a));
                }
                db.insert(tableName, null, newValues);
            } else {
                Log.d(this.toString(), "schoolMgr addNew isExist id=" + jsonObj.getString("id"));
                // check updateValue for existing
                // against this school's stored row, which need not be the current school
                String updated = fetch("select updated from " + tableName + " where id=?", new String[]{jsonObj.getString("id")},
                        new String[]{"updated"}).get(0).get("updated");
                // Only a strictly newer value replaces the row: stored 200 and incoming 200 leave
                // it alone, while incoming 201 updates it.
                if( jsonObj.getInt("updated") > Integer.valueOf( updated ) ) {
                    Log.d("schoolapp", "school existing updated=" + updated + " new="
                            + jsonObj.getInt("updated") + " going to update");
                    this.update( jsonObj );
                    // Only the current school's map is reloaded; other rows change in the database
                    // alone.
                    if (jsonObj.getString("id").equals(schoolId)) this.init( jsonObj.getString("id") ); //mapSchool.refresh
                }
            }

            // Downloads are requested on every call, for new, unchanged and updated schools alike,
            // whenever the file name is not empty.
            if (!jsonObj.getString("schoolPic").equals("")) {
                Config.download(jsonObj.getString("schoolPic"), jsonObj.getString("attachmentPath"));
            }
            if (!jsonObj.getString("schoolCalendar").equals("")) {
                Config.download(jsonObj.getString("schoolCalendar"), jsonObj.getString("attachmentPath"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("schoolapp", e.getMessage() + "  Exception on addSchool");
        }
    }

    //check if this school expired
    // school expired not allowed to enter
    public boolean checkSubscription() {
        boolean letgo = true; // default letgo if not set
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar currentDate = Calendar.getInstance();
        String formattedDate = sdf.format(currentDate.getTime());

        try {
            // Any failure to find or parse the subscription JSON or its endDate is caught below
            // and keeps the default true.
            JSONObject subscription = new JSONObject(mapSchool.get("subscription"));
            Date endDate = sdf.parse(subscription.getString("endDate"));
            Date today = sdf.parse(formattedDate);

            // Both dates fall at midnight of their day, so on the end date itself today is not
            // before it and entry is refused; the day before, it passes.
            letgo = today.before(endDate);
            if (!letgo) {
                Log.d("schoolapp", "subscription expired id=" + subscription.getString("id") + " endDate=" + endDate);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return letgo;
    }

    public HashMap<String, String> getSchool() {
        return mapSchool;
    }

    /**
     * Linear search over the constructor's list by exact id string; it returns null when no row
     * has that id.
     */
    public HashMap<String, String> getSchoolById(String schoolId) {
        HashMap<String, String> s;
        for (int i = 0; i < schools.size(); i++) {
            s = schools.get(i);
            if (s.get("id").equals(schoolId)) {
                return s;
            }
        }
        return null;
    }

    public String getSchoolId() {
        return schoolId;
    }

    /**
     * Joins appDir, attachmentPath, a slash and the calendar name. For example, attachmentPath p
     * and calendar c.pdf give appDir followed by p/c.pdf; an empty calendar name gives an empty
     * string.
     */
    public String getCalendarPath() {
        String calendarPath = "";

        if (!mapSchool.get("calendar").equals("")) {
            calendarPath = Config.appDir + mapSchool.get("attachmentPath") + "/" + mapSchool.get("calendar");
        }

        return calendarPath;
    } //getCalendarPath

    /**
     * A null modules value falls back to four default names. Otherwise the stored string is split
     * on commas with no trimming, so "leave, homework" yields "leave" and " homework", and an
     * empty string yields one empty name.
     */
    public ArrayList getModules() {
        String str;
        try {
            str = mapSchool.get("modules");
            if (str == null) throw new NullPointerException("modules=null");
        } catch (Exception e) {
            Log.d("schoolapp", "getModules modules=null, set default values");
            Log.d("schoolapp", "SchoolMgr getModules Exception found: " + e.getMessage());
            e.printStackTrace(); // no modules found
            str = "message,notice,homework,leave"; // default modules
        }
        return new ArrayList<String>(Arrays.asList( str.split(",")));
    }

    /**
     * Exact match against a freshly split list on each call, so " homework" with a leading space
     * does not enable "homework".
     */
    public boolean enabledModule(String m){return getModules().contains(m); }

    public String getPicPath() {
        String picPath = "";

        // Same joining as getCalendarPath: attachmentPath p and schoolPic a.png give appDir
        // followed by p/a.png.
        if (!mapSchool.get("schoolPic").equals("")) {
            picPath = Config.appDir + mapSchool.get("attachmentPath") + "/" + mapSchool.get("schoolPic");
        }

        return picPath;
    } //getPicPath

    /**
     * Delegates to the base update with this table and attr, so only a school id that is already
     * stored is changed.
     */
    public void update( JSONObject jsonObj ) {
        this.update( tableName , attr, jsonObj);
    }

}
