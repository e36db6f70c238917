/*
 * Lists the students from the student manager so the user can pick a default one. Tapping a
 * student other than the current default saves that student, shows a toast with the name, and
 * closes the host activity with result code 2. Pull-to-refresh only stops the spinner.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import hk.dorlatra.parent.hkfewwcb.R;

import java.util.HashMap;

// fragment of list of students
public class StudentFragment extends SchoolAppListFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each key in the string array fills the view id at the same index in the int array, so
        // both arrays must keep the same length and order.
        setList(cfg.getStudentMgr().getStudents(), R.layout.list_student,
                new String[]{"photo", "schoolName", "studentName", "groupName", "classNo", "status"},
                new int[]{R.id.ItemImage, R.id.schoolName, R.id.studentName, R.id.groupName, R.id.classNo, R.id.status});

    } // end onCreate




    @Override
    public void onListItemClick(ListView parent, View v,  int position, long id) {
        super.onListItemClick(parent, v, position, id);
        HashMap<String, String> map = (HashMap<String, String>)items.get(position);
        // Tapping the student that is already the default does nothing: no toast, no result, and
        // the screen stays open.
        if(!cfg.getStudentMgr().getStudentId().equals(map.get("id") ) ) {
            cfg.getStudentMgr().setDefaultStudent(map);
            Toast.makeText(getActivity(), cfg.getStr(R.string.defaultStudent) + ": " + map.get("studentName"), Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            getActivity().setResult(2, intent);
            getActivity().finish();
        }
    }

    @Override
    protected void populate() {

        swipeLayout.setRefreshing(false);
    }




} // end class
