/*
 * Start-up screen that sends a guest to signup, registers the device for push, runs the device
 * login track and version check, refreshes student data from the server, then shows the home
 * fragment and routes any pending push to its module screen. Control runs from onCreate to init,
 * then DeviceLoginTrackRunnable on a worker thread, deviceLoginTrackHandler on the UI thread,
 * InitRunnable on another worker, and msgHandler, which calls showHome and through it goNext.
 * Results from the signup and device replace screens come back through onActivityResult and
 * re-enter this chain. The static isPopulated flag is shared by every instance, so a later
 * instance skips the network chain and shows home at once.
 */
package hk.dorlatra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.classes.StudentMgr;
import hk.dorlatra.classes.UserMgr;
import hk.dorlatra.parent.hkfewwcb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;


public class MainActivity extends SchoolAppAty {
    public static AppHttpClient httpClient;
    /**
     * Set to 1 by msgHandler. Because it is static it outlives this instance, so a new
     * MainActivity's init skips registration and the server calls. A successful signup resets it
     * to 0 so the full chain runs again.
     */
    private static int isPopulated = 0;
    ArrayAdapter<String> adapter;
    private HomeFragment firstFragment;
    private UserMgr userManager;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult.
     */
    private final int signupCodeReqCode = 1;
    private final int showReplaceReqCode = 3;
    /**
     * Stays true only when onCreate found a guest; msgHandler then shows home without the server's
     * userMsg dialog.
     */
    private boolean newInstall = true;

    /**
     * 第一次进入app,提示输入profile
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadPrefLanguage();
        Log.d("schoolapp", "MainActivity onCreate");

        // A stored push bundle takes priority over the launch intent's extras. extras can still be
        // null when the intent carries none, which showHome checks before calling goNext.
        if (cfg.getPushMsgBundle() != null) {
            extras = cfg.getPushMsgBundle();
            Log.d(this.toString(), "cfg.getPushMsgBundle() != null");
        } else {
            extras = getIntent().getExtras();
        }


        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        userManager = cfg.getUserMgr();
        // A guest goes to signup, and onActivityResult calls init on RESULT_OK. A guest with no
        // network sees only the toast, and no home fragment is added.
        if (userManager.isGuest()) {
            Log.d("schoolapp", "userProfile is empty, starting signup activity");

            if (!isNetworkAvailable()) {
                Toast.makeText(MainActivity.this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SignupCodeActivity.class);
                startActivityForResult(intent, signupCodeReqCode);
            }
        } else {
            newInstall = false;

            // A registered user with no network still gets the home screen, but the registration
            // and server chain are skipped.
            if (!isNetworkAvailable()) {
                Toast.makeText(MainActivity.this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
                showHome();
            } else {
                init();
            }
        }
    }

    /**
     * home 的上一個 back 按鈕的 default 動作是 return to home, 不是離開 app
     */
    public void onBackPressed() {

        Log.d("schoolapp", "MainActivity onBackPressed finish");
        this.finish();
    }

    /**
     * Returns true only when Google Play services reports SUCCESS; any other result code returns
     * false, and init then uses registerQQ instead.
     */
    public boolean checkPlayServices() {
        boolean hasPlayService = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            Log.d("schoolapp", "This device is not supported Google Play Service.");
            hasPlayService = false;
        } else {
            hasPlayService = true;
        }

        return hasPlayService;
    }

    @SuppressLint("NewApi")
    private void goNext() {

        // The "none" default turns a missing pushMsg key into no action, so only a bundle with
        // some other pushMsg value cancels notification id 2002. extras must be non-null here;
        // showHome checks that before calling.
        if (!extras.getString("pushMsg", "none").equals("none")) {


            // 提示信息已讀, 無論由那裡進入 app
            NotificationManager manager;
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(2002);
        }




        // Routing: "2" goes to NtcAty, "3" to HwkAty, "4" to LveAty and "6" to AttAty; any other
        // value, such as "1" or "5", opens MsgAty through GoNextRunnable. The value must be stored as
        // a String.
        if (extras.containsKey("pushType")) {
            Intent intent = new Intent();

            if (extras.getString("pushType").equals("2")) {
                intent = new Intent(this, NtcAty.class);
            } else if (extras.getString("pushType").equals("3")) {
                intent = new Intent(this, HwkAty.class);
            } else if (extras.getString("pushType").equals("4")) {
                intent = new Intent(this, LveAty.class);
            } else if (extras.getString("pushType").equals("6")) {
                intent = new Intent(this, AttAty.class);
            } else {
                // goNextHandler opens MsgAty once the last message's student is the default.
                (new Thread(new GoNextRunnable())).start();
                // Returning skips startActivity below, because goNextHandler opens MsgAty itself
                // once the worker thread has read the message store.
                return;
            }

            startActivity(intent);
        }

    }

    private void init() {
        // Only the first pass registers the device and contacts the server; once isPopulated is 1,
        // home shows straight away.
        if (isPopulated == 0) {
            if (checkPlayServices()) {
                // With Play services the device registers in the background; otherwise the device
                // type is set first and registerQQ is called after it.
                cfg.getDevice().registerInBackground();
            } else {
                cfg.getDevice().setDeviceType("Android QQ");
                cfg.getDevice().registerQQ();
            }

            // The dialog stays up across the worker threads and is closed by
            // deviceLoginTrackHandler, by msgHandler, or by DeviceLoginTrackRunnable's fallback
            // paths.
            showProgressDialog();
            (new Thread(new DeviceLoginTrackRunnable())).start();
        } else {
            showHome();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(this.toString(), "MainActivity onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CANCELED from signup, from device replace or from an unknown request finishes
        // this activity, while RESULT_OK continues startup.
        switch (requestCode) {
            case signupCodeReqCode:

                if (resultCode == RESULT_CANCELED) {
                    // click back at signup code screen, app will quit in this case.
                    Log.d(this.toString(), "MainActivity onActivityResult quit signupCodeReqCode");
                    finish();
                } else if (resultCode == RESULT_OK) {
                    // Clearing isPopulated makes init register the device and run the login track
                    // for the newly signed-up user.
                    isPopulated = 0;
                    init();
                }
                break;
            case showReplaceReqCode:

                if (resultCode == RESULT_CANCELED) {
                    // click back at device replace screen, app will quit in this case.
                    Log.d(this.toString(), "MainActivity onActivityResult quit showReplaceReqCode");
                    finish();
                } else if (resultCode == RESULT_OK) {
                    // After a device replace the login track and version check are not repeated;
                    // InitRunnable starts directly and reaches showHome through msgHandler.
                    Toast.makeText(MainActivity.this, getString(R.string.replaceSuccess), Toast.LENGTH_LONG).show();


                    (new Thread(new InitRunnable())).start();
                }
                break;

            // Any result for request code 9000 is ignored here.
            case 9000:
                break;

            default:
                if (resultCode == RESULT_CANCELED) {
                    // canceled, app will quit in this case.
                    Log.d(this.toString(), "MainActivity onActivityResult quit default");
                    finish();
                } else if (resultCode == RESULT_OK) {
                    isPopulated = 0;
                    init();
                }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.action_student:
                intent.setClass(MainActivity.this, StudentActivity.class);
                break;
            case R.id.action_settings:
                // Below HONEYCOMB the settings item opens SettingActivity, otherwise SettingAty.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    intent.setClass(MainActivity.this, SettingActivity.class);
                } else {
                    intent.setClass(MainActivity.this, SettingAty.class);
                }
                break;
        }
        startActivity(intent);

        return true;
    }

    @SuppressLint("NewApi")
    private void showHome() {
        Log.d(this.toString(), "MainActivity showHome ");

        // A recreated activity keeps its restored home fragment and has already routed its push.
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
            return;
        }

        // No fragment is added while the activity is finishing, but goNext still runs below
        // whenever extras exist.
        if (!isFinishing()) {
            firstFragment = new HomeFragment();
            // The fragment gets the launch intent's extras, not a push bundle taken from cfg.
            firstFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, firstFragment).commit();
        }

        if (extras != null) {
            goNext();
        }

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The view is inflated without attaching it to container; the fragment manager
            // attaches it.
            return inflater.inflate(R.layout.fragment_main, container, false);
        }
    }

    /**
     * UI設定
     */
    private Handler deviceLoginTrackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Config.currentVersion holds the JSON text stored by DeviceLoginTrackRunnable.
            // Example: a server versionCode of 12 against an installed 11 shows the update dialog,
            // while 11 or lower starts InitRunnable at once.
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                JSONObject json = new JSONObject(Config.currentVersion);

                if (json.getInt("versionCode") > pinfo.versionCode) {
                    Log.d(this.toString(), "current version=" + pinfo.versionCode + " found new version=" + json.getInt("versionCode"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.new_version_available)
                            .setMessage(json.getString("description"))
                            .setCancelable(false)
                            .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // 有新版本，打開應用市場更新
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=example.schoolapp"));
                                    startActivity(intent);
                                }
                            });

                    // Only level 1 adds a cancel button that continues startup. At any other level
                    // the dialog can't be cancelled and install is its only button, so
                    // InitRunnable never starts.
                    if (json.getInt("level") == 1) {
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                (new Thread(new InitRunnable())).start();
                            }
                        });
                    }

                    builder.create().show();
                } else {
                    (new Thread(new InitRunnable())).start();
                }

            } catch (Exception e) {
                // Version data that can't be read doesn't stop startup.
                e.printStackTrace();
                (new Thread(new InitRunnable())).start();
            }

            // Closed on every path, even while the update dialog is showing or InitRunnable is
            // still running.
            closeProgressDialog();

        }
    };

    class InitRunnable implements Runnable {
        public void run() {
            StudentMgr stuManager = cfg.getStudentMgr();
            MsgMgr msgMgr = cfg.getMsgMgr();

            // This runs on a worker thread, so the blocking doPost does not hold up the UI;
            // results reach the screen only through msgHandler.
            AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // Each module manager's getUpdated value is sent to user/init7 as a string parameter.
            nvps.add(new BasicNameValuePair("msgUpdated", msgMgr.getUpdated() + ""));
            nvps.add(new BasicNameValuePair("ntcUpdated", cfg.getNtcMgr().getUpdated() + ""));
            nvps.add(new BasicNameValuePair("attUpdated", cfg.getAttMgr().getUpdated() + ""));
            nvps.add(new BasicNameValuePair("hwkUpdated", cfg.getHwkMgr().getUpdated() + ""));
            String ret = httpClient.doPost("user/init7", nvps);
            Message msg = new Message();

            try {
                JSONObject json = new JSONObject(ret);

                // A userStatus of 0 stores status 0, which ModuleAty.onRefresh checks, and hands
                // userMsg to msgHandler. Any other status adds each returned student, all with the
                // reply's single updated value.
                if (json.getInt("userStatus") == 0) {
                    userManager.updateStatus(0);
                    Bundle bundle = new Bundle();
                    bundle.putString("userMsg", json.getString("userMsg"));
                    msg.setData(bundle);
                } else {
                    JSONArray students = new JSONArray(json.getString("students"));

                    for (int i = 0; i < students.length(); i++) {
                        stuManager.addStudent(students.getJSONObject(i), json.getInt("updated"));
                    }


                }

            } catch (Exception e) {
                Log.d(this.toString(), "MainActivity user/init failed");
                e.printStackTrace();
            }


            // Sent on every path, including after an exception, so msgHandler always closes the
            // dialog and shows home. An empty data bundle means no userMsg dialog.
            msgHandler.sendMessage(msg);

        }
    }


    /**
     * UI设定
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            closeProgressDialog();
            // Marks data as loaded, so init in later instances skips the network chain.
            isPopulated = 1;

            if (newInstall) {
                showHome();
            } else {
                // userMsg is present only when InitRunnable saw a userStatus of 0; its dialog
                // opens and showHome runs right after it.
                String userMsg = msg.getData().getString("userMsg");
                if (userMsg != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(userMsg);
                    builder.setTitle("Information");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                showHome();
            }


        }
    };

    class GoNextRunnable implements Runnable {
        public void run() {
            int cnt;
            int changeStudent = 0;
            Message msg = new Message();

            // cnt is put in the bundle, but goNextHandler reads only changeStudent.
            cnt = cfg.getMsgMgr().getNew();

            HashMap<String, String> map = cfg.getMsgMgr().getLastMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("cnt", cnt);

            // When the last message belongs to a student other than the current default, that
            // student becomes the default before MsgAty opens. Example: a last-message studentId
            // of "7" against a default of "5" switches the default to 7 and sets changeStudent to
            // 1.
            if (!map.get("studentId").equals(cfg.getStudentMgr().getStudentId())) {
                Log.d("schoolapp", "getLastMessage=" + map);
                Log.d("schoolapp", "GoNextRunnable going to switch default Student");
                cfg.getStudentMgr().setDefaultStudentById(map.get("studentId"));
                changeStudent = 1;
            }

            bundle.putInt("changeStudent", changeStudent);
            msg.setData(bundle);


            goNextHandler.sendMessage(msg);


        }
    }

    private Handler goNextHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {


            // The toast tells the user that the default student was switched.
            if (msg.getData().getInt("changeStudent") > 0) {
                Toast.makeText(MainActivity.this, cfg.getStr(R.string.newMessageChangeStudent), Toast.LENGTH_LONG).show();
            }


            Intent intent = new Intent();
            intent.setClass(MainActivity.this, MsgAty.class);
            startActivity(intent);
        }
    };

    class DeviceLoginTrackRunnable implements Runnable {
        public void run() {
            Log.d("schoolapp", "MainActivity DeviceLoginTrackRunnable");
            Message trackMsg = new Message();

            try {
                // loginTrack blocks on this worker thread. Its reply supplies currentVersion,
                // which deviceLoginTrackHandler reads, and the routing code.
                String ret = cfg.getDevice().loginTrack();
                JSONObject json = new JSONObject(ret);

                Config.currentVersion = json.getString("currentVersion");

                int code = json.getInt("code");
                // The value is discarded, but a reply without a msg key throws here and goes to
                // the catch below, which shows home.
                json.getString("msg");

                // 1 continues to the version check. 2 means the device limit is reached, so the
                // replace screen opens; its result returns as showReplaceReqCode. Any other code
                // shows the stored home, as a failed call does.
                if (code == 1) {
                    deviceLoginTrackHandler.sendMessage(trackMsg);

                } else if (code == 2) {
                    Log.d("schoolapp", "no more device allow, going to show choice  ");
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, SignupReplaceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ret", ret);
                    intent.putExtras(bundle);
                    // The raw reply goes to SignupReplaceActivity under "ret". The progress dialog
                    // stays open, and after a successful replace msgHandler closes it.
                    startActivityForResult(intent, showReplaceReqCode);
                } else {
                    closeProgressDialog();
                    showHome();
                }

            } catch (Exception e) {
                Log.d(this.toString(), "DeviceLoginTrackRunnable Exception");
                e.printStackTrace();
                // An error in the call or in the reply, such as a missing key, ends the chain at
                // the home screen without running InitRunnable.
                closeProgressDialog();
                
                showHome();
            }

        }
    }


}
