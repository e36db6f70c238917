/*
 * Shows homework in a ViewPager with one action-bar tab per page. Subject tabs from the student
 * manager come first, followed by one tab per homework group. Each tab holds its id as the tag and
 * "bySubject" or "byGroup" as the content description, and the pager adapter reads these by
 * position to load that page's list. Tab selection and page swipes drive each other, so both
 * always show the same index. On each resume, a background thread asks for new homework. The
 * main-thread handler then stops the refresh spinner, and when anything arrived it toasts the
 * count and rebuilds all tabs and pages.
 */
package hk.dorlatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.hkfewwcb.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HwkAty extends ModuleAty implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private HwkMgr				hwkMgr;
	private ViewPagerAdapter	adapter;
	private ViewPager			myPager;
	private LayoutInflater		myInflater;
	private ArrayList<ActionBar.Tab>	mTabs;
	private ArrayList<HashMap<String, String>>					subjects;
	private int					tabIndex	= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentAty = "HwkAty";
		hwkMgr = cfg.getHwkMgr();
		myInflater = getLayoutInflater();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		updateActionBar();

		// Once this screen opens, the push bundle that the push service stored in Config is
		// cleared.
		if (cfg.getPushMsgBundle() != null) {
			cfg.unsetPushMsgBundle();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("schoolapp", "HwkAty onResume");
		populate();
	}
	private void updateActionBar() {
		// Rebuilds from scratch each time; mTabs is filled in the same order as the action bar, so
		// an index into it equals a tab position.
		mTabs = new ArrayList<ActionBar.Tab>();
		actionBar.removeAllTabs();

		subjects = cfg.getStudentMgr().getSubjects();
		Log.d("schoolapp", "HwkAty updateActionBar() subjects=" + subjects);
		for (int i = 0; i < subjects.size(); i++) {
			HashMap<String, String> map = subjects.get(i);
			ActionBar.Tab tab = actionBar.newTab().setText(map.get("code")).setTabListener(this).setTag(map.get("id")).setContentDescription("bySubject");
			tab.setIcon(R.drawable.ic_menu_archive);
			mTabs.add(tab);
			actionBar.addTab(tab);
		}
		ArrayList<HashMap<String, String>> groups = hwkMgr.getHwkGroup();

		for (int i = 0; i < groups.size(); i++) {
			HashMap<String, String> map = groups.get(i);

			ActionBar.Tab tab = actionBar.newTab().setText(map.get("groupName")).setTabListener(this).setTag(map.get("groupId")).setContentDescription("byGroup");
			tab.setIcon(R.drawable.ic_menu_cc_am);
			mTabs.add(tab);
			actionBar.addTab(tab);
		}

		// Page count is subjects plus groups; with 3 subjects and 2 groups there are 5 pages, and
		// page 3 is the first group. A new adapter also drops every page cached by the previous
		// one.
		adapter = new ViewPagerAdapter(this, subjects.size() + groups.size());
		myPager = (ViewPager) findViewById(R.id.vPager);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(0);
		myPager.setOnPageChangeListener(this);
	}
	@Override
	protected void populate() {
		Log.d("schoolapp", "HwkAty populate");
		// Without a network only a toast is shown and no fetch thread starts.
		if (!isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
		} else {
			new Thread(new MsgRunnable()).start();
		}
	}
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// On the first updateActionBar call, adding the first tab selects it and calls this before
		// myPager has been assigned.
		if (myPager != null) {
			myPager.setCurrentItem(tab.getPosition());
		}
	}
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		tabIndex = position;
		// Relies on mTabs holding the tabs in page order; selecting the tab calls onTabSelected,
		// which sets the same page again.
		actionBar.selectTab(mTabs.get(position));
	}
	 /**
	  * Created on the main thread during activity construction, so handleMessage runs there and
	  * may touch views.
	  */
	 Handler	msgHandler	= new Handler() {
							@Override
							public void handleMessage(Message msg) {
								swipeLayout.setRefreshing(false);
								// A count of 0 only stops the spinner; tabs and cached pages stay
								// as they were.
								int cnt = msg.getData().getInt("cnt");
								if (cnt > 0) {
									Toast.makeText(HwkAty.this, cnt + " " + getString(R.string.newHomeworks), Toast.LENGTH_LONG).show();
									updateActionBar();
								}
							}
						};
	class MsgRunnable implements Runnable {
		public void run() {
			Message msg = new Message();
			// The network fetch runs off the main thread, and the count goes back to the handler
			// under the "cnt" key.
			int cnt = cfg.getHwkMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}
	/**
	 * Caches each page's view in mapView, keyed by its position as a string. destroyItem only
	 * detaches the view from the pager, so a page visited again is re-added from the cache without
	 * reloading its homework.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		int		size;
		Activity	aty;
		View		layout;
		HashMap<String, View> mapView;
		public ViewPagerAdapter(Activity aty, int size) {
			this.aty = aty;
			this.size = size;
			mapView = new HashMap<String, View>();
		}
		
		public void removeView(String pos) {
			Log.d(toString(), "mapView removeView position="+pos);
			mapView.remove(pos);
		}
		
		@Override
		public int getCount() {
			return size;
		}
		@Override
		public Object instantiateItem(View container, int position) {
			if (mapView.containsKey(""+position)) {
				Log.d(toString(), "return from mapView cache: "+position);
				((ViewPager) container).addView(mapView.get(""+position), 0);
				return mapView.get(""+position);
			}
			layout = myInflater.inflate(R.layout.pager_fragment, null);
			ListView lv = (ListView) layout.findViewById(R.id.list);

			// The tab at the same position decides whether the list is loaded by group id or by
			// subject id.
			ActionBar.Tab tab = actionBar.getTabAt(position);
			ArrayList<HashMap<String, String>> homeworks = null;
			if (((String) tab.getContentDescription()).equals("byGroup")) {
				homeworks = hwkMgr.getHomeworksByGroup(tab.getTag().toString());
			} else {
				homeworks = hwkMgr.getHomeworksBySubject(tab.getTag().toString());
			}
			
			int layoutList = R.layout.list_hwk;
			// An empty result is swapped for getDummyList, and no scroll or click listener is
			// attached, so tapping placeholder rows does nothing.
			if (homeworks.size() == 0) {
				homeworks = getDummyList();
			} 
			else {
				lv.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Pull-to-refresh is enabled only while the first row is visible, so
						// pulling down mid-list scrolls the list instead.
						swipeLayout.setEnabled(firstVisibleItem == 0);
					}
				});
				lv.setTextFilterEnabled(true);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> l, View v, int position, long id) {
						Log.d(toString(), " showDetail position=" + position+" id="+id);
						Intent intent = new Intent();
						// The row id is passed as a string under "id", the key HwkDetailAty reads
						// on first launch.
						intent.putExtra("id", ""+id);
						intent.setClass(aty, HwkDetailAty.class);
						startActivity(intent);
					}
				});
			}
			
			// Each map key in the first array is bound to the view id at the same index in the
			// second.
			SimpleAdapter	listAdapter = new SchoolAppAdapter(aty, homeworks, layoutList, new String[] { "icon", "bgColor", "code", "ItemTitle", "ItemDate", "ItemHandinDate", "attachmentIcon" }, new int[] { R.id.ItemImage, R.id.bgColor, R.id.code, R.id.ItemTitle, R.id.ItemDate, R.id.handinDate, R.id.attachmentIcon });
			lv.setAdapter(listAdapter);

			((ViewPager) container).addView(layout, 0);
			mapView.put(""+position, layout);
			return layout;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
			
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Returning null means the pager keeps no adapter state across recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}
}
