/*
 * Base screen for the module activities. It sets up the swipe-to-refresh container, the action bar
 * menu that shows the current student's name, and an overflow popup that switches between modules.
 * Subclasses set currentAty, so the popup won't reopen the screen already shown, and override
 * populate and showList; both onRefresh and the refresh item call populate. fetchThenShow and
 * setList let a list screen load on a worker thread, redraw on the UI thread and show a
 * placeholder row when there is no data. Returning from the student picker brings MainActivity
 * back to the top.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.classes.Util;
import hk.dorlatra.parent.hkfewwcb.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ModuleAty extends SchoolAppAty implements SwipeRefreshLayout.OnRefreshListener {
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Subclasses overwrite this in onCreate with their own class name, and popupListener compares
     * it with each module's name.
     */
    protected String currentAty = "ModuleAty";

    final int actionbarItemRefresh = 30;

    /**
     * 由舊版傳來的內容類別，啟動對應的新版 activity
     */
    private PopupMenu.OnMenuItemClickListener popupListener = new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            boolean startAty = false;
            Intent intent = new Intent();

            // Handle item selection

            switch (item.getItemId()) {
                // Each case opens its module only when it is not the current screen, so choosing
                // the current module does nothing.
                case R.id.menu_msg:

                    if (!currentAty.equals("MsgAty")) {
                        intent.setClass(ModuleAty.this, MsgAty.class);
                        startAty = true;
                    }
                    break;

                case R.id.menu_ntc:

                    if (!currentAty.equals("NtcAty")) {
                        intent.setClass(ModuleAty.this, NtcAty.class);
                        startAty = true;
                    }
                    break;

                case R.id.menu_att:

                    if (!currentAty.equals("AttAty")) {
                        intent.setClass(ModuleAty.this, AttAty.class);
                        startAty = true;
                    }
                    break;

                case R.id.menu_hwk:

                    if (!currentAty.equals("HwkAty")) {
                        // Homework opens WebviewActivity when the customHomeworkSchool property
                        // equals the current student's school id, and HwkAty otherwise.
                        if(cfg.getProperty("customHomeworkSchool").equals(cfg.getStudentMgr().getSchoolId())) {
                            Log.d(this.toString(), "going to show custom Homework, School =" + cfg.getStudentMgr().getSchoolId());
                            // 加載web view 自定義功能
                            intent.setClass(ModuleAty.this, WebviewActivity.class);
                        } else {
                            intent.setClass(ModuleAty.this, HwkAty.class);
                        }
                        startAty = true;
                    }
                    break;


                case R.id.menu_lve:

                    if (!currentAty.equals("LveAty")) {
                        intent.setClass(ModuleAty.this, LveAty.class);
                        startAty = true;
                    }
                    break;

                case R.id.menu_sdu:

                    if (!currentAty.equals("SduAty")) {
                        intent.setClass(ModuleAty.this, SduAty.class);
                        startAty = true;
                    }
                    break;

                case R.id.menu_cal:

                    if (!currentAty.equals("CalAty")) {
                        intent.setClass(ModuleAty.this, CalAty.class);
                        startAty = true;
                    }
                    break;

                default:
                    Log.d("schoolapp", "onMenuItemClick nothing to do, item ID=" + item.getItemId());
            }

            // Items whose id equals Util.strToInt of a module name are matched here as well. The
            // homework branch here always opens HwkAty, without the custom school check.
            if (item.getItemId() == Util.strToInt("message")) {
                if (!currentAty.equals("MsgAty")) {
                    intent.setClass(ModuleAty.this, MsgAty.class);
                    startAty = true;
                }
            } else if (item.getItemId() == Util.strToInt("notice")) {
                if (!currentAty.equals("NtcAty")) {
                    intent.setClass(ModuleAty.this, NtcAty.class);
                    startAty = true;
                }
            } else if (item.getItemId() == Util.strToInt("attendance")) {
                if (!currentAty.equals("AttAty")) {
                    intent.setClass(ModuleAty.this, AttAty.class);
                    startAty = true;
                }
            } else if (item.getItemId() == Util.strToInt("homework")) {
                if (!currentAty.equals("HwkAty")) {
                    intent.setClass(ModuleAty.this, HwkAty.class);
                    startAty = true;
                }
            } else if (item.getItemId() == Util.strToInt("leave")) {
                if (!currentAty.equals("LveAty")) {
                    intent.setClass(ModuleAty.this, LveAty.class);
                    startAty = true;
                }
            }

            // Nothing starts when the chosen module is already shown or no id matched, yet the
            // click is still reported as handled.
            if (startAty) {
                startActivity(intent);
            }
            return true;
        }

    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pager_activity must contain swipe_container, or the calls below throw a
        // NullPointerException.
        setContentView(R.layout.pager_activity);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeLayout.setProgressBackgroundColor(android.R.color.holo_red_dark);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

    }

    @Override
    public void onRefresh() {
        // Status 0 is what InitRunnable stores for a userStatus of 0; while it holds, swiping does
        // not reload anything, and the spinner stops.
        if (cfg.getUserMgr().getStatus() != 0) {
            // reload the module content after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // populate runs 500 ms later on the UI thread. The base populate only logs and
                    // never stops the spinner, so a subclass must call setRefreshing(false), as
                    // fetchThenShow does.
                    populate();
                }
            }, 500);
        } else {
            swipeLayout.setRefreshing(false);
        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request 2 is the student picker opened from the current_student item. For any result
            // code, MainActivity is brought to the top with CLEAR_TOP, which closes the screens
            // above it.
            case 2:
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.modules, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent = new Intent();

        switch (item.getItemId()) {

            case R.id.menu_overflow:

                // The popup is anchored to the overflow item's view in the action bar.
                View menuItemView = findViewById(R.id.menu_overflow);
                PopupMenu popupMenu = new PopupMenu(this, menuItemView);
                popupMenu.setOnMenuItemClickListener(popupListener);

                popupMenu.inflate(R.menu.menu_overflow);

                // Modules the school has disabled are removed before the popup shows; the sdu and
                // cal items are always kept.
                if (!cfg.getSchoolMgr().enabledModule("message")) {
                    popupMenu.getMenu().removeItem(R.id.menu_msg);
                }
                if (!cfg.getSchoolMgr().enabledModule("notice")) {
                    popupMenu.getMenu().removeItem(R.id.menu_ntc);
                }
                if (!cfg.getSchoolMgr().enabledModule("attendance")) {
                    popupMenu.getMenu().removeItem(R.id.menu_att);
                }
                if (!cfg.getSchoolMgr().enabledModule("homework")) {
                    popupMenu.getMenu().removeItem(R.id.menu_hwk);
                }
                if (!cfg.getSchoolMgr().enabledModule("leave")) {
                    popupMenu.getMenu().removeItem(R.id.menu_lve);
                }

                popupMenu.show();

                break;

            case R.id.current_student:

                intent.setClass(this, StudentActivity.class);
                startActivityForResult(intent, 2);
                break;

            case android.R.id.home:
                // app icon in action bar clicked; go home
                NavUtils.navigateUpFromSameTask(this);
                break;

            case R.id.refresh:
                populate();
                break;

            // Any unhandled item finishes this screen.
            default:
                Log.d("schoolapp", "onOptionsItemSelected nothing to do");
                finish();
        }

        return true;

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // R.menu.modules must contain current_student, otherwise findItem returns null. The title
        // shows the current default student's name.
        MenuItem item = menu.findItem(R.id.current_student);
        item.setTitle(cfg.getStudentMgr().getStudentName());

        return super.onPrepareOptionsMenu(menu);
    }

    protected void populate() {
        // The base version only logs; subclasses load their data here.
        Log.d("schoolapp", "ModuleAty populate");
    }

    // a screen with a layout of its own, whose swipe_container refreshes it
    protected void setModuleContentView(int layoutResID) {
        setContentView(layoutResID);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // This rebinding is needed because swipeLayout still points at the swipe_container from
        // pager_activity, which the new layout has replaced.
        swipeLayout.setOnRefreshListener(this);
    }

    /**
     * Hook for list screens: shows their content again.
     */
    protected void showList() {
    }

    // runs fetch on a worker thread, then stops the spinner and calls showList() on the UI thread
    protected void fetchThenShow(final Runnable fetch) {
        new Thread(new Runnable() {
            public void run() {
                // fetch runs off the UI thread, so it must not touch views. If it throws, the
                // exception leaves the thread and the UI step never runs.
                fetch.run();
                runOnUiThread(new Runnable() {
                    public void run() {
                        swipeLayout.setRefreshing(false);
                        showList();
                    }
                });
            }
        }).start();
    }

    // shows the rows in the screen's list, or the placeholder row when there are none
    protected void setList(ArrayList<HashMap<String, String>> rows, int layoutList, String[] from, int[] to) {
        // Empty rows are replaced by getDummyList with the list_dummy layout, still using the
        // caller's from and to. The current layout must contain a ListView with id list.
        if (rows.size() == 0) {
            rows = getDummyList();
            layoutList = R.layout.list_dummy;
        }
        ((ListView) findViewById(R.id.list)).setAdapter(new SchoolAppAdapter(this, rows, layoutList, from, to));
    }


}
