/*
 * Saves the stack trace of an uncaught exception in Configuration and later uploads it as a form
 * POST on a background thread. UnhandledExceptionHandler writes the trace under last_error_report
 * and then passes the exception to the previous handler. uploadCrashReport, called on a later run,
 * reads that key, removes it and starts a DataReporter with the trace, app version, device model
 * and device ID. Only one report is kept, so a newer crash overwrites one that was not yet sent.
 */
package com.zenralix.security.utility;

import android.content.Context;
import android.os.Build;

import com.zenralix.security.Configuration;
import com.zenralix.security.LBEApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class CrashReporter
{
    public static void uploadCrashReport(Context context)
    {
        String errorReport = Configuration.getString("last_error_report");
        if (errorReport != null)
        {
            // Removed before the upload starts, so each report is sent at most once and a failed
            // upload loses it.
            Configuration.remove("last_error_report");
            Map<String, String> params = new HashMap<String, String>();
            params.put("app_ver", LBEApplication.VERSION_NAME);
            params.put("model", Build.MODEL);
            params.put("stacktrace", errorReport);
            params.put("imei", SystemInfo.getGlobalDeviceId(context));
            // The upload runs on its own thread, so this method returns at once and never reports
            // the outcome.
            new Thread(new DataReporter(context, Configuration.getInstance().getCrashReportUrl(), params)).start();
        }
    }
    
    static class DataReporter implements Runnable
    {
        private Context context;
        private String url;
        private Map<String, String> parameters;
        public DataReporter(Context context, String url, Map<String, String> parameters)
        {
            this.context = context;
            this.url = url;
            this.parameters = parameters;
        }
        @Override
        public void run() {
            try
            {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // On a WAP connection, requests go through a fixed HTTP proxy on port 80.
                if (SystemInfo.isWapNetwork(context))
                {
                    HttpHost proxy = new HttpHost("10.0.0.172",80);
                    httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                }
                HttpPost httpPost = new HttpPost(url);
                List <NameValuePair> nvps = new ArrayList <NameValuePair>();
                for (String key : parameters.keySet())
                {
                    nvps.add(new BasicNameValuePair(key, parameters.get(key)));
                }
                // Parameters are sent as a UTF-8 form-encoded body; the response is ignored, and
                // any network or encoding error is swallowed.
                httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                httpClient.execute(httpPost);
            } catch (Exception e) {
            }
        }
        
    }

    public static class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        /**
         * The handler installed before this one; it must be non-null because it is always called.
         */
        private Thread.UncaughtExceptionHandler defaultHandler;
        public UnhandledExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler)
        {
            this.defaultHandler = defaultHandler;
        }
        
        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            try
            {
                Writer wr = new StringWriter();
                PrintWriter pwr = new PrintWriter(wr);
                ex.printStackTrace(pwr);
                Configuration.setString("last_error_report", wr.toString());
            } finally {
                // Placed in finally so the previous handler's crash handling still runs even if
                // formatting or storing the trace throws.
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }
}
