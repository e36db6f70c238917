/*
 * Drives the push path end to end under Robolectric. A receive broadcast is sent, the service the
 * receiver starts is created, and its intent is handled on the test thread. The test then waits
 * for the message fetch and checks the posted notification. The tapped notification's saved intent
 * is fed to a fresh MainActivity to check the routing, the student switch and the toast. Other
 * tests build MainActivity straight from pushType extras to check which screen each type opens,
 * that a push with no type still fetches, that turned-off notifications post nothing, and that a
 * recreated home routes its push once.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.hkfewwcb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// a push reaches the receiver, the service fetches and notifies, a tap routes through MainActivity
public class PushTest extends AppTestBase {

    /**
     * Builds the broadcast the receiver reacts to; payload "306" is the id of the message the
     * first test stores, and later reads back from the detail screen's extras.
     */
    private static Intent push(String pushType) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("pushType", pushType)
                .putExtra("pushMsg", "A new message from school").putExtra("payload", "306");
    }

    // delivered as the system does: broadcast, then the service that the receiver starts
    private void deliver(Intent push) {
        app.sendBroadcast(push);
        // Draining the main looper lets the receiver run before the started service is read;
        // without it there would be no started service to take.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly, so the service's work starts on the test thread
        // instead of waiting for the system to run it.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messagePushNotifiesAndOpensTheMessageOfItsStudent() throws Exception {
        startHome("101");
        // The message is put into the server data before the push, so the fetch the service
        // triggers can find id 306 for student 202.
        addRecord("messages", new JSONObject().put("id", "306").put("studentId", "202").put("content", "Costume for the show").put("pushType", 1)
                .put("refId", 0).put("updated", 999).put("publishDate", "2026-12-15 12:00").put("groupName", "").put("m2sStatus", 0).put("sender", "Miss Ho"));
        newProcess();
        deliver(push("1"));
        // The fetch may finish after deliver returns, so the test polls until message 306 shows up
        // in the message manager.
        waitFor("message fetched", () -> Config.getConfig().getMsgMgr().getMessage("306").containsKey("id"));
        // 2002 is the id the service posts its notification under, and the content text is the
        // pushMsg extra.
        Notification notification = shadowOf(notifications()).getNotification(2002);
        assertEquals("A new message from school", shadowOf(notification).getContentText().toString());

        // getSavedIntent yields the intent wrapped in the notification's PendingIntent, that is,
        // what a tap would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor("message screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        // Opening the tapped intent cancels notification 2002, and because message 306 belongs to
        // student 202, the default student switches to it with a toast saying so.
        assertNull(shadowOf(notifications()).getNotification(2002));
        assertEquals("202", Config.getConfig().getStudentMgr().getStudentId());
        assertEquals(app.getString(R.string.newMessageChangeStudent), ShadowToast.getTextOfLatestToast());

        MsgAty msg = open(main, MsgAty.class);
        MsgDetailAty detail = open(msg, MsgDetailAty.class);
        assertEquals("306", detail.getIntent().getStringExtra("id"));
        // Once the detail screen has opened, the stored push bundle is null, so the same push is
        // not handled again.
        assertNull(Config.getConfig().getPushMsgBundle());
    }

    @Test
    public void pushWithoutATypeFetchesMessages() throws Exception {
        startHome("101");
        addRecord("messages", ModulesTest.message("306", "202", "Costume for the show", "2026-12-15 12:00"));
        // The intent carries message_type but no pushType; the service still has to fetch messages
        // for it.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages"));
        waitFor("message fetched", () -> Config.getConfig().getMsgMgr().getMessage("306").containsKey("id"));
    }

    @Test
    public void noNotificationWhenTurnedOff() throws Exception {
        startHome("101");
        // commit writes the flag at once, so the service already reads false when the push
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_receive", false).commit();
        deliver(push("2"));
        assertNull(shadowOf(notifications()).getNotification(2002));
    }

    @Test
    public void otherPushTypesOpenTheirScreens() throws Exception {
        startHome("101");
        // routes[i] pairs with types[i]: "2" opens NtcAty, "3" HwkAty, "4" LveAty and "6" AttAty,
        // each through a newly built MainActivity.
        Class<?>[][] routes = {{NtcAty.class}, {HwkAty.class}, {LveAty.class}, {AttAty.class}};
        String[] types = {"2", "3", "4", "6"};
        for (int i = 0; i < types.length; i++) {
            Intent intent = new Intent(app, MainActivity.class).putExtra("pushType", types[i]).putExtra("pushMsg", "news");
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            assertEquals(routes[i][0].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void recreatedHomeKeepsOneHomeAndRoutesItsPushOnce() throws Exception {
        startHome("101");
        Intent intent = new Intent(app, MainActivity.class).putExtra("pushType", "2").putExtra("pushMsg", "news");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(NtcAty.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.recreate();
        // After recreate there is still one fragment, and no second start of NtcAty is recorded,
        // so the pushType extra in the kept intent is not routed twice.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
