/*
 * Lists the current student's messages and opens MsgDetailAty with the id of the row tapped.
 * populate calls getNew on a new thread, then posts an empty Message to msgHandler. The handler
 * stops the swipe spinner and redraws the list on the thread that created it.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import hk.dorlatra.parent.hkfewwcb.R;

import java.util.HashMap;

// fragment of list of the current student's messages
public class MsgFragment extends SchoolAppListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showList();
    }

    private void showList() {
        setList(cfg.getMsgMgr().getMessages(), R.layout.list_item,
                new String[]{"sender", "publishDate", "content"}, new int[]{R.id.ItemTitle, R.id.ItemDate, R.id.content});
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        super.onListItemClick(parent, v, position, id);
        // items is the list last passed to setList, so position matches the row tapped, including
        // the placeholder row.
        HashMap<String, String> map = (HashMap<String, String>) items.get(position);
        // the placeholder row has no id and opens nothing
        if (map.containsKey("id")) {
            Intent intent = new Intent();
            intent.putExtra("id", map.get("id"));
            intent.setClass(getActivity(), MsgDetailAty.class);
            startActivity(intent);
        }
    }

    // fetch new messages in the background, then reload the list
    @Override
    protected void populate() {
        new Thread(new Runnable() {
            public void run() {
                cfg.getMsgMgr().getNew();
                msgHandler.sendMessage(new Message());
            }
        }).start();
    }

    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            swipeLayout.setRefreshing(false);
            // getActivity is null once the fragment is detached, for example when the fetch ends
            // after the screen has closed.
            if (getActivity() != null) {
                showList();
            }
        }
    };
}
