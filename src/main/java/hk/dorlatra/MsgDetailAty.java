/*
 * Shows one message, looked up in the message manager by the id extra, and fills its sender,
 * publish date and content into the list_item layout.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.widget.TextView;

import hk.dorlatra.parent.hkfewwcb.R;

import java.util.HashMap;

// one message, by the "id" extra
public class MsgDetailAty extends ModuleAty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView is used rather than setModuleContentView, so the screen is just that one
        // row layout.
        setContentView(R.layout.list_item);
        currentAty = "MsgDetailAty";
        extras = getIntent().getExtras();
        HashMap<String, String> msg = cfg.getMsgMgr().getMessage(extras.getString("id"));

        ((TextView) findViewById(R.id.ItemTitle)).setText(msg.get("sender"));
        ((TextView) findViewById(R.id.ItemDate)).setText(msg.get("publishDate"));
        ((TextView) findViewById(R.id.content)).setText(msg.get("content"));
    }
}
