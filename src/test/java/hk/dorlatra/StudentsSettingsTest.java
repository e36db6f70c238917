/*
 * Checks switching the default student, storing a school's update, settings and language, logout,
 * and the public calls of the school, student, attendance and calendar managers. Each test starts
 * from the home of profile 101 and reads its results back through Config.getConfig(). Some edit
 * the server data with data() and saveData() first, and start a new process, so the app picks up
 * the change.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import hk.dorlatra.classes.AttMgr;
import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.hkfewwcb.R;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// students, settings, and the managers' public calls
public class StudentsSettingsTest extends AppTestBase {

    @Test
    public void choosingAnotherStudentShowsTheHomeAndModulesOfItsSchool() throws Exception {
        MainActivity main = startHome("101");
        // The student action opens StudentActivity, whose fragment lists both students of the
        // profile.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_student));
        StudentActivity students = open(main, StudentActivity.class);
        StudentFragment list = (StudentFragment) students.getSupportFragmentManager().findFragmentById(R.id.student_container);
        assertEquals(Arrays.asList("Chan Ka Yan", "Chan Ka Lok"), texts(list.getListView(), R.id.studentName));

        // Clicking position 1 picks Chan Ka Lok, toasts the choice and finishes; the home it opens
        // shows that school's four modules, and so does the module popup in MsgAty.
        list.getListView().performItemClick(null, 1, 1);
        assertEquals(app.getString(R.string.defaultStudent) + ": Chan Ka Lok", ShadowToast.getTextOfLatestToast());
        assertTrue(students.isFinishing());
        MainActivity home = open(students, MainActivity.class);
        assertEquals(Arrays.asList("Messages", "Notices", "Schedule", "Calendar"), gridTitles(home));
        MsgAty msg = ModulesTest.tile(this, home, "Messages", MsgAty.class);
        assertEquals(Arrays.asList("Messages", "Notices", "Schedule", "Calendar"), ModulesTest.popupTitles(msg));
        assertFalse(Config.getConfig().getSchoolMgr().enabledModule("homework"));
    }

    @Test
    public void aSchoolsUpdateIsStoredWithoutChangingTheCurrentSchool() throws Exception {
        JSONObject data = data();
        // School index 0 is stored with updated 150 before the first start.
        data.getJSONArray("schools").getJSONObject(0).put("updated", 150);
        saveData(data);
        startHome("101");
        // School index 1 is changed only after the first start, so after the new process the
        // current school's grid is unchanged, while switching to student 202 shows that the new
        // modules, including leave, were stored.
        data.getJSONArray("schools").getJSONObject(1).put("updated", 120).put("modules", "message,notice,leave");
        saveData(data);
        newProcess();
        assertEquals(StartupTest.SCHOOL_1_GRID, gridTitles(startHome("101")));
        Config.getConfig().getStudentMgr().setDefaultStudentById("202");
        assertTrue(Config.getConfig().getSchoolMgr().enabledModule("leave"));
    }

    @Test
    public void settingsAreStoredAndTheLanguageAppliesToTheScreens() throws Exception {
        // The default locale is restored in finally, so a language chosen here does not leak into
        // later tests.
        Locale locale = Locale.getDefault();
        try {
            startHome("101");
            SettingAty settings = Robolectric.buildActivity(SettingAty.class).setup().get();
            PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
            CheckBoxPreference receive = (CheckBoxPreference) prefs.findPreference("notification_receive");
            assertTrue(receive.isChecked());
            receive.setChecked(false);
            ((CheckBoxPreference) prefs.findPreference("notification_sound")).setChecked(false);
            ((ListPreference) prefs.findPreference("language")).setValue("zh");
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notification_receive", true));
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notification_sound", true));

            MainActivity main = startApp();
            // With language zh, the next start shows the same seven tiles in Chinese.
            assertEquals(Arrays.asList("訊息", "通告", "考勤", "功課", "請假", "校曆表", "行事曆"), gridTitles(main));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void logoutMakesTheNextStartAGuests() throws Exception {
        startHome("101");
        Config.getConfig().getUserMgr().logout();
        assertTrue(Config.getConfig().getUserMgr().isGuest());
        MainActivity main = startApp();
        assertEquals(SignupCodeActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void managersPublicCalls() throws Exception {
        startHome("101");
        final File pic = new File(Config.getConfig().getSchoolMgr().getPicPath());
        // The picture path is appDir plus school/<id>/school-<id>.png; the file is filled in after
        // the start, so the test polls until it is not empty.
        assertEquals(new File(Config.appDir + "school/1/school-1.png"), pic);
        waitFor("school picture", () -> pic.length() > 0);
        assertTrue(Config.getConfig().getSchoolMgr().checkSubscription());
        assertTrue(Config.getConfig().getSchoolMgr().enabledModule("attendance"));

        AttMgr att = Config.getConfig().getAttMgr();
        // deleteOld(107) leaves two attendance rows, with payDate 2026-12-02 ahead of 2026-12-01.
        att.deleteOld(107);
        assertEquals(Arrays.asList("2026-12-02", "2026-12-01"), Arrays.asList(att.getMessages().get(0).get("payDate"), att.getMessages().get(1).get("payDate")));
        assertEquals(2, att.getMessages().size());

        ShadowLog.clear();
        // The log under the schoolapp tag must contain Chan Ka Lok but not Chan Ka Yan, plus the
        // dump start lines of the attendance and calendar managers.
        Config.getConfig().getStudentMgr().showAll(201, 10);
        att.dump();
        Config.getConfig().getCalMgr().dump();
        String log = ShadowLog.getLogsForTag("schoolapp").toString();
        assertTrue(log.contains("Chan Ka Lok"));
        assertFalse(log.contains("Chan Ka Yan"));
        assertTrue(log.contains("attendance_report dump start"));
        assertTrue(log.contains("schedule dump start"));

        // Clearing the modules column and resetting the managers makes the school manager fall
        // back to message, notice, homework and leave, which leaves attendance disabled.
        Config.getConfig().getUserMgr().getWritableDatabase().execSQL("update school set modules=null");
        Config.getConfig().resetAllManager(false);
        assertEquals(Arrays.asList("message", "notice", "homework", "leave"), Config.getConfig().getSchoolMgr().getModules());
        assertFalse(Config.getConfig().getSchoolMgr().enabledModule("attendance"));
    }
}
