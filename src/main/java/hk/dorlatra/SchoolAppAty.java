package hk.dorlatra;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.hkfewwcb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base of every screen: the Config, the launching extras, the support action bar, the chosen
 * language and a progress dialog.
 */
public class SchoolAppAty extends AppCompatActivity {
    protected Config cfg;
    protected Bundle extras;
    protected ActionBar actionBar;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        cfg = Config.getConfig();
        cfg.init(this);
        loadPrefLanguage();
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
    }

    // applies the language chosen in the settings ("" keeps the system's) to this screen and to Config.getStr
    protected void loadPrefLanguage() {
        String lang = cfg.getSettings().getString("language", "");
        if (!lang.equals("")) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            for (Resources res : new Resources[]{getResources(), getApplicationContext().getResources()}) {
                Configuration config = res.getConfiguration();
                config.locale = locale;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
    }

    protected boolean isNetworkAvailable() {
        return cfg.isNetworkAvailable();
    }

    protected void showProgressDialog() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
    }

    // may be called from a worker thread
    protected void closeProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    // from a worker thread: closes the progress dialog, then ends the screen with RESULT_OK or shows msg
    protected void finishOkOrToast(final boolean ok, final String msg) {
        closeProgressDialog();
        runOnUiThread(new Runnable() {
            public void run() {
                if (ok) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(SchoolAppAty.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // one placeholder row for an empty list
    public ArrayList<HashMap<String, String>> getDummyList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ItemTitle", getString(R.string.noRecord));
        list.add(map);
        return list;
    }
}
