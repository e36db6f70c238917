/*
 * Handles each incoming push intent on the IntentService worker thread. It stores the extras in
 * the shared Config and starts a background thread that asks the manager matching pushType for new
 * items. For ordinary messages it also posts a notification whose tap target depends on pushType
 * and on whether a process with a fixed name is running. Posting, sound and vibration are read
 * from the default shared preferences. The receiver's wake lock is released once the extras have
 * been handled.
 */
package hk.dorlatra;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.hkfewwcb.R;

import java.util.List;

public class GcmIntentService extends IntentService {
	public static final int					NOTIFICATION_ID	= 1;
	private NotificationManager				mNotificationManager;
	/**
	 * Fetched once per service instance; MsgRunnable reads the same object from its own thread.
	 */
	private Config							cfg				= Config.getConfig();
	NotificationCompat.Builder				builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		Config.prBundle(extras);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			String pushType = extras.getString("pushType");
			// Keeps the whole bundle in Config so the opened screen can read it; HwkAty clears it
			// again in its onCreate.
			cfg.setPushMsgBundle(extras);
			// The fetch runs on a separate thread, so onHandleIntent does not wait for it, and it
			// starts for every message type, send-error and deleted included.
			MsgRunnable r = new MsgRunnable();
			r.setPushType(pushType);
			new Thread(r).start();

			// Filter messages based on message type.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.d(toString(), "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.d(toString(), "Deleted messages on server: " + extras.toString());

				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

				// Post notification of received message.
				sendNotification(extras);

			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	@SuppressLint("NewApi")
	private void sendNotification(Bundle extras) {
		// "notification_receive" defaults to true, so a device that has never saved the setting
		// still gets notifications.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getBoolean("notification_receive", true)) {
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent i;
			boolean isRunning = false;
			ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
			// A match on the exact process name sends the tap to a module screen; with no match
			// the tap opens MainActivity.
			for (int j = 0; j < procInfos.size(); j++) {
				if (procInfos.get(j).processName.equals("dreamak.schoolapp")) {
					Log.d(toString(), "isRunning is true");
					isRunning = true;
					break;
				}
			}
			if (isRunning) {
				// Example: pushType "3" opens HwkAty, "6" opens AttAty, and "5" or a missing value
				// falls through to MsgAty.
				if ("2".equals(extras.getString("pushType"))) {
					i = new Intent(this, NtcAty.class);
				} else if ("3".equals(extras.getString("pushType"))) {
					i = new Intent(this, HwkAty.class);
				} else if ("4".equals(extras.getString("pushType"))) {
					i = new Intent(this, LveAty.class);
				} else if ("6".equals(extras.getString("pushType"))) {
					i = new Intent(this, AttAty.class);
				} else {
					i = new Intent(this, MsgAty.class);
				}
			} else {
				i = new Intent(this, MainActivity.class);
			}
			// The whole push bundle travels with the tap intent, plus a "pushNotification" flag
			// the target can check.
			i.putExtra("pushNotification", true);
			i.putExtras(extras);
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent with the
			// same key, so the tap carries the newest extras.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

			// When "pushMsg" is absent, both the short text and the expanded text fall back to
			// "New message arrived".
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_notification2).setContentTitle("SchoolApp")
					.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("pushMsg", "New message arrived")))
					.setContentText(extras.getString("pushMsg", "New message arrived"));
			mBuilder.setContentIntent(contentIntent);
			Notification notification = mBuilder.build();
			// Sound and vibration are added to the built Notification by OR-ing bits into
			// defaults, so they must follow build().
			if (sp.getBoolean("notification_sound", true)) {
				Log.d(toString(), "notification_pref sound is true");
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (sp.getBoolean("notification_receive", true)) {
				Log.d(toString(), "notification_pref vibrate is true");
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			// Auto-cancel clears the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Every push uses the same id 2002, so a new notification replaces the one already
			// shown instead of adding another.
			mNotificationManager.notify(2002, notification);
		}
		else
		{
			Log.d(toString(), "notification_receive is false");
		}
	}

	/**
	 * Maps pushType to the manager whose getNew() is called. "2", "3" and "4" have their own
	 * managers. Any other value, including "6" or none, falls to the message manager.
	 */
	class MsgRunnable implements Runnable {
		int		cnt		= 0;
		String	pushType;

		public void setPushType(String pushType) {
			this.pushType = pushType;
		}

		/**
		 * Runs on the thread started in onHandleIntent, so getNew never runs on the service's
		 * worker thread.
		 */
		@Override
		public void run() {
			if ("2".equals(pushType)) {
				cnt = cfg.getNtcMgr().getNew();
			} else if ("3".equals(pushType)) {
				cnt = cfg.getHwkMgr().getNew();
			} else if ("4".equals(pushType)) {
				cnt = cfg.getLveMgr().getNew();
			} else {
				cnt = cfg.getMsgMgr().getNew();
			}
		}
	}
}
