package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.parent.hkfewwcb.R;

// the current student's leave records
public class LveAty extends ModuleAty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModuleContentView(R.layout.module_list);
        currentAty = "LveAty";
        showList();
        // what the startup's init call does not bring is fetched when the screen opens
        populate();

        // The push bundle has done its job once this screen opens, so it is cleared.
        if (cfg.getPushMsgBundle() != null) {
            cfg.unsetPushMsgBundle();
        }
    }

    @Override
    protected void showList() {
        setList(cfg.getLveMgr().getLeaves(), R.layout.list_item,
                new String[]{"content", "ItemDate", "ItemState"}, new int[]{R.id.ItemTitle, R.id.ItemDate, R.id.content});
    }

    @Override
    protected void populate() {
        fetchThenShow(new Runnable() {
            public void run() {
                cfg.getLveMgr().getNew();
            }
        });
    }
}
