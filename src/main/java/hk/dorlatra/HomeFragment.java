/*
 * Builds the home screen grid of module tiles and opens a module screen when a tile is tapped.
 * Each tile is a map with keys "module", "homeIcon" and "homeIconTitle". SimpleAdapter binds the
 * last two to the tile views, and goNext reads "module" to pick the activity. Message, notice,
 * attendance, homework and leave tiles appear only when the school manager lists them, in that
 * list's order. The schedule and calendar tiles are always appended last. mCurrentPosition is
 * written to and read back from the saved state across recreation.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.hkfewwcb.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragment extends Fragment {

	static final String		ARG_POSITION	= "position";
	int						mCurrentPosition	= -1;
	private GridView gv;
	private View rootView;
	private ArrayList items;
	private SimpleAdapter itemAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restore the position saved by onSaveInstanceState().
		if (savedInstanceState != null) {
			// Only a recreated fragment has a saved bundle; on first creation the field stays -1.
			mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
		}
		
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		// Must run before the adapter is made, because the adapter is handed the items list it
		// fills.
		addItems();
		gv = (GridView) rootView.findViewById(R.id.grid_home);
		itemAdapter = new SimpleAdapter(getActivity(),items,R.layout.grid_home,new String[] {"homeIcon","homeIconTitle"},new int[] {R.id.homeIcon,R.id.homeIconTitle});
		gv.setAdapter(itemAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				goNext(position);
			}
		});
		return rootView;
	}
	private void addItems() {
		items = new ArrayList();

		Config cfg = Config.getConfig();
		// Lookup of every optional tile by module name; nothing in it is shown unless the school's
		// module list names it.
		HashMap<String, Object> allModules = new HashMap<String, Object>();
		HashMap map = new HashMap<String, Object>();
		map.put("module", "message");
		map.put("homeIcon", R.drawable.ksirc);
		map.put("homeIconTitle", getString(R.string.message));
		allModules.put("message", map);

		map = new HashMap<String, Object>();
		map.put("module", "notice");
		map.put("homeIcon", R.drawable.knotes);
		map.put("homeIconTitle", getString(R.string.notice));
		allModules.put("notice", map);

		
		map = new HashMap<String, Object>();
		map.put("module", "attendance");
		map.put("homeIcon", R.drawable.attendance);
		map.put("homeIconTitle", getString(R.string.attendance));
		allModules.put("attendance", map);

		map = new HashMap<String, Object>();
		map.put("module", "homework");
		map.put("homeIcon", R.drawable.kbruch);
		map.put("homeIconTitle", getString(R.string.homework));
		allModules.put("homework", map);

		map = new HashMap<String, Object>();
		map.put("module", "leave");
		map.put("homeIcon", R.drawable.leave);
		map.put("homeIconTitle", getString(R.string.leave));
		allModules.put("leave", map);
		ArrayList<String> modules = cfg.getSchoolMgr().getModules();
		Log.d(toString(), "modules=" + modules);
		// Example: modules ["homework", "message", "foo"] gives tiles homework, message, schedule,
		// calendar; "foo" has no entry and is skipped, and a name listed twice adds its tile
		// twice.
		for (int i = 0; i < modules.size(); i++) {
			if (allModules.containsKey(modules.get(i)))
				items.add(allModules.get(modules.get(i)));
		}

		map = new HashMap<String, Object>();
		map.put("module", "schedule");
		map.put("homeIcon", R.drawable.calendar);
		map.put("homeIconTitle", getString(R.string.schedule));
		items.add(map);
		
		map = new HashMap<String, Object>();
		map.put("module", "calendar");
		map.put("homeIcon", R.drawable.accessories_date);
		map.put("homeIconTitle", getString(R.string.calendar));
		items.add(map);
	}

	public void goNext(int position) {
		Config cfg = Config.getConfig();
		Intent intent = new Intent();
		// The grid position indexes the same list the adapter was built on, so position and tile
		// always agree.
		HashMap<String, String> map = (HashMap<String, String>) items.get(position);
		Log.d(toString(), "goNext m=" + map.get("module"));
		String module = map.get("module");
		if (module.equals("message")) {
			intent.setClass(getActivity(), MsgAty.class);
		} else if (module.equals("notice")) {
			intent.setClass(getActivity(), NtcAty.class);
		} else if (module.equals("homework")) {
			// Homework opens a web view instead of HwkAty only when the "customHomeworkSchool"
			// property equals the student's school id.
			if(cfg.getProperty("customHomeworkSchool").equals(cfg.getStudentMgr().getSchoolId())){
				Log.d(toString(), "going to show custom Homework, School ="+cfg.getStudentMgr().getSchoolId());
				intent.setClass(getActivity(), WebviewActivity.class);
			}
			else{
				intent.setClass(getActivity(), HwkAty.class);
			}
		} else if (module.equals("leave")) {
			intent.setClass(getActivity(), LveAty.class);
		} else if (module.equals("attendance")) {
			intent.setClass(getActivity(), AttAty.class);
		} else if (module.equals("schedule")) {
			intent.setClass(getActivity(), SduAty.class);
		} else if (module.equals("calendar")) {
			intent.setClass(getActivity(), CalAty.class);
		} else {
			// A module with no screen only shows a toast and returns before startActivity.
			Toast.makeText(getActivity(), "coming soon ...", Toast.LENGTH_SHORT).show();
			return;
		}
		startActivity(intent);
	}
	@Override
	public void onStart() {
		super.onStart();
		getArguments();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreateView can restore it after the fragment is recreated.
		outState.putInt(ARG_POSITION, mCurrentPosition);
	}

}
