/*
 * Shows a web page in a WebView, loaded by a form-encoded POST that carries the user's phone
 * number and the current student's id. JavaScript is turned on, and a plain WebViewClient keeps
 * navigation inside the view.
 */
package hk.dorlatra;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.dorlatra.classes.SaWebChromeClient;
import hk.dorlatra.parent.hkfewwcb.R;

import org.apache.http.util.EncodingUtils;

// webview showing the school's mobile web page
public class WebviewActivity extends ModuleAty {
    private WebView mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentAty = "HwkAty";
        setContentView(R.layout.activity_webview);

        mWebView = (WebView)findViewById(R.id.webView);
        setUpWebViewDefaults(mWebView);
        // Setting any WebViewClient makes links load in this WebView instead of an outside
        // browser.
        mWebView.setWebViewClient(new myWebClient());
        mWebView.setWebChromeClient(new SaWebChromeClient(this, getString(R.string.info)));

        // open url with post parameters, form-encoded
        String wsUrl = "https://school-portal.example/appMobile.php";
        // Uri.encode percent-encodes each value so that a '&' or '=' inside it cannot split the
        // fields; e.g. "a b&c" becomes "a%20b%26c".
        String postData = "phoneID="+Uri.encode(cfg.getUserMgr().getTel())+"&userID="+Uri.encode(cfg.getStudentMgr().getId());
        mWebView.postUrl(wsUrl, EncodingUtils.getBytes(postData, "UTF-8"));

    }

    // the school's page runs JavaScript (its alerts go to SaWebChromeClient)
    private void setUpWebViewDefaults(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public class myWebClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }
    }

}
