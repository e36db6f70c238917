/*
 * Covers what MainActivity does on launch for guests and registered users. A guest is sent to
 * SignupCodeActivity for a result; a good code stores the profile, and once RESULT_OK comes back
 * the home grid lists SCHOOL_1_GRID. Offline starts, the device-limit replace screen, the
 * new-version dialog at two levels, an unusable loginTrack answer and user status 0 are each
 * staged before the start, mostly by editing the server data through data() and saveData(). The
 * signup, offline, dialog and versionDialog helpers hold steps that several tests share.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.hkfewwcb.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// start, sign-up, offline, device limit, new version, user status 0
public class StartupTest extends AppTestBase {
    /**
     * Titles, in order, of the home grid for the school of profile 101's default student;
     * StudentsSettingsTest compares against the same list.
     */
    static final List<String> SCHOOL_1_GRID = Arrays.asList("Messages", "Notices", "Attendance", "Homework", "Leave", "Schedule", "Calendar");

    /**
     * Builds the sign-up screen from the intent MainActivity started, types the code and submits;
     * checking the outcome is left to the caller, since the answer can come after the click
     * returns.
     */
    private SignupCodeActivity signup(Intent next, String code) {
        SignupCodeActivity signup = Robolectric.buildActivity(SignupCodeActivity.class, next).setup().get();
        ((EditText) signup.findViewById(R.id.signup_code)).setText(code);
        signup.findViewById(R.id.signup_submit).performClick();
        return signup;
    }

    private void offline() {
        // A null active network is how the connectivity shadow reports that the device is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void newUserSignsUpAndGetsTheHomeOfTheStudentsSchool() throws Exception {
        final MainActivity main = startApp();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        final SignupCodeActivity signup = signup(next, "PARENT-101");
        // The server's answer arrives after performClick returns, so the test polls until the
        // screen finishes.
        waitFor("sign-up done", signup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertEquals("101", new JSONObject(PreferenceManager.getDefaultSharedPreferences(app).getString("profile", "")).getString("id"));

        // Handing RESULT_OK back to MainActivity is the step that makes it load the home; until
        // then the grid stays empty.
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, new Intent());
        waitFor("home grid", () -> gridTitles(main).size() > 0);
        assertEquals(SCHOOL_1_GRID, gridTitles(main));
        // After sign-up, student 201 is the default, and two students and two messages are loaded.
        assertEquals("201", Config.getConfig().getStudentMgr().getStudentId());
        assertEquals(2, Config.getConfig().getStudentMgr().getStudents().size());
        assertEquals(2, Config.getConfig().getMsgMgr().getMessages().size());
    }

    @Test
    public void emptyOrUnknownCodeGetsAMessageAndStays() throws Exception {
        MainActivity main = startApp();
        // A code made of a single space counts as empty and is refused with signup_empty straight
        // away, with no waiting.
        SignupCodeActivity signup = signup(shadowOf(main).getNextStartedActivityForResult().intent, " ");
        assertEquals(app.getString(R.string.signup_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) signup.findViewById(R.id.signup_code)).setText("NO-SUCH-CODE");
        signup.findViewById(R.id.signup_submit).performClick();
        // The unknown code is refused with the server's message; the screen stays open and the
        // user is still a guest.
        waitFor("refusal", () -> "Unknown sign-up code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signup.isFinishing());
        assertTrue(Config.getConfig().getUserMgr().isGuest());
    }

    @Test
    public void backOnSignUpQuits() {
        MainActivity main = startApp();
        // Cancelling the sign-up result finishes MainActivity.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void guestWithoutNetworkGetsAToastOnly() {
        offline();
        MainActivity main = startApp();
        assertEquals(app.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
        // Offline, a guest gets only the noNetwork toast, and no screen is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void registeredUserOfflineGetsTheStoredHome() throws Exception {
        startHome("101");
        newProcess();
        offline();
        MainActivity main = startApp();
        // Idling lets the stored home load, so the registered user sees the school grid despite
        // the noNetwork toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
        assertEquals(SCHOOL_1_GRID, gridTitles(main));
    }

    @Test
    public void deviceLimitLetsTheUserReplaceADevice() throws Exception {
        // For user 102 the start leads to SignupReplaceActivity for a result, listing the devices
        // already registered.
        registered("102");
        final MainActivity main = startApp();
        waitFor("replace screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SignupReplaceActivity.class.getName(), started.getComponent().getClassName());

        final SignupReplaceActivity replace = Robolectric.buildActivity(SignupReplaceActivity.class, started).setup().get();
        ListView devices = (ListView) replace.findViewById(R.id.list);
        assertEquals(Arrays.asList("Android QQ"), texts(devices, R.id.ItemTitle));
        // Clicking position 0 replaces that device; the token then saved in preferences must equal
        // the token of the first device of user index 1 in the server data.
        devices.performItemClick(null, 0, 0);
        waitFor("replaced", replace::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(replace).getResultCode());
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("deviceToken", "");
        assertEquals(token, data().getJSONArray("users").getJSONObject(1).getJSONArray("devices").getJSONObject(0).getString("token"));

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent());
        // Returning RESULT_OK from the replace screen shows replaceSuccess and lets startup go on
        // to the home.
        assertEquals(app.getString(R.string.replaceSuccess), ShadowToast.getTextOfLatestToast());
        waitFor("home grid", () -> gridTitles(main).size() > 0);
        assertEquals(SCHOOL_1_GRID, gridTitles(main));
    }

    // the dialog shown last, but for the progress dialog
    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A null dialog and a dismissed dialog both give null, so waitFor keeps polling until a
        // visible alert appears.
        return dialog instanceof ProgressDialog || dialog == null || !dialog.isShowing() ? null : dialog;
    }

    private MainActivity versionDialog(int level) throws Exception {
        JSONObject data = data();
        // The level decides whether the update can be put off: level 1 keeps the negative button,
        // level 2 hides it, as the two callers check.
        data.put("currentVersion", new JSONObject().put("versionCode", 2).put("level", level).put("description", "Version 2 is out"));
        saveData(data);
        registered("101");
        MainActivity main = startApp();
        waitFor("version dialog", () -> dialog() != null);
        assertEquals("Version 2 is out", shadowOf(dialog()).getMessage().toString());
        // The positive button opens the store page; after idling, the started intent's data is the
        // market URI of the package.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=example.schoolapp", shadowOf(main).getNextStartedActivity().getData().toString());
        return main;
    }

    @Test
    public void newVersionOfLevelOneCanBePutOff() throws Exception {
        final MainActivity main = versionDialog(1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("home grid", () -> gridTitles(main).size() > 0);
        assertEquals(SCHOOL_1_GRID, gridTitles(main));
    }

    @Test
    public void newVersionOfOtherLevelsMustBeInstalled() throws Exception {
        versionDialog(2);
        assertEquals(View.GONE, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // With no way to dismiss the dialog, startup stops before any student is loaded.
        assertEquals(0, Config.getConfig().getStudentMgr().getStudents().size());
    }

    @Test
    public void loginTrackAnswersThatStartupCannotUseStillLeadHome() throws Exception {
        JSONObject data = data();
        // A currentVersion with only a level is stored before the first start.
        data.put("currentVersion", new JSONObject().put("level", 1));
        saveData(data);
        startHome("101");

        newProcess();
        final AppHttpClient server = AppHttpClient.getThreadSafeClient();
        // Swaps the static httpClient for one that answers only device/loginTrack with code 3 and
        // an empty currentVersion, and passes every other action on to the real client; the home
        // must still show.
        setStatic(AppHttpClient.class, "httpClient", new AppHttpClient() {
            public String doPost(String action, List<NameValuePair> nvps) {
                return action.equals("device/loginTrack") ? "{\"currentVersion\": {}, \"code\": 3, \"msg\": \"Device blocked\"}" : server.doPost(action, nvps);
            }
        });
        assertEquals(SCHOOL_1_GRID, gridTitles(startHome("101")));
    }

    @Test
    public void userStatusZeroShowsTheServersMessageAndStopsRefresh() throws Exception {
        startHome("101");
        JSONObject data = data();
        // User index 0 gets status 0 after the first start, so the next process sees it at login.
        data.getJSONArray("users").getJSONObject(0).put("status", 0);
        saveData(data);
        newProcess();
        startApp();
        waitFor("status dialog", () -> dialog() != null);
        // The dialog shows the userMsg the server data holds for that user, and the user manager
        // keeps status 0.
        assertEquals(data.getJSONArray("users").getJSONObject(0).getString("userMsg"), shadowOf(dialog()).getMessage().toString());
        assertEquals(0, Config.getConfig().getUserMgr().getStatus());

        // A notice added after status 0 must stay out of the list when NtcAty refreshes.
        addRecord("notices", new JSONObject().put("id", "499").put("studentId", "201").put("title", "Late notice").put("content", "")
                .put("publishDate", "2026-12-15").put("groupName", "").put("sender", "Office").put("updated", 999));
        NtcAty ntc = Robolectric.buildActivity(NtcAty.class).setup().get();
        ntc.onRefresh();
        // idleFor, a real sleep and a second idle give a background refresh time to finish and
        // post back before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts((ListView) ntc.findViewById(R.id.list), R.id.ItemTitle).contains("Late notice"));
    }
}
