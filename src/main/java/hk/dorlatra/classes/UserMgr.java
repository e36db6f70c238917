/*
 * Holds the one signed-in user's row in memory. It loads that row from the local user table or,
 * when no row has status 1, from a JSON profile saved in settings. setProfile copies a profile
 * into the map, then inserts the row if its id is new or else marks it logged in. logout and
 * updateStatus change the status in both the map and the database. Other managers read the id, as
 * StudentMgr does when it selects the user's students.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class UserMgr extends SchoolAppDBHelper {
    private String tableName;
    private String[] attr;
    /**
     * Replaced by a new, empty map on each init, so an empty map means no user was found and getId
     * returns null.
     */
    private HashMap<String, String> map;
    private JSONObject userProfile;

    public UserMgr(Context context) {
        super(context);
        tableName = "user";
        attr = new String[]{"id", "name", "areaCode","tel", "password","updated","status"};
        init();
    }

    public JSONObject getProfile() {
        return userProfile;
    }

    public String getId() {
        return map.get("id");
    }

    /**
     * user status: 1: logged in, 4: logged out (guest); defaults to 1 when unknown
     */
    public int getStatus() {
        // The status is stored as a string, and a non-numeric value makes Integer.valueOf throw.
        return map.containsKey("status") ? Integer.valueOf(map.get("status")) : 1;
    }

    public String getTel() {
        return map.get("tel");
    }

    public String getUserId() {
        if(map==null){
            Log.d(toString(),"user map is null, call init() ...");
            init();
        }
        if (map==null) {
            Log.d(toString(),"user map is still null, return 0");
            return "0";
        }else{
            return map.get("id");
        }
    }

    public void init(){
        map = new HashMap<>();
        // At most one row with status 1 is read, so the loop below runs at most once.
        Cursor cursor = db.rawQuery("select * from user where `status`=1 limit ?", new String[]{"1"});
        if(cursor.getCount()>0){
            while (cursor.moveToNext()){
                for(String col: attr){
                    map.put(col,cursor.getString(cursor.getColumnIndex(col)));
                }
            }
        } else {
            // check user info from SharedPreferences
            String profile = settings.getString("profile", "");
            if (!profile.equals("")) {
                Log.d("schoolapp","getSharedPreferences userProfile found");
                try {
                    userProfile = new JSONObject(profile);
                    // For a user not yet in the table, setProfile inserts the row and calls init
                    // again. That second init finds the row if the profile's status is 1;
                    // otherwise it comes back here, finds the id stored and only sets status 1,
                    // which ends the recursion.
                    setProfile(profile);
                    // Refills the map from the profile, so the map keeps the profile's values,
                    // status included, over what setProfile loaded or changed.
                    for(String col: attr){
                        map.put(col,userProfile.getString(col));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("schoolapp",e.getMessage() + "  Exception on init userProfile");
                }
            }else{
                Log.d(toString(),"no user in db or SharedPreferences");
            }
        }
        cursor.close();
        Log.d(toString(),"user init id=" + map.get("id"));
    }

    public void setProfile(String profile){
        Log.d(toString(),"setProfile");
        ContentValues values = new ContentValues();
        try {
            userProfile = new JSONObject(profile);
            for(String col: attr){
                map.put(col,userProfile.getString(col));
            }
            // An existing user gets only its status set to 1; its other columns are not refreshed
            // from the profile.
            if (!isExist(tableName,"id",userProfile.getString("id"))) {
                for(String col: attr){
                    values.put(col, userProfile.getString(col));
                }
                db.insert("user", null, values);
                init();
            } else {
                updateStatus(1);
                Log.d(toString(),"user already exist id=" + userProfile.getString("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(toString(),e.getMessage() + "  Exception on setProfile");
        }
    }

    /**
     * A user counts as a guest with no id in the map or with status 4 after logout.
     */
    public boolean isGuest(){
        return !map.containsKey("id") || map.get("status").equals("4");
    }

    public void logout(){
        updateStatus(4);
    }

    public void updateStatus(int s){
        map.put("status","" + s);
        String sql = "UPDATE user set status=? where id=?;";
        Log.d(toString(),"updateStatus SQL: " + sql + " status=" + s + " id=" + map.get("id"));
        // Writes to the row whose id is in the map; the map's status is already changed even if no
        // row matches.
        db.execSQL(sql, new Object[]{"" + s, map.get("id")});
    }
}
