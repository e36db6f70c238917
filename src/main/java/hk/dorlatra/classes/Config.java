/*
 * Holds one process-wide instance, made on the first getConfig. It keeps the application context,
 * the default shared preferences, the config.properties asset and the managers, each built on
 * first request. init must run before any getter that uses the context or the properties; only its
 * first call has effect. The getters are synchronized on the instance, and resetAllManager clears
 * the cached managers so the next getter builds new ones. Static helpers log a Bundle and download
 * a URL into the app's files directory on a new thread.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Application-wide state: the context, settings, the properties file in assets and one instance of
 * each manager, made when first asked for.
 */
public class Config {
    private static Config config = null;
    /**
     * Set by init with a trailing slash, so downloadAtt can append path to it directly.
     */
    public static String appDir = "";
    public static String currentVersion = "";

    private Context context;
    private SharedPreferences settings;
    private Properties properties;
    private Bundle pushMsgBundle;
    private Device device;
    private UserMgr userMgr;
    private StudentMgr studentMgr;
    private SchoolMgr schoolMgr;
    private MsgMgr msgMgr;
    private NtcMgr ntcMgr;
    private AttMgr attMgr;
    private HwkMgr hwkMgr;
    private LveMgr lveMgr;
    private CalMgr calMgr;
    private HwkReplyMgr hwkReply;
    /**
     * True only while the StudentMgr constructor runs; getSchoolMgr reads it.
     */
    private boolean makingStudentMgr = false;

    /**
     * synchronized makes concurrent first calls, for example from a receiver and a screen, share
     * one instance.
     */
    public static synchronized Config getConfig() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    // keeps the application context, settings and properties; only the first call counts
    public synchronized void init(Context ctx) {
        // context doubles as the flag that init has already run.
        if (context != null) return;
        // The application context is kept rather than ctx, so the singleton holds no activity.
        context = ctx.getApplicationContext();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        appDir = context.getFilesDir().getPath() + "/";
        properties = new Properties();
        try {
            InputStream in = context.getAssets().open("config.properties");
            properties.load(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("schoolapp", "Config properties not loaded: " + e.getMessage());
        }
    }

    public String getStr(int id) {
        return context.getString(id);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public Properties getProperties() {
        return properties;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network; that case and a network that is not
        // connected both count as unavailable.
        return info != null && info.isConnected();
    }

    public Bundle getPushMsgBundle() {
        return pushMsgBundle;
    }

    public void setPushMsgBundle(Bundle bundle) {
        pushMsgBundle = bundle;
    }

    public void unsetPushMsgBundle() {
        pushMsgBundle = null;
    }

    public synchronized Device getDevice() {
        if (device == null) device = new Device(context);
        return device;
    }

    public synchronized UserMgr getUserMgr() {
        if (userMgr == null) userMgr = new UserMgr(context);
        return userMgr;
    }

    public synchronized StudentMgr getStudentMgr() {
        if (studentMgr == null) {
            // Reset in finally, even when the constructor throws, so getSchoolMgr does not go on
            // skipping getStudentMgr afterwards.
            makingStudentMgr = true;
            try {
                studentMgr = new StudentMgr(context);
            } finally {
                makingStudentMgr = false;
            }
        }
        return studentMgr;
    }

    // the current school is the default student's: StudentMgr's init points the school manager at it
    public synchronized SchoolMgr getSchoolMgr() {
        if (schoolMgr == null) {
            schoolMgr = new SchoolMgr(context);
            // If StudentMgr's constructor calls getSchoolMgr, the lock is reentrant on that thread
            // and studentMgr is still null, so a nested getStudentMgr would build a second one;
            // the flag skips that call.
            if (!makingStudentMgr) {
                getStudentMgr();
            }
        }
        return schoolMgr;
    }

    public synchronized MsgMgr getMsgMgr() {
        if (msgMgr == null) msgMgr = new MsgMgr(context);
        return msgMgr;
    }

    public synchronized NtcMgr getNtcMgr() {
        if (ntcMgr == null) ntcMgr = new NtcMgr(context);
        return ntcMgr;
    }

    public synchronized AttMgr getAttMgr() {
        if (attMgr == null) attMgr = new AttMgr(context);
        return attMgr;
    }

    public synchronized HwkMgr getHwkMgr() {
        if (hwkMgr == null) hwkMgr = new HwkMgr(context);
        return hwkMgr;
    }

    public synchronized LveMgr getLveMgr() {
        if (lveMgr == null) lveMgr = new LveMgr(context);
        return lveMgr;
    }

    public synchronized CalMgr getCalMgr() {
        if (calMgr == null) calMgr = new CalMgr(context);
        return calMgr;
    }

    public synchronized HwkReplyMgr getHwkReply() {
        if (hwkReply == null) hwkReply = new HwkReplyMgr(context);
        return hwkReply;
    }

    /**
     * Drops the managers bound to the default student, so they are made again for the new one, and
     * points the school manager at the new student's school. With all set, the user, student and
     * school managers go too.
     */
    public synchronized void resetAllManager(boolean all) {
        msgMgr = null;
        ntcMgr = null;
        attMgr = null;
        hwkMgr = null;
        lveMgr = null;
        calMgr = null;
        hwkReply = null;
        // When all is false the student manager is kept and its school id is applied again; if it
        // was never built, the school manager is left alone.
        if (all) {
            userMgr = null;
            studentMgr = null;
            schoolMgr = null;
        } else if (studentMgr != null) {
            getSchoolMgr().init(studentMgr.getSchoolId());
        }
    }

    public static void prBundle(Bundle bundle) {
        if (bundle == null) return;
        for (String key : bundle.keySet()) {
            Log.d("schoolapp", "bundle " + key + "=" + bundle.get(key));
        }
    }

    // download in the background into appDir + path, named as the URL's last part
    public static void download(String url, String path) {
        // Takes the text after the last '/', so "docs/a.pdf" gives "a.pdf"; with no slash,
        // lastIndexOf gives -1, +1 gives 0, and the whole url is kept.
        downloadAtt(url, path, url.substring(url.lastIndexOf('/') + 1));
    }

    // download in the background into appDir + path + "/" + fileName; a relative URL is taken from wsUrl
    public static void downloadAtt(final String url, final String path, final String fileName) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    File dir = new File(appDir + path);
                    // mkdirs also creates missing parent directories and does no harm when the
                    // directory exists.
                    dir.mkdirs();
                    // Resolving against wsUrl leaves an absolute url unchanged and joins a
                    // relative one onto the service base.
                    InputStream in = new URL(new URL(getConfig().getProperty("wsUrl")), url).openStream();
                    OutputStream out = new FileOutputStream(new File(dir, fileName));
                    byte[] buf = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    out.close();
                    in.close();
                    Log.d("schoolapp", "downloaded " + url + " to " + dir + "/" + fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("schoolapp", "download failed " + url + ": " + e.getMessage());
                }
            }
        }).start();
    }
}
