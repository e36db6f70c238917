/*
 * Lists the school calendar events for the date chosen in a DatePicker that starts on today. Every
 * date change and every showList call builds a year-month-day key from the picker and lists the
 * calendar manager's entries for that key; populate passes the manager's getNew call to
 * fetchThenShow.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.widget.DatePicker;

import hk.dorlatra.parent.hkfewwcb.R;

import java.util.Calendar;

// the school's events of the day picked
public class CalAty extends ModuleAty implements DatePicker.OnDateChangedListener {
    private DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModuleContentView(R.layout.cal_activity);
        currentAty = "CalAty";
        Calendar today = Calendar.getInstance();
        datePicker = (DatePicker) findViewById(R.id.cal_date);
        datePicker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), this);
        showList();
        // what the startup's init call does not bring is fetched when the screen opens
        populate();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        showList();
    }

    @Override
    protected void showList() {
        // DatePicker months count from 0, hence the +1: month 0 becomes "01".
        String day = String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
        setList(cfg.getCalMgr().getCalendars(day), R.layout.list_item,
                new String[]{"icon", "ItemTitle", "ItemDate"}, new int[]{R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate});
    }

    @Override
    protected void populate() {
        fetchThenShow(new Runnable() {
            public void run() {
                cfg.getCalMgr().getNew();
            }
        });
    }
}
