/*
 * Drives each module screen of the app end to end against the backend, starting from the home grid
 * of user 101. Tests open screens by tapping home tiles or menu entries and read what their lists
 * show. They then add or remove records in the backend's data file and trigger a refresh to see
 * the change arrive. The static helpers tile, popup and popupTitles cover tile taps and the module
 * overflow menu.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.SaWebChromeClient;
import hk.dorlatra.parent.hkfewwcb.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// home grid and menus, messages, notices, homework, custom homework page, leave, attendance, calendar, schedule
public class ModulesTest extends AppTestBase {

    // taps the home tile with that title and opens the screen it starts
    static <T extends Activity> T tile(AppTestBase test, MainActivity main, String title, Class<T> cls) {
        // The tile is found by its shown title, so the helper depends on the grid's texts rather
        // than on positions.
        int position = gridTitles(main).indexOf(title);
        ((GridView) main.findViewById(R.id.grid_home)).performItemClick(null, position, position);
        // open asserts that the started screen is the expected class before building it.
        return test.open(main, cls);
    }

    // the module menu's overflow popup, shown
    static ListView popup(ModuleAty aty) {
        // Selecting the overflow item makes the screen show a PopupWindow. It is taken as the
        // application's latest popup, and its content view is the list of module entries.
        aty.onOptionsItemSelected(new RoboMenuItem(R.id.menu_overflow));
        PopupWindow window = shadowOf(aty.getApplication()).getLatestPopupWindow();
        return (ListView) window.getContentView();
    }

    static List<String> popupTitles(ModuleAty aty) {
        ListView list = popup(aty);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each popup row is a MenuItem, and its title is the text the popup lists.
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    static JSONObject message(String id, String studentId, String content, String date) throws Exception {
        // Builds a message in the shape of the data file's records. The sender is "Teacher " plus
        // the id, and the refresh test finds it by that sender, which the list shows as the item
        // title.
        return new JSONObject().put("id", id).put("studentId", studentId).put("content", content).put("pushType", 1).put("refId", 0)
                .put("updated", 999).put("publishDate", date).put("groupName", "").put("m2sStatus", 0).put("sender", "Teacher " + id);
    }

    private static List<String> listTexts(Activity aty, int id) {
        return texts((ListView) aty.findViewById(R.id.list), id);
    }

    @Test
    public void homeTilesAndMenusOpenTheirScreens() throws Exception {
        // User 101 is signed up with a saved profile before MainActivity starts, so the home grid
        // appears instead of the sign-up screen.
        MainActivity main = startHome("101");
        List<Class<?>> screens = Arrays.<Class<?>>asList(MsgAty.class, NtcAty.class, AttAty.class, HwkAty.class, LveAty.class, SduAty.class, CalAty.class);
        GridView grid = (GridView) main.findViewById(R.id.grid_home);
        // Tile i must start screens[i], which checks the grid order against the expected screen
        // classes.
        for (int i = 0; i < screens.size(); i++) {
            grid.performItemClick(null, i, i);
            assertEquals(screens.get(i).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_student));
        assertEquals(StudentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingAty.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        NtcAty ntc = tile(this, main, "Notices", NtcAty.class);
        RoboMenu menu = new RoboMenu(ntc);
        // The options menu is built on a RoboMenu and prepared, which is where the current
        // student's name is set as the item's title.
        ntc.onCreateOptionsMenu(menu);
        ntc.onPrepareOptionsMenu(menu);
        // The current-student item shows the name of user 101's student.
        assertEquals("Chan Ka Yan", menu.findItem(R.id.current_student).getTitle().toString());
        ntc.onOptionsItemSelected(menu.findItem(R.id.current_student));
        assertEquals(StudentActivity.class.getName(), shadowOf(ntc).getNextStartedActivity().getComponent().getClassName());

        // The overflow popup lists the modules in the same order as the home grid.
        assertEquals(Arrays.asList("Messages", "Notices", "Attendance", "Homework", "Leave", "Schedule", "Calendar"), popupTitles(ntc));
        for (int i = 0; i < screens.size(); i++) {
            // A fresh popup is opened for each entry, since clicking an entry acts on that popup.
            ListView list = popup(ntc);
            // The row view is built and passed in, so the click reaches the popup list's item
            // listener with position i.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            Intent next = shadowOf(ntc).getNextStartedActivity();
            if (screens.get(i) == NtcAty.class) {
                // The entry for the screen already open starts nothing, so no intent is recorded
                // for Notices.
                assertEquals(null, next);
            } else {
                assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
            }
        }
    }

    @Test
    public void messagesListOpenDetailAndRefresh() throws Exception {
        MainActivity main = startHome("101");
        MsgAty msg = tile(this, main, "Messages", MsgAty.class);
        final MsgFragment fragment = (MsgFragment) msg.getSupportFragmentManager().findFragmentById(R.id.msg_container);
        // The titles are the senders, newest first.
        assertEquals(Arrays.asList("Office", "Ms Lee"), texts(fragment.getListView(), R.id.ItemTitle));

        // Clicking the first row opens its detail, which shows the message content.
        fragment.getListView().performItemClick(null, 0, 0);
        MsgDetailAty detail = open(msg, MsgDetailAty.class);
        assertEquals("Parents' day starts at 2 pm.", ((TextView) detail.findViewById(R.id.content)).getText().toString());

        // A new message for student 201 is written into the backend's data file; onRefresh must
        // fetch it, and the assertion expects it to sort first.
        addRecord("messages", message("305", "201", "Bring a coat.", "2026-12-15 08:00"));
        fragment.onRefresh();
        // The refresh answers later on the main looper, so the list is polled until the new sender
        // appears.
        waitFor("new message", () -> texts(fragment.getListView(), R.id.ItemTitle).contains("Teacher 305"));
        assertEquals("Teacher 305", texts(fragment.getListView(), R.id.ItemTitle).get(0));
    }

    @Test
    public void noticesListAndRefresh() throws Exception {
        MainActivity main = startHome("101");
        final NtcAty ntc = tile(this, main, "Notices", NtcAty.class);
        assertEquals(Arrays.asList("Sports day", "Christmas holiday"), listTexts(ntc, R.id.ItemTitle));

        addRecord("notices", new JSONObject().put("id", "404").put("studentId", "201").put("title", "Flu jab").put("content", "Forms due Friday")
                .put("publishDate", "2026-12-14").put("groupName", "").put("sender", "Nurse").put("updated", 999));
        // After the refresh the new notice leads the list, ahead of the two existing notices, by
        // publish date.
        ntc.onRefresh();
        waitFor("new notice", () -> listTexts(ntc, R.id.ItemTitle).contains("Flu jab"));
        assertEquals(Arrays.asList("Flu jab", "Sports day", "Christmas holiday"), listTexts(ntc, R.id.ItemTitle));
    }

    @Test
    public void leaveListAndRefresh() throws Exception {
        MainActivity main = startHome("101");
        final LveAty lve = tile(this, main, "Leave", LveAty.class);
        // The test waits for the list, since the leave records may arrive after the screen opens.
        waitFor("leave records", () -> listTexts(lve, R.id.ItemTitle).equals(Arrays.asList("Flu")));
        // The content view shows leaveType, status and remark joined by " · ", as LveMgr.getLeaves
        // builds them.
        assertEquals("1 · Approved · Doctor's note given", listTexts(lve, R.id.content).get(0));

        addRecord("leave", new JSONObject().put("id", "702").put("studentId", "201").put("content", "Family trip").put("startDate", "2026-12-21")
                .put("ampmStartDate", "AM").put("endDate", "2026-12-22").put("ampmEndDate", "PM").put("remark", "").put("created", "2026-12-15")
                .put("leaveType", 2).put("status", "Pending").put("updated", 999));
        // The refresh menu item fetches the new record, and the list then shows it before the
        // older one, by its later start date.
        lve.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitFor("new leave", () -> listTexts(lve, R.id.ItemTitle).size() == 2);
        assertEquals(Arrays.asList("Family trip", "Flu"), listTexts(lve, R.id.ItemTitle));
    }

    // the titles of each homework tab's list
    private static TreeMap<String, List<String>> tabLists(HwkAty hwk) {
        ActionBar bar = hwk.getSupportActionBar();
        // A new ViewPagerAdapter builds each tab's page outside the real pager, so every tab's
        // list can be read whether or not it is shown.
        HwkAty.ViewPagerAdapter adapter = hwk.new ViewPagerAdapter(hwk, bar.getTabCount());
        // The TreeMap sorts by tab title, so the expected key list is alphabetical, not in tab
        // order.
        TreeMap<String, List<String>> lists = new TreeMap<String, List<String>>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            View page = (View) adapter.instantiateItem(new ViewPager(hwk), i);
            lists.put(bar.getTabAt(i).getText().toString(), texts((ListView) page.findViewById(R.id.list), R.id.ItemTitle));
        }
        return lists;
    }

    @Test
    public void homeworkTabsRefreshDetailAndAttachment() throws Exception {
        MainActivity main = startHome("101");
        final HwkAty hwk = tile(this, main, "Homework", HwkAty.class);
        List<String> nearest = new ArrayList<String>();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The Nearest tab shows only hand-in dates from today on, so the expected list is worked
        // out from the clock. Once both dates have passed, the tab shows No record.
        for (String[] h : new String[][]{{"2026-12-20", "Learn the carol"}, {"2027-01-04", "Fractions worksheet"}}) {
            if (h[0].compareTo(today) >= 0) {
                nearest.add(h[1]);
            }
        }
        TreeMap<String, List<String>> lists = tabLists(hwk);
        assertEquals(Arrays.asList("Choir", "ENG", "Latest", "MATH", "MUS", "Nearest"), new ArrayList<String>(lists.keySet()));
        assertEquals(Arrays.asList("Fractions worksheet", "Learn the carol", "Reading log, chapter 3"), lists.get("Latest"));
        assertEquals(nearest.isEmpty() ? Arrays.asList("No record") : nearest, lists.get("Nearest"));
        assertEquals(Arrays.asList("Reading log, chapter 3"), lists.get("ENG"));
        assertEquals(Arrays.asList("Learn the carol"), lists.get("Choir"));

        JSONObject h = find(data().getJSONArray("homework"), "id", "502");
        // Adds a copy of homework 502 with a new id, title and publish date; the refresh must
        // report exactly one new homework in a toast.
        addRecord("homework", new JSONObject(h.toString()).put("id", "504").put("title", "Times tables").put("publishDate", "2026-12-15").put("updated", 999));
        hwk.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitFor("new homework toast", () -> ("1 " + hwk.getString(R.string.newHomeworks)).equals(ShadowToast.getTextOfLatestToast()));
        // The MATH tab then shows the copy first, by its later publish date.
        assertEquals(Arrays.asList("Times tables", "Fractions worksheet"), tabLists(hwk).get("MATH"));

        // Any tab count builds the Latest page at position 0, so a count of 1 is enough here.
        ListView latest = (ListView) ((View) hwk.new ViewPagerAdapter(hwk, 1).instantiateItem(new ViewPager(hwk), 0)).findViewById(R.id.list);
        // After the refresh Latest holds four rows, newest first, so position 3 is the oldest one,
        // Reading log, chapter 3.
        latest.performItemClick(null, 3, latest.getAdapter().getItemId(3));
        final HwkDetailAty detail = open(hwk, HwkDetailAty.class);
        assertEquals("Reading log, chapter 3", ((TextView) detail.findViewById(R.id.hwkTitle)).getText().toString());
        assertEquals("English", ((TextView) detail.findViewById(R.id.subjectName)).getText().toString());
        assertEquals("2026-12-14", ((TextView) detail.findViewById(R.id.handinDate)).getText().toString());

        // The detail screen saves the attachment under the app directory, in a folder per student;
        // the test waits for a non-empty file.
        final File attachment = new File(Config.appDir + "homework/201/reading-list.txt");
        waitFor("attachment download", () -> attachment.length() > 0);
        detail.findViewById(R.id.attachment).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        // Tapping the attachment opens the downloaded file through ACTION_VIEW on its file Uri.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(Config.appDir + "homework/201/reading-list.txt")), view.getData());

        // The file is overwritten and the detail is opened again. After a one-second pause the
        // content must still read "kept", showing that an existing attachment is not downloaded
        // again.
        Files.write(attachment.toPath(), "kept".getBytes());
        Robolectric.buildActivity(HwkDetailAty.class, detail.getIntent()).setup();
        Thread.sleep(1000);
        assertEquals("kept", new String(Files.readAllBytes(attachment.toPath())));
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // matches a started intent. The tap that follows must not let that exception escape.
        shadowOf(app).checkActivities(true);
        detail.findViewById(R.id.attachment).performClick();
    }

    @Test
    public void customHomeworkSchoolOpensItsPageWhoseAlertsShowInADialog() throws Exception {
        MainActivity main = startHome("101");
        // With customHomeworkSchool set to "1", the Homework tile opens a WebView page instead of
        // HwkAty.
        Config.getConfig().getProperties().setProperty("customHomeworkSchool", "1");
        WebviewActivity web = tile(this, main, "Homework", WebviewActivity.class);
        WebView webView = (WebView) web.findViewById(R.id.webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The chrome client is taken from the WebView's shadow and its alert is called directly,
        // since no page script runs here.
        SaWebChromeClient chrome = (SaWebChromeClient) shadowOf(webView).getWebChromeClient();
        final boolean[] confirmed = {false};
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
                confirmed[0] = true;
            }
        });
        // true means the client took the alert; the dialog it shows is titled with the info
        // string.
        assertTrue(chrome.onJsAlert(webView, "", "Homework saved", result));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(web.getString(R.string.info), shadowOf(dialog).getTitle().toString());
        assertEquals("Homework saved", shadowOf(dialog).getMessage().toString());
        // Pressing OK confirms the JsResult, which calls the receiver and sets the flag.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("alert confirmed", () -> confirmed[0]);
    }

    @Test
    public void attendanceByMonthWithCountsPhotosAndRefresh() throws Exception {
        MainActivity main = startHome("101");
        final AttAty att = tile(this, main, "Attendance", AttAty.class);
        final Spinner months = (Spinner) att.findViewById(R.id.att_month);
        // The month spinner starts on the newest month that has records, out of two months.
        assertEquals("2026-12", months.getSelectedItem());
        assertEquals(2, months.getCount());
        assertEquals(Arrays.asList("2026-12-02", "2026-12-01"), listTexts(att, R.id.ItemDate));
        // The counts line is the att_counts string filled with seven values taken from the
        // selected month's records.
        assertEquals(att.getString(R.string.att_counts, "2", "1", "0", "0", "1", "1", "0"),
                ((TextView) att.findViewById(R.id.att_counts)).getText().toString());
        // The first row has no in time and no late mark; the second shows its in time and (Late).
        assertEquals(Arrays.asList("", "08:12"), listTexts(att, R.id.inTitle));
        assertEquals(Arrays.asList("", "(Late)"), listTexts(att, R.id.inLate));
        final File inPic = new File(Config.appDir + "attendance/201/att-in-802.png");
        waitFor("in photo", () -> inPic.length() > 0);
        ListView list = (ListView) att.findViewById(R.id.list);
        // Once the in photo is downloaded, the second row shows it as its image.
        assertNotNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.inPic)).getDrawable());

        // Choosing the second month reloads the list with that month's single record.
        months.setSelection(1);
        waitFor("November", () -> listTexts(att, R.id.ItemDate).equals(Arrays.asList("2026-11-27")));

        JSONObject record = new JSONObject(find(data().getJSONArray("attendance"), "id", "801").toString());
        // Record 805 is a copy of 801 without a remark. Record 804 is a copy dated in the shown
        // month with an empty out time. After the refresh the list grows from one row to two, and
        // the selected month stays the same.
        JSONObject unreadable = new JSONObject(record.toString()).put("id", "805").put("updated", 999);
        unreadable.remove("remark");
        addRecord("attendance", unreadable);
        addRecord("attendance", record.put("id", "804").put("payDate", "2026-11-30").put("outTime", "").put("updated", 999));
        att.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitFor("new record", () -> listTexts(att, R.id.ItemDate).size() == 2);
        assertEquals("2026-11", months.getSelectedItem());
    }

    @Test
    public void calendarShowsTheChosenDaysEventsAndDropsRemovedOnes() throws Exception {
        MainActivity main = startHome("101");
        final CalAty cal = tile(this, main, "Calendar", CalAty.class);
        ((DatePicker) cal.findViewById(R.id.cal_date)).updateDate(2026, 11, 18);
        waitFor("events", () -> listTexts(cal, R.id.ItemTitle).size() == 2);
        assertEquals(Arrays.asList("Activity: Carol singing", "Parents' day"), listTexts(cal, R.id.ItemTitle));
        ListView list = (ListView) cal.findViewById(R.id.list);
        // Pins the drawable's resource id, then checks that the row's icon holds that id as a
        // decimal string.
        assertEquals(2130837654, R.drawable.cal_event);
        assertEquals("2130837654", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("icon"));

        JSONObject data = data();
        JSONArray events = data.getJSONArray("events");
        // Event 903 is removed from the data file, and the refresh must then drop it from the
        // local list too.
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("id").equals("903")) {
                events.remove(i);
            }
        }
        saveData(data);
        cal.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // One event is left after the refresh, so a removed event is dropped rather than kept from
        // the earlier sync.
        waitFor("event dropped", () -> listTexts(cal, R.id.ItemTitle).size() == 1);
        assertEquals(Arrays.asList("Activity: Carol singing"), listTexts(cal, R.id.ItemTitle));
    }

    @Test
    public void scheduleShowsTheSchoolsCalendarFile() throws Exception {
        MainActivity main = startHome("101");
        // The school calendar image is downloaded after the home screen shows, so the test waits
        // for it before tapping Schedule.
        final File calendar = new File(Config.appDir + "school/1/calendar-1.png");
        waitFor("calendar download", () -> calendar.length() > 0);
        SduAty sdu = tile(this, main, "Schedule", SduAty.class);
        ListView list = (ListView) sdu.findViewById(R.id.list);
        // The row's ItemImage holds the file's path; both sides go through File so the two paths
        // compare in the same form.
        assertEquals(calendar.getPath(), new File((String) ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("ItemImage")).getPath());
        assertNotNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.ItemImage)).getDrawable());
    }
}
