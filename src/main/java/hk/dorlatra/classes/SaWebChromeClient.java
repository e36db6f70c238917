/*
 * Replaces the WebView's own JavaScript alert with an AlertDialog on the given activity, titled
 * with the text passed in.
 */
package hk.dorlatra.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// shows the page's JavaScript alerts in a dialog with the given title
public class SaWebChromeClient extends WebChromeClient {
    private Activity activity;
    private String title;

    public SaWebChromeClient(Activity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The dialog cannot be cancelled, so only the OK button ends it, and that button is what
        // confirms the page's alert.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .create().show();
        // Returning true tells the WebView this client handles the alert, so the page waits for
        // result.confirm() instead of a built-in dialog.
        return true;
    }
}
