/*
 * Keeps the current student's notices in the local notice table. getNew pulls them through the
 * base helper under a per-student last-update key, addNew stores a JSON array, and getNotices
 * lists them.
 */
package hk.dorlatra.classes;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class NtcMgr extends SchoolAppDBHelper {
    private String tableName = "notice";
    private String[] attr = {"id", "studentId", "title", "content", "publishDate", "groupName", "sender", "updated"};

    public NtcMgr(Context context) {
        super(context);
        if (cfg.getStudentMgr().getStudentId() != null) {
            lastUpdateKey = "lastUpdateNtc_" + cfg.getStudentMgr().getStudentId();
            lastUpdate = getUpdated();
        }
    }

    public void addNew(JSONArray jsonArray) {
        addNew(tableName, attr, jsonArray);
    }

    // fetch new notices of the current student from the server
    public int getNew() {
        return getNew("notice/getNew", "notice", tableName, attr);
    }

    // notices of the current student, newest first
    public ArrayList<HashMap<String, String>> getNotices() {
        // Notices with the same publishDate fall back to the larger id first.
        return fetch("select * from " + tableName + " where studentId=? order by publishDate desc, id desc",
                new String[]{cfg.getStudentMgr().getStudentId()}, attr);
    }
}
