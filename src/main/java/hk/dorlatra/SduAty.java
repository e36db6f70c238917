/*
 * Lists the school's calendar file as at most one row, whose ItemImage is the path from the school
 * manager; an empty path leaves the list without rows.
 */
package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.parent.hkfewwcb.R;

import java.util.ArrayList;
import java.util.HashMap;

// the school's calendar file
public class SduAty extends ModuleAty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModuleContentView(R.layout.module_list);
        currentAty = "SduAty";
        showList();
    }

    @Override
    protected void showList() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        String path = cfg.getSchoolMgr().getCalendarPath();
        if (!path.equals("")) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ItemImage", path);
            rows.add(map);
        }
        setList(rows, R.layout.list_item, new String[]{"ItemImage"}, new int[]{R.id.ItemImage});
    }

    // the file may have been downloaded since: show it again
    @Override
    protected void populate() {
        // Nothing is fetched here: the refresh spinner is stopped at once and the path is read
        // again.
        swipeLayout.setRefreshing(false);
        showList();
    }
}
