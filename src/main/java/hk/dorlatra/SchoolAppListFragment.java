package hk.dorlatra;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.SimpleAdapter;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.hkfewwcb.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list inside a screen whose layout holds swipe_container; swiping down calls populate().
 */
public class SchoolAppListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
    protected Config cfg = Config.getConfig();
    protected ArrayList items;
    protected SimpleAdapter listAdapter;
    protected SwipeRefreshLayout swipeLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        swipeLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        // as in ModuleAty: while the user's status is 0, swiping reloads nothing
        if (cfg.getUserMgr().getStatus() != 0) {
            populate();
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    // shows the rows in this list, or the placeholder row when there are none
    protected void setList(ArrayList<HashMap<String, String>> rows, int layoutList, String[] from, int[] to) {
        items = rows;
        if (items.size() == 0) {
            items = ((SchoolAppAty) getActivity()).getDummyList();
            layoutList = R.layout.list_dummy;
        }
        listAdapter = new SchoolAppAdapter(getActivity(), items, layoutList, from, to);
        setListAdapter(listAdapter);
    }

    // reloads the list; the base version only stops the spinner
    protected void populate() {
        swipeLayout.setRefreshing(false);
    }
}
