/*
 * Takes the code the user types and checks that it is non-empty and that a network is available.
 * It then posts the code as a form field on a worker thread to user/signup under the wsUrl
 * property. A reply with code 1 hands its profile string to the settings and the user manager.
 * finishOkOrToast then closes the screen, or shows the server's msg, or a no-network text if any
 * step threw.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.parent.hkfewwcb.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sign-up with the code the school gave. The server answers the user's profile, which is saved;
 * then RESULT_OK. Back gives RESULT_CANCELED.
 */
public class SignupCodeActivity extends SchoolAppAty {
    private EditText codeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_code);
        codeText = (EditText) findViewById(R.id.signup_code);
        findViewById(R.id.signup_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim makes a code of only spaces count as empty.
                String code = codeText.getText().toString().trim();
                if (code.equals("")) {
                    Toast.makeText(SignupCodeActivity.this, getString(R.string.signup_empty), Toast.LENGTH_LONG).show();
                } else if (!isNetworkAvailable()) {
                    Toast.makeText(SignupCodeActivity.this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
                } else {
                    // finishOkOrToast at the end of run closes this dialog in every outcome:
                    // success, refusal or exception.
                    showProgressDialog();
                    new Thread(new SignupRunnable(code)).start();
                }
            }
        });
    }

    // Posted directly, not through AppHttpClient.doPost: that asks StudentMgr, which needs a user.
    class SignupRunnable implements Runnable {
        private String code;

        SignupRunnable(String code) {
            this.code = code;
        }

        public void run() {
            String msg;
            boolean ok = false;
            try {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("code", code));
                HttpPost httppost = new HttpPost(cfg.getProperty("wsUrl") + "user/signup");
                httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                // The whole response body is read as UTF-8 and parsed as one JSON object; a
                // non-JSON body or a missing msg or code field throws into the catch.
                JSONObject json = new JSONObject(EntityUtils.toString(AppHttpClient.getThreadSafeClient().execute(httppost).getEntity(), "UTF-8"));
                msg = json.getString("msg");
                if (json.getInt("code") == 1) {
                    String profile = json.getString("profile");
                    // commit writes synchronously, so the profile is stored before the user
                    // manager is given it.
                    cfg.getSettings().edit().putString("profile", profile).commit();
                    cfg.getUserMgr().setProfile(profile);
                    ok = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, from the network, the encoding or the JSON, is reported as no
                // network.
                msg = getString(R.string.noNetwork);
            }
            finishOkOrToast(ok, msg);
        }
    }
}
