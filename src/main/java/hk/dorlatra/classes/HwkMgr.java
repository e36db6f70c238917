/*
 * Keeps the current student's homework in the local homework table, with a subject table beside
 * it, and turns rows into the maps the homework lists show. The constructor keys the last-update
 * mark by student id. getNew pulls records from the server through the base helper, and addNew
 * stores them and rewrites each record's subject row. Every list method goes through getHomeworks,
 * which joins homework to subject on both subject id and student id and then adds the display
 * keys.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.util.Log;

import hk.dorlatra.parent.hkfewwcb.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HwkMgr extends SchoolAppDBHelper {
    private String tableName = "homework";
    /**
     * attr is the set of homework table columns used when storing and syncing; it has no
     * subjectName or code, because those live in the subject table.
     */
    private String[] attr = {"id", "studentId", "title", "subjectId", "groupId", "fileName", "attachment", "attachmentPath", "attachmentUrl",
            "publishDate", "handinDate", "updated", "missing", "remark", "marks", "groupName"};
    /**
     * attrList is attr plus subjectName and code, the two columns that only the joined query in
     * getHomeworks returns.
     */
    private String[] attrList = {"id", "studentId", "title", "subjectId", "groupId", "fileName", "attachment", "attachmentPath", "attachmentUrl",
            "publishDate", "handinDate", "updated", "missing", "remark", "marks", "groupName", "subjectName", "code"};
    // one colour a subject, to tell them apart in the lists
    private static final String[] subjectColors = {"#E57373", "#64B5F6", "#81C784", "#FFB74D", "#BA68C8", "#4DB6AC"};

    public HwkMgr(Context context) {
        super(context);
        // With no current student, no key is built, and lastUpdateKey and lastUpdate stay as the
        // base helper left them.
        if (cfg.getStudentMgr().getStudentId() != null) {
            // One key per student, so each student keeps a separate last-update mark and switching
            // students does not reuse another's mark.
            lastUpdateKey = "lastUpdateHwk_" + cfg.getStudentMgr().getStudentId();
            lastUpdate = getUpdated();
        }
    }

    // stores the homework and the subject each one belongs to
    public void addNew(JSONArray jsonArray) {
        // The homework rows are stored first through the base helper. The loop below then writes
        // one subject row per record.
        addNew(tableName, attr, jsonArray);
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                // A subject row is keyed by subject id together with student id, so the same
                // subject id under two students gives two rows.
                String[] subject = {jsonObj.getString("subjectId"), jsonObj.getString("studentId")};
                // Delete and then insert replaces any existing row. A renamed subject or a changed
                // code wins, and a subject repeated across many records leaves one row.
                db.execSQL("delete from subject where id=? and studentId=?", subject);
                db.execSQL("insert into subject (id, studentId, name, code) values (?, ?, ?, ?)",
                        new String[]{subject[0], subject[1], jsonObj.getString("subjectName"), jsonObj.getString("code")});
            } catch (Exception e) {
                // JSONObject.getString throws when a key is missing. A record without subjectId,
                // studentId, subjectName or code loses only its subject row, and the loop goes on.
                e.printStackTrace();
                Log.d(this.toString(), "HwkMgr addNew subject Exception found");
            }
        }
    }

    // fetch new homework of the current student from the server
    public int getNew() {
        return getNew("homework/getNew", "homework", tableName, attr);
    }

    // the current student's homework groups
    public ArrayList<HashMap<String, String>> getHwkGroup() {
        // groupId>0 leaves out ungrouped homework. distinct gives one row per group id and name
        // pair, sorted by name.
        return fetch("select distinct groupId, groupName from homework where studentId=? and groupId>0 order by groupName",
                new String[]{cfg.getStudentMgr().getStudentId()}, new String[]{"groupId", "groupName"});
    }

    // "0": latest first; "-1": hand-in dates from today on, nearest first; else that subject's homework
    public ArrayList<HashMap<String, String>> getHomeworksBySubject(String id) {
        String studentId = cfg.getStudentMgr().getStudentId();
        if (id.equals("0")) {
            return getHomeworks("h.studentId=? order by h.publishDate desc, h.id desc", new String[]{studentId});
        } else if (id.equals("-1")) {
            // yyyy-MM-dd strings sort in date order, so the string comparison on handinDate below
            // orders by day. The >= keeps homework due today.
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            return getHomeworks("h.studentId=? and h.handinDate>=? order by h.handinDate, h.id", new String[]{studentId, today});
        }
        return getHomeworks("h.studentId=? and h.subjectId=? order by h.publishDate desc, h.id desc", new String[]{studentId, id});
    }

    public ArrayList<HashMap<String, String>> getHomeworksByGroup(String id) {
        return getHomeworks("h.studentId=? and h.groupId=? order by h.publishDate desc, h.id desc",
                new String[]{cfg.getStudentMgr().getStudentId(), id});
    }

    public HashMap<String, String> getHomework(String id) {
        ArrayList<HashMap<String, String>> rows = getHomeworks("h.id=?", new String[]{id});
        // An unknown id gives an empty map rather than null.
        return rows.size() > 0 ? rows.get(0) : new HashMap<String, String>();
    }

    // homework with its subject, and the keys the lists show
    private ArrayList<HashMap<String, String>> getHomeworks(String where, String[] args) {
        // The left join keeps homework that has no matching subject row for that student.
        ArrayList<HashMap<String, String>> homeworks = fetch("select h.*, s.name as subjectName, s.code as code from " + tableName
                + " h left join subject s on s.id=h.subjectId and s.studentId=h.studentId where " + where, args, attrList);
        for (HashMap<String, String> map : homeworks) {
            map.put("icon", "" + R.drawable.kbruch);
            // Picks a colour by subject id modulo the palette size. For example, subjectId 7 gives
            // 7 % 6 = 1, the second colour, so subjects six ids apart share a colour.
            map.put("bgColor", subjectColors[Integer.valueOf(map.get("subjectId")) % subjectColors.length]);
            map.put("ItemTitle", map.get("title"));
            map.put("ItemDate", map.get("publishDate"));
            map.put("ItemHandinDate", map.get("handinDate"));
            // An empty attachment name gives "0", meaning no icon; otherwise the value is the
            // download drawable's resource id written as a string.
            map.put("attachmentIcon", map.get("attachment").equals("") ? "0" : "" + R.drawable.file_download);
        }
        return homeworks;
    }
}
