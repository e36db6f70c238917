package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;

import hk.dorlatra.parent.hkfewwcb.R;

// the user's students; a tap on another one makes it the default
public class StudentActivity extends SchoolAppAty {
    private String studentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity);
        studentId = cfg.getStudentMgr().getStudentId();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.student_container, new StudentFragment()).commit();
        }
    }

    // Opened from the home screen (not for a result): after a change of student, show that student's home.
    @Override
    public void finish() {
        super.finish();
        if (getCallingActivity() == null && !studentId.equals(cfg.getStudentMgr().getStudentId())) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
