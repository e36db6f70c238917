/*
 * Builds rows of device id, type and last login from the JSON in the ret extra and shows them in a
 * list. A tap starts ReplaceRunnable on a worker thread with that row's id. It posts replaceId,
 * this device's type and this device's token to device/replace. Only when that call answers code 1
 * does it repeat the login track. The code and msg of the last answer decide, through
 * finishOkOrToast, between RESULT_OK and a toast.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Device;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.parent.hkfewwcb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device limit is reached: the login-track answer in extra "ret" lists the user's devices. The
 * one picked is replaced by this device, then the login-track call runs again; RESULT_OK on success.
 */
public class SignupReplaceActivity extends SchoolAppAty {
    private ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_replace);
        extras = getIntent().getExtras();
        // A missing or malformed ret is only logged; the rows parsed before the failure stay, so
        // the list may be empty or partial.
        try {
            JSONArray jsonDevices = new JSONObject(extras.getString("ret")).getJSONArray("devices");
            for (int i = 0; i < jsonDevices.length(); i++) {
                JSONObject jsonObj = jsonDevices.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", jsonObj.getString("id"));
                map.put("ItemTitle", jsonObj.getString("deviceType"));
                map.put("ItemDate", jsonObj.getString("lastLogin"));
                devices.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(new SchoolAppAdapter(this, devices, R.layout.list_item,
                new String[]{"ItemTitle", "ItemDate"}, new int[]{R.id.ItemTitle, R.id.ItemDate}));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap opens its own dialog and thread; finishOkOrToast closes the dialog when
                // run ends.
                showProgressDialog();
                // position indexes devices, the list given to the adapter.
                new Thread(new ReplaceRunnable(devices.get(position).get("id"))).start();
            }
        });
    }

    class ReplaceRunnable implements Runnable {
        private String replaceId;

        ReplaceRunnable(String replaceId) {
            this.replaceId = replaceId;
        }

        public void run() {
            String msg;
            boolean ok = false;
            try {
                Device device = cfg.getDevice();
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("replaceId", replaceId));
                nvps.add(new BasicNameValuePair("deviceType", device.getDeviceType()));
                nvps.add(new BasicNameValuePair("deviceToken", device.getToken()));
                JSONObject json = new JSONObject(AppHttpClient.getThreadSafeClient().doPost("device/replace", nvps));
                if (json.getInt("code") == 1) {
                    // On success json is replaced by the login-track answer, so the msg and code
                    // read below describe that second call; a refused replace keeps the first
                    // answer and its msg.
                    json = new JSONObject(device.loginTrack());
                }
                msg = json.getString("msg");
                if (json.getInt("code") == 1) {
                    ok = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception from either request or from JSON parsing is shown as no network.
                msg = getString(R.string.noNetwork);
            }
            finishOkOrToast(ok, msg);
        }
    }
}
