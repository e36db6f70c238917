/*
 * Shows one month of the current student's attendance: a spinner of months, a line of counts and a
 * list of that month's days, all read from the attendance manager. showList rebuilds the month
 * choices and then calls showMonth. showMonth is also called on each spinner pick; it parses the
 * "yyyy-MM" key into a year and a month number and reads that month's counts and rows. populate
 * passes the manager's getNew call to fetchThenShow.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import hk.dorlatra.parent.hkfewwcb.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

// the current student's attendance, one month at a time; the spinner offers the months with records
public class AttAty extends ModuleAty implements AdapterView.OnItemSelectedListener {
    private Spinner monthSpinner;
    private ArrayList<String> months;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModuleContentView(R.layout.att_activity);
        currentAty = "AttAty";
        monthSpinner = (Spinner) findViewById(R.id.att_month);
        monthSpinner.setOnItemSelectedListener(this);
        showList();

        // The push bundle has done its job once this screen opens, so it is cleared.
        if (cfg.getPushMsgBundle() != null) {
            cfg.unsetPushMsgBundle();
        }
    }

    // months with records, newest first (this month when there are none); keeps the chosen one
    @Override
    protected void showList() {
        // Read before the adapter is replaced, so a refresh keeps the month on screen; a null or
        // vanished month gives indexOf -1, and Math.max turns that into 0.
        Object chosen = monthSpinner.getSelectedItem();
        months = new ArrayList<String>();
        for (HashMap<String, String> map : cfg.getAttMgr().getMessages()) {
            // The first seven characters of payDate are the month key; contains keeps each month
            // once.
            String month = map.get("payDate").substring(0, 7);
            if (!months.contains(month)) {
                months.add(month);
            }
        }
        if (months.size() == 0) {
            // Formatted the same way as the keys, so showMonth's substring parsing still holds
            // when the list is empty.
            months.add(new SimpleDateFormat("yyyy-MM").format(new Date()));
        }
        monthSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, months));
        int position = Math.max(0, months.indexOf(chosen));
        monthSpinner.setSelection(position);
        showMonth(months.get(position));
    }

    private void showMonth(String month) {
        // Index 4 is the dash and is skipped; Integer.valueOf drops the leading zero, so "07"
        // gives 7.
        int year = Integer.valueOf(month.substring(0, 4));
        int m = Integer.valueOf(month.substring(5, 7));
        HashMap<String, String> cnt = cfg.getAttMgr().getMessage(year, m);
        ((TextView) findViewById(R.id.att_counts)).setText(getString(R.string.att_counts, cnt.get("total"), cnt.get("present"),
                cnt.get("absent"), cnt.get("pleave"), cnt.get("sleave"), cnt.get("late"), cnt.get("early")));
        setList(cfg.getAttMgr().getMessages(year, m), R.layout.list_att,
                new String[]{"ItemDate", "inPicPath", "inTitle", "inLate", "outPicPath", "outTitle"},
                new int[]{R.id.ItemDate, R.id.inPic, R.id.inTitle, R.id.inLate, R.id.outPic, R.id.outTitle});
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes months, the same list handed to the adapter in showList.
        showMonth(months.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void populate() {
        fetchThenShow(new Runnable() {
            public void run() {
                cfg.getAttMgr().getNew();
            }
        });
    }
}
