/*
 * Gives each Robolectric test a new backend and a new app state. Before each test it copies the
 * stubs data file to a temp file, starts the backend on it, and clears the app's static singletons
 * before initialising Config again. After each test it closes the database, stops the backend and
 * deletes the copy. Helpers edit that data file, save a signed-up profile, start screens, read
 * texts out of lists and grids, and pump the main looper until a condition holds.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.dorlatra.backend.SchoolBackend;
import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.SchoolAppDBHelper;
import hk.dorlatra.parent.hkfewwcb.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the backend stand-in of stubs/, on a copy of its data file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected SchoolBackend backend;
    protected File dataFile;
    protected int port;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dataFile = File.createTempFile("backend-data", ".json");
        // Tests edit only the copy, so every test begins from the same records in stubs/data.
        Files.copy(new File("stubs/data/backend-data.json").toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        backend = new SchoolBackend(dataFile, new File("stubs/files"));
        // The bound port is kept because backendPort may pass 0 for any free port. newProcess
        // reads it, so it must run after start.
        port = backend.start(backendPort());
        newProcess();
    }

    // any free port; the launcher takes the one of the wsUrl setting
    protected int backendPort() throws Exception {
        return 0;
    }

    @After
    public void stopBackend() throws Exception {
        // Closes the static database handle the test opened before the backend and the data file
        // go away.
        closeDatabase();
        backend.stop();
        dataFile.delete();
    }

    // what a new process of the app starts from: no Config, database handle, http client or startup state
    protected void newProcess() throws Exception {
        closeDatabase();
        // The static fields are cleared by name through reflection. If one is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        setStatic(Config.class, "config", null);
        // closeDatabase above runs first, so the handle is closed before its field is cleared.
        setStatic(SchoolAppDBHelper.class, "db", null);
        setStatic(AppHttpClient.class, "httpClient", null);
        // The startup flag goes back to 0, the value a new process begins with.
        setStatic(MainActivity.class, "isPopulated", 0);
        Config.getConfig().init(app);
        // Overrides the configured wsUrl after init, so the app sends its requests to this backend
        // on the bound port.
        Config.getConfig().getProperties().setProperty("wsUrl", "http://127.0.0.1:" + port + "/");
    }

    private static void closeDatabase() throws Exception {
        Field field = SchoolAppDBHelper.class.getDeclaredField("db");
        field.setAccessible(true);
        // Closes only when a handle exists; the field itself is left set here and cleared in
        // newProcess.
        if (field.get(null) != null) {
            ((SQLiteDatabase) field.get(null)).close();
        }
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    protected void saveData(JSONObject data) throws Exception {
        // toString(2) writes the JSON with two-space indents over the copy the backend was given.
        Files.write(dataFile.toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    // adds a record to a table of the data file
    protected void addRecord(String table, JSONObject record) throws Exception {
        JSONObject data = data();
        data.getJSONArray(table).put(record);
        saveData(data);
    }

    /**
     * A linear search that returns the first record whose key matches, or null. getString throws
     * when a record lacks the key.
     */
    protected static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    // a registered user: the profile the sign-up screen saves
    protected void registered(String userId) throws Exception {
        JSONObject user = find(data().getJSONArray("users"), "id", userId);
        JSONObject profile = new JSONObject();
        // Copies these seven fields from the user record into the profile; user.get throws
        // JSONException when one is missing.
        for (String key : new String[]{"id", "name", "areaCode", "tel", "password", "updated", "status"}) {
            profile.put(key, user.get(key));
        }
        // commit writes at once, so the profile is stored before the app is started.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("profile", profile.toString()).commit();
    }

    protected MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected MainActivity startHome(String userId) throws Exception {
        registered(userId);
        final MainActivity main = startApp();
        // Returns only once the home grid shows at least one tile.
        waitFor("home grid", () -> gridTitles(main).size() > 0);
        return main;
    }

    protected static List<String> gridTitles(MainActivity main) {
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Before the home fragment or its view exists, an empty list is returned, so waitFor can
        // keep polling without an exception.
        if (home == null || home.getView() == null) {
            return new ArrayList<String>();
        }
        return texts((AdapterView<?>) home.getView().findViewById(R.id.grid_home), R.id.homeIconTitle);
    }

    // the texts that the rows of a list or grid show in the given view
    protected static List<String> texts(AdapterView<?> list, int id) {
        List<String> texts = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView tv = (TextView) row.findViewById(id);
            // When the row has no view with that id, the row itself is read as the TextView.
            texts.add(tv == null ? ((TextView) row).getText().toString() : tv.getText().toString());
        }
        return texts;
    }

    // the screen that an activity started last, made and shown
    protected <T extends Activity> T open(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next screen
        // started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    // runs the main looper, its clock going on as time passes, until the condition holds
    protected static void waitFor(String what, BooleanSupplier condition) {
        // At most 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round moves the looper clock 20 ms on and runs what is due. The real 20 ms
            // sleep below lets work on other threads, such as HTTP calls, come back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
