package hk.dorlatra.classes;

import android.content.Context;
import android.graphics.Color;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import hk.dorlatra.parent.hkfewwcb.R;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose row id is the row's "id", and that shows a "#RRGGBB" bgColor as the
 * background of the bgColor view. Image paths are shown by SimpleAdapter itself.
 */
public class SchoolAppAdapter extends SimpleAdapter {

    public SchoolAppAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public long getItemId(int position) {
        Object id = ((Map) getItem(position)).get("id");
        return id == null ? position : Long.parseLong(id.toString());
    }

    @Override
    public void setViewText(TextView v, String text) {
        if (v.getId() == R.id.bgColor && text.startsWith("#")) {
            v.setBackgroundColor(Color.parseColor(text));
        } else {
            super.setViewText(v, text);
        }
    }
}
