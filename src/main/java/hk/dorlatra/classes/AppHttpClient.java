/*
 * Wraps an HTTP client that posts form data to the web service and returns the whole response body
 * as one string. getThreadSafeClient builds one shared instance on first use, backed by a
 * thread-safe connection manager, so several managers can call doPost from different threads.
 * doPost builds the URL from the "wsUrl" property plus the action and appends the user id, student
 * id and display language to the caller's parameters. It returns an empty string when offline or
 * when anything fails.
 */
package hk.dorlatra.classes;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

public class AppHttpClient extends DefaultHttpClient {

    private static AppHttpClient httpClient = null;
    protected Config cfg;
    private Properties properties;

    public AppHttpClient(){
        super();
    }
    public AppHttpClient(ThreadSafeClientConnManager manager, HttpParams params) {
        super(manager, params);
        cfg = Config.getConfig();
        properties = cfg.getProperties();
    }

    public static synchronized AppHttpClient getThreadSafeClient(){
        if(httpClient ==  null){
            // A throwaway default client supplies the default params and scheme registry. The
            // second instance reuses them with a thread-safe connection manager and replaces the
            // first as the singleton.
            httpClient = new AppHttpClient();
            ClientConnectionManager clientConnectionManager = httpClient.getConnectionManager();
            HttpParams httpParams = httpClient.getParams();
            httpClient = new AppHttpClient(new ThreadSafeClientConnManager(httpParams, clientConnectionManager.getSchemeRegistry()), httpParams);
        }
        return httpClient;
    }



    public String doPost(String action, List<NameValuePair> nvps) {
        String ret = "";
        String wsUrl;

        if (!cfg.isNetworkAvailable()){
            // no network, skip the call
            Log.d(this.toString(), "doPost check network " );
        }else {

            wsUrl = properties.getProperty("wsUrl") + action;
            HttpPost httppost = new HttpPost(wsUrl);

            try {
                Log.d(this.toString(), action+" start calling: " + wsUrl);
                // These entries are added to the caller's own list, so a list reused for a second
                // call would carry each of them twice.
                nvps.add(new BasicNameValuePair("userId", cfg.getUserMgr().getUserId()));
                nvps.add(new BasicNameValuePair("studentId", cfg.getStudentMgr().getStudentId()));
                nvps.add(new BasicNameValuePair("lang", Locale.getDefault().getDisplayLanguage()));
                Log.d(this.toString(), "param " + nvps.toString() );

                httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

                HttpResponse response = execute(httppost);
                // Get hold of the response entity
                HttpEntity entity = response.getEntity();

                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line;
                // readLine drops line breaks, so a multi-line body is joined into one line; e.g.
                // the lines "{"a":" and "1}" become "{"a":1}".
                while((line = reader.readLine()) != null) {
                    ret+=line;
                }

                // make sure the underlying stream is closed
                reader.close();

                Log.d(this.toString(), action+" response: " + ret);
            } catch (Exception e) {
                // show error
                e.printStackTrace();
                Log.d(this.toString(),  e.getMessage() + "  Exception found");
            }
        }

        // The result is empty when there is no network or when any exception occurs, so callers
        // that parse it as JSON get an exception of their own.
        return ret;
    }



}
