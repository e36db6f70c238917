/*
 * Lists the current student's notices held by the notice manager, one row each of title, publish
 * date and content; populate gives fetchThenShow a task asking the manager for new ones.
 */
package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.parent.hkfewwcb.R;

// the current student's notices
public class NtcAty extends ModuleAty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModuleContentView(R.layout.module_list);
        currentAty = "NtcAty";
        // Unlike LveAty, opening this screen shows only the notices already held; nothing new is
        // fetched here.
        showList();

        if (cfg.getPushMsgBundle() != null) {
            cfg.unsetPushMsgBundle();
        }
    }

    @Override
    protected void showList() {
        setList(cfg.getNtcMgr().getNotices(), R.layout.list_item,
                new String[]{"title", "publishDate", "content"}, new int[]{R.id.ItemTitle, R.id.ItemDate, R.id.content});
    }

    @Override
    protected void populate() {
        fetchThenShow(new Runnable() {
            public void run() {
                cfg.getNtcMgr().getNew();
            }
        });
    }
}
