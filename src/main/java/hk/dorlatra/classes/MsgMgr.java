/*
 * Keeps pushed messages in the local message table and reads them back for the screens. getNew
 * pulls new messages through the base helper, using a last-update key made per current student,
 * and addNew stores a JSON array of them. The readers select by student, by id alone, or the
 * newest row across every student.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class MsgMgr extends SchoolAppDBHelper {
    private String tableName = "message";
    private String[] attr = {"id", "studentId", "content", "pushType", "refId", "updated", "publishDate", "groupName", "m2sStatus", "sender"};

    public MsgMgr(Context context) {
        super(context);
        if (cfg.getStudentMgr().getStudentId() != null) {
            lastUpdateKey = "lastUpdateMsg_" + cfg.getStudentMgr().getStudentId();
            lastUpdate = getUpdated();
            // Logs the key and its loaded value, so the point a sync starts from can be checked in
            // the log.
            Log.d(this.toString(), "MsgMgr new lastUpdateKey=" + lastUpdateKey + " lastUpdate=" + lastUpdate);
        }
    }

    public void addNew(JSONArray jsonArray) {
        addNew(tableName, attr, jsonArray);
    }

    // fetch new messages of the user's students from the server
    public int getNew() {
        return getNew("message/getNew", "message", tableName, attr);
    }

    // messages of the current student, newest first
    public ArrayList<HashMap<String, String>> getMessages() {
        return fetch("select * from " + tableName + " where studentId=? order by publishDate desc, id desc",
                new String[]{cfg.getStudentMgr().getStudentId()}, attr);
    }

    public HashMap<String, String> getMessage(String id) {
        // The lookup is by id alone, with no student filter. An unknown id yields an empty map.
        ArrayList<HashMap<String, String>> rows = fetch("select * from " + tableName + " where id=?", new String[]{id}, attr);
        return rows.size() > 0 ? rows.get(0) : new HashMap<String, String>();
    }

    // the newest message of any student
    public HashMap<String, String> getLastMessage() {
        // Null arguments and no where clause: this is the newest row of the whole table, ordered
        // by publishDate and then by id for ties.
        ArrayList<HashMap<String, String>> rows = fetch("select * from " + tableName + " order by publishDate desc, id desc limit 1", null, attr);
        return rows.size() > 0 ? rows.get(0) : new HashMap<String, String>();
    }
}
