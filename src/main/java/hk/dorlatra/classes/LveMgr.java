/*
 * Keeps the current student's leave records in the local leave table. getNew pulls them through
 * the base helper under a last-update key made per student, addNew stores a JSON array of them,
 * and getLeaves reads them back as list rows.
 */
package hk.dorlatra.classes;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class LveMgr extends SchoolAppDBHelper {
    private String tableName = "leave";
    private String[] attr = {"id", "studentId", "content", "startDate", "ampmStartDate", "endDate", "ampmEndDate", "remark", "created", "leaveType", "status", "updated"};

    public LveMgr(Context context) {
        super(context);
        // Without a current student, no per-student key is set.
        if (cfg.getStudentMgr().getStudentId() != null) {
            lastUpdateKey = "lastUpdateLve_" + cfg.getStudentMgr().getStudentId();
            lastUpdate = getUpdated();
        }
    }

    public void addNew(JSONArray jsonArray) {
        addNew(tableName, attr, jsonArray);
    }

    // fetch new leave records of the current student from the server
    public int getNew() {
        return getNew("leave/getNew", "leave", tableName, attr);
    }

    // leave records of the current student, newest first, with the dates and the state as list text
    public ArrayList<HashMap<String, String>> getLeaves() {
        ArrayList<HashMap<String, String>> leaves = fetch("select * from " + tableName + " where studentId=? order by startDate desc, id desc",
                new String[]{cfg.getStudentMgr().getStudentId()}, attr);
        for (HashMap<String, String> map : leaves) {
            map.put("ItemDate", map.get("startDate") + " " + map.get("ampmStartDate") + " - " + map.get("endDate") + " " + map.get("ampmEndDate"));
            // leaveType, status and remark are joined by " · ". For example, type 1, Approved and
            // Doctor's note given give "1 · Approved · Doctor's note given", as the leave test
            // expects.
            map.put("ItemState", map.get("leaveType") + " · " + map.get("status") + " · " + map.get("remark"));
        }
        return leaves;
    }
}
