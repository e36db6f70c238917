package hk.dorlatra;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import hk.dorlatra.classes.Config;

// receives GCM pushes and hands them to GcmIntentService, holding a wake lock meanwhile
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // a push may arrive before any screen has set up the Config
        Config.getConfig().init(context);
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
    }
}
