/*
 * Runs the app for a person to look at rather than to assert behaviour. The base class starts the
 * backend, and this class picks its port from the app's own config. It then starts MainActivity,
 * follows it to the sign-up screen and, when a code is given as a system property, submits it.
 * Finally it walks the view tree of the screen reached and prints its texts and any toast.
 */
package hk.dorlatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import hk.dorlatra.parent.hkfewwcb.R;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app (README): the backend stand-in at the wsUrl setting's port, then MainActivity under
 * Robolectric. With -Dcode=... it types that sign-up code. Prints what the screen shows.
 */
public class AppLauncher extends AppTestBase {

    @Override
    protected int backendPort() throws Exception {
        Properties settings = new Properties();
        settings.load(new FileInputStream("src/main/assets/config.properties"));
        return new URL(settings.getProperty("wsUrl")).getPort();
    }

    @Test
    public void launch() throws Exception {
        final MainActivity main = startApp();
        Activity screen = main;
        // With no saved profile, MainActivity has started the sign-up screen for a result. That
        // intent is taken here so the sign-up screen can be built from it.
        Intent signupIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        final SignupCodeActivity signup = Robolectric.buildActivity(SignupCodeActivity.class, signupIntent).setup().get();
        screen = signup;
        String code = System.getProperty("code", "");
        if (!code.equals("")) {
            ((EditText) signup.findViewById(R.id.signup_code)).setText(code);
            signup.findViewById(R.id.signup_submit).performClick();
            // Either a finished sign-up screen or a toast ends the wait, so a code the server
            // answers without finishing still reaches the printout.
            waitFor("sign-up answer", () -> signup.isFinishing() || ShadowToast.getLatestToast() != null);
            if (signup.isFinishing()) {
                // Robolectric does not return the result by itself, so the sign-up's result code
                // is handed back to MainActivity here.
                shadowOf(main).receiveResult(signupIntent, shadowOf(signup).getResultCode(), new Intent());
                // After sign-up, either the home grid fills or MainActivity starts another screen
                // for a result; either one ends the wait.
                waitFor("home screen", () -> gridTitles(main).size() > 0 || shadowOf(main).peekNextStartedActivityForResult() != null);
                screen = main;
            }
        }
        // screen is still the sign-up screen unless sign-up finished, so the printout shows
        // wherever the flow stopped.
        StringBuilder out = new StringBuilder("\n=== screen: " + screen.getClass().getSimpleName() + " — " + screen.getTitle() + "\n");
        describe(screen.getWindow().getDecorView(), out);
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        System.out.println(out);
    }

    // the texts of the visible views, and of the rows of lists and grids
    private static void describe(View view, StringBuilder out) {
        // Hidden views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                // Each adapter row is built with getView and flattened to one bracketed line, its
                // texts joined by " | ".
                describe(list.getAdapter().getView(i, null, list), row);
                out.append("  [").append(row.toString().trim().replace("\n", " | ")).append("]\n");
            }
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty TextView prints its hint in brackets, so empty input fields still show;
            // with no text and no hint nothing is printed.
            String text = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() == null ? "" : "(" + tv.getHint() + ")";
            if (!text.equals("")) {
                out.append(text).append("\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
