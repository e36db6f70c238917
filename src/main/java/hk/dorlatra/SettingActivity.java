/*
 * Shows the preferences resource directly through PreferenceActivity's addPreferencesFromResource,
 * with no fragment.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import hk.dorlatra.parent.hkfewwcb.R;

// settings below API 11
public class SettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
