package hk.dorlatra.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This device as the school's server knows it: its type, its push token, and the login-track call.
 */
public class Device {
    private Context context;
    private SharedPreferences settings;
    private String deviceType = "Android";
    private String token = "";

    public Device(Context context) {
        this.context = context;
        settings = Config.getConfig().getSettings();
        token = settings.getString("deviceToken", "");
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getToken() {
        return token;
    }

    // registers with GCM on a worker thread and keeps the registration token
    public void registerInBackground() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    saveToken(gcm.register(Config.getConfig().getProperty("gcmSenderId")));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("schoolapp", "GCM register failed: " + e.getMessage());
                }
            }
        }).start();
    }

    // without Play services the device is known by an id of this installation, kept in the settings
    public void registerQQ() {
        if (token.equals("")) {
            saveToken(UUID.randomUUID().toString());
        }
    }

    private void saveToken(String newToken) {
        token = newToken;
        settings.edit().putString("deviceToken", token).commit();
        Log.d("schoolapp", "device " + deviceType + " token=" + token);
    }

    // tells the server that this device is in use; returns its JSON answer
    public String loginTrack() {
        int versionCode = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("deviceType", deviceType));
        nvps.add(new BasicNameValuePair("deviceToken", token));
        nvps.add(new BasicNameValuePair("appVersion", "" + versionCode));
        return AppHttpClient.getThreadSafeClient().doPost("device/loginTrack", nvps);
    }
}
