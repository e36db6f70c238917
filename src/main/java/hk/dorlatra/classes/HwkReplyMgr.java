/*
 * Stores parents' homework replies, received as a JSON array, in the homework_reply table through
 * the base helper, using these six columns; it keeps no last-update key.
 */
package hk.dorlatra.classes;

import android.content.Context;

import org.json.JSONArray;

// the parents' replies (signatures) to homework
public class HwkReplyMgr extends SchoolAppDBHelper {
    private String tableName = "homework_reply";
    private String[] attr = {"id", "studentId", "publishDate", "userId", "status", "updated"};

    public HwkReplyMgr(Context context) {
        super(context);
    }

    public void addNew(JSONArray jsonArray) {
        addNew(tableName, attr, jsonArray);
    }
}
