package com.zenralix.protocol;

import com.zenralix.security.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The client of the cloud-suggestion server: posts a PkgPermRequest and hands back the bytes of its
 * PkgPermResponse. The request's key goes along as the "key" parameter.
 */
public class LBERecommendPkgPerm {
    private static Proxy sProxy = Proxy.NO_PROXY;

    /** The proxy of the next request, set when that request goes out over a WAP network. */
    public static void setProxy(Proxy proxy) {
        sProxy = proxy;
    }

    public static byte[] getRecommendPerms(byte[] body, String key) throws IOException {
        URL url = new URL(Configuration.getInstance().getRecommendPermUrl() + "?key=" + URLEncoder.encode(key, "UTF-8"));
        Proxy proxy = sProxy;
        sProxy = Proxy.NO_PROXY;
        HttpURLConnection con = (HttpURLConnection) url.openConnection(proxy);
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(60 * 1000);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setFixedLengthStreamingMode(body.length);
            OutputStream os = con.getOutputStream();
            os.write(body);
            os.close();
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("suggestion server answered " + code);
            }
            InputStream is = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            return out.toByteArray();
        } finally {
            con.disconnect();
        }
    }
}
