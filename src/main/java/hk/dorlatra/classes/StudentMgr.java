/*
 * Keeps the signed-in user's students from the local database and tracks which one is current, so
 * the other managers reached through cfg work for that student. The constructor calls init(),
 * which loads the rows through getStudents(), keeps any current row it chose or else takes the
 * first, and makes it the default through setDefaultStudent. That rewrites the isCurrent flags,
 * switches the last-update key and resets every manager. addStudent stores or refreshes one
 * student from JSON, then hands its school, message, notice, attendance and homework arrays to
 * their managers. Lookups read the cached list and map, not the database.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.parent.hkfewwcb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class StudentMgr extends SchoolAppDBHelper {
    /**
     * An empty defaultStudentId means no current student yet; getStudentId and setDefaultStudent
     * both compare against it.
     */
    private String tableName,defaultStudentId;
    private String[] attr,attrSubject;
    private ArrayList<HashMap<String, String>> students;
    /**
     * Row of the current student; it stays null until init finds a row, so the getters that read
     * it need init to have found a student first.
     */
    private HashMap<String, String> mapStudent;

    public StudentMgr(Context context) {
        super(context);
        tableName = "student";
        // The same names are read from cursors and passed to insert and update, so a new student
        // column has to be listed here.
        attr = new String[]{"id", "studentName", "schoolId", "userId", "groupName", "classNo","updated","photo","isCurrent"};
        attrSubject = new String[]{"id", "name", "code", "studentId"};
        defaultStudentId = "";
        init();
    }

    public void init() {
        students = getStudents();
        // With no rows, the current student and the school manager are left as they were.
        if (students.size() == 0) {
            Log.d("schoolapp", "Student not found, return ...");
        }else {
            Log.d("schoolapp", "init Students=" + students.toString());
            // Keeps a row already chosen by getStudents or an earlier init; only otherwise is the
            // first row taken.
            if(mapStudent==null)
                mapStudent=students.get(0);
            // setDefaultStudent acts only when the id changes, so rerunning init for the same
            // student neither rewrites flags nor resets managers.
            setDefaultStudent(mapStudent);
            cfg.getSchoolMgr().init(mapStudent.get("schoolId"));
            Log.d("schoolapp", "init defaultStudentId= "+defaultStudentId);
            Log.d("schoolapp", "init mapStudent= "+mapStudent.toString());
        }
    }

    public void addStudent(JSONObject jsonObj,int updated){
        try {
            Log.d("schoolapp" ,"addStudent=" + jsonObj);
            // The lookup uses the list cached by the last init(), so a row inserted since then is
            // not found here; insert finds it stored, and it is updated.
            HashMap<String, String> map = getStudentById(jsonObj.getString("id"));
            if (map == null) {
                if (!insert(tableName, attr, jsonObj)) update(jsonObj);
            } else if (jsonObj.getInt("updated") > Integer.valueOf(map.get("updated"))) {
                Log.d("schoolapp","existing updated=" + map.get("updated") +" new=" + jsonObj.getInt("updated") + " going to update");
                update(jsonObj);
            }
            // download photo
            if(!jsonObj.getString("photo").equals("")){
                Config.download(jsonObj.getString("photoUrl"),"/");
            }

            // add school,msg,ntc,att,hwk,hwk_reply
            JSONObject jsonSchool = new JSONObject(jsonObj.getString("school"));
            cfg.getSchoolMgr().addNew(jsonSchool);
            cfg.getMsgMgr().addNew(jsonObj.getJSONArray("msg"));
            // Each manager's setUpdated gets this method's updated argument, not the student's own
            // updated field.
            cfg.getMsgMgr().setUpdated(updated);
            cfg.getNtcMgr().addNew(jsonObj.getJSONArray("ntc"));
            cfg.getNtcMgr().setUpdated(updated);
            cfg.getAttMgr().addNew(jsonObj.getJSONArray("att"));
            cfg.getAttMgr().setUpdated(updated);
            cfg.getHwkMgr().addNew(jsonObj.getJSONArray("hwk"));
            cfg.getHwkMgr().setUpdated(updated);
            cfg.getHwkReply().addNew(jsonObj.getJSONArray("hwk_reply"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("schoolapp",e.getMessage() + "  Exception on addStudent");
        }
        // init reruns only while no current student exists, so the first student added becomes
        // current; later additions leave the cached list unchanged.
        if(getId().equals("")){
            init();
        }
    }

    public String getId(){
        return getStudentId();
    }

    public String getSchoolId(){
        return mapStudent.get("schoolId");
    }

    /**
     * Fills defaultStudentId lazily from mapStudent and returns an empty string when neither is
     * set.
     */
    public String getStudentId(){
        if(defaultStudentId.equals("") && mapStudent!=null)
            defaultStudentId = mapStudent.get("id");
        return defaultStudentId;
    }

    /**
     * Scans the cached list from the last getStudents call and returns null for an id not in it.
     */
    public HashMap<String,String> getStudentById(String studentId){
        HashMap<String, String> map;
        for (int i = 0; i < students.size(); i++){
            map = students.get(i);
            if(map.get("id").equals(studentId)){
                return map;
            }
        }
        return null;
    }

    public String getStudentName(){
        return mapStudent.get("studentName");
    }

    public String getStudentPhoto(){
        return mapStudent.get("photo");
    }

    public ArrayList<HashMap<String,String>> getStudents(){
        ArrayList<HashMap<String,String>> tmp = new ArrayList<>();
        HashMap<String,String> map;
        // The inner join drops students whose school row is missing; the user id comes from
        // UserMgr.
        Cursor cursor = db.rawQuery("select stu.*, sch.name as schoolName from student stu join school sch on stu.schoolId=sch.id where userId=?", new String[]{cfg.getUserMgr().getId()});
        while (cursor.moveToNext()){
            map = new HashMap<>();
            for(String col: attr){
                map.put(col,cursor.getString(cursor.getColumnIndex(col)));
            }
            // An empty photo stays empty; otherwise the stored name is turned into a path under
            // Config.appDir.
            if(!map.get("photo").isEmpty()){
                map.put("photo",Config.appDir+map.get("photo"));
            }
            map.put("schoolName",cursor.getString(cursor.getColumnIndex("schoolName")));
            // Only with more than one student is the flagged row labelled and made current; with
            // several flagged rows the last one read wins.
            if(cursor.getInt(cursor.getColumnIndex("isCurrent"))==1 && cursor.getCount()>1) {
                map.put("status","("+cfg.getStr(R.string.defaultStudent)+")");
                mapStudent = map;
            }
            tmp.add(map);
        }
        cursor.close();
        return tmp;
    }

    public ArrayList<HashMap<String,String>> getSubjects() {
        ArrayList<HashMap<String,String>> subjects = new ArrayList<>();
        HashMap<String,String> map;
        map = new HashMap<>();
        map.put("id","0");
        map.put("code",cfg.getStr(R.string.latest));
        subjects.add(map);
        map = new HashMap<>();
        map.put("id","-1");
        map.put("code",cfg.getStr(R.string.nearest));
        subjects.add(map);
        // Two fixed entries with ids 0 and -1 come first; the query reads defaultStudentId
        // directly, so it lists subjects only once a default has been set.
        Cursor cursor = db.rawQuery("select * from subject where studentId=?", new String[]{defaultStudentId});
        while (cursor.moveToNext()){
            map = new HashMap<>();
            for(String col: attrSubject){
                map.put(col,cursor.getString(cursor.getColumnIndex(col)));
            }
            subjects.add(map);
        }
        cursor.close();
        return subjects;
    }

    /**
     * map must be non-null, so setDefaultStudentById needs an id that is present in the cached
     * list.
     */
    public void setDefaultStudent(HashMap<String,String> map){
        Log.d("schoolapp","setDefaultStudent start, defaultStudentId=" + defaultStudentId + " map=" + map);
        if(!defaultStudentId.equals(map.get("id"))){
            defaultStudentId = map.get("id");
            db.execSQL("update student set isCurrent=1 where id=? ", new String[]{defaultStudentId});
            db.execSQL("update student set isCurrent=0 where id !=? ", new String[]{defaultStudentId});
            mapStudent = map;
            // The key must be set before getUpdated so that the per-student last-update value is
            // read.
            lastUpdateKey = "lastUpdateStu_" + defaultStudentId;
            lastUpdate = getUpdated();
            // Runs after mapStudent and the key change so that the reset managers work for the new
            // student.
            cfg.resetAllManager(false);
            Log.d("schoolapp","setDefaultStudent finish defaultStudentId=" + map.get("id"));
        }
    }

    public void setDefaultStudentById(String studentId){
        setDefaultStudent(getStudentById(studentId));
    }


    /**
     * Logs at most limit rows with an id above lastId; nothing is returned.
     */
    public void showAll(int lastId,int limit){
        Log.d("schoolapp",tableName + " showAll");
        HashMap<String, String> map;
        Cursor cursor = db.rawQuery("select * from " +  tableName+ " where id>? limit ?", new String[]{lastId + "",limit+""});
        while (cursor.moveToNext()){
            map = new HashMap<>();
            for(String col: attr){
                map.put(col,cursor.getString(cursor.getColumnIndex(col)));
            }
            Log.d("schoolapp",map.toString());
        }
        cursor.close();
    }

    public void update(JSONObject jsonObj) {
        update(tableName,attr,jsonObj);
    }

}
