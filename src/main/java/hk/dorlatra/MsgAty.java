/*
 * Message module screen. On first creation it adds MsgFragment with the launch extras; when a push
 * bundle is stored, it opens MsgDetailAty for the bundle's payload and then clears the bundle.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.hkfewwcb.R;

/**
 * School message list and switch student
 */
public class MsgAty extends ModuleAty {
    private MsgFragment msgFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_activity);
        // Set after super.onCreate, so the overflow popup won't reopen this screen.
        currentAty = "MsgAty";

        Log.d(this.toString(), "MsgAty  onCreate");

        // On recreation the fragment manager restores MsgFragment by itself, so adding another
        // would stack a duplicate; the saved bundle only goes to Config.prBundle.
        if (savedInstanceState == null) {
            Log.d(this.toString(), "MsgAty savedInstanceState == null");
            msgFragment = new MsgFragment();
            msgFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.msg_container, msgFragment).commit();
        } else {
            Log.d(this.toString(), "MsgAty savedInstanceState != null");
            Config.prBundle(savedInstanceState);
        }


        if (cfg.getPushMsgBundle() != null) {
            String payload = cfg.getPushMsgBundle().getString("payload");
            if (payload != null) {
                Intent intent = new Intent();

                intent.putExtra("id", payload);
                intent.setClass(this, MsgDetailAty.class);
                startActivity(intent);
            }
            // Cleared even when there was no payload, so neither MainActivity nor a later MsgAty
            // routes the same push again.
            cfg.unsetPushMsgBundle();
        }


    }


}
