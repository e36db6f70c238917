/*
 * Shows the same preferences resource through a PreferenceFragment that replaces the activity's
 * content view.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import hk.dorlatra.parent.hkfewwcb.R;

// settings from API 11 on: notifications and language
public class SettingAty extends SchoolAppAty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment it already holds, so adding one
        // only without saved state avoids a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment()).commit();
        }
    }

    public static class SettingFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
