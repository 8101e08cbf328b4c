// Replacement for the Connect SDK (no registry serves the fork): one HTTP GET or POST, redirects not followed.
package com.connectsdk.etc.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

public class HttpConnection {
    public enum Method { GET, POST }

    final HttpURLConnection c;
    Method method = Method.GET;
    int code;
    String body;

    HttpConnection(URI uri) throws IOException {
        c = (HttpURLConnection) uri.toURL().openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
    }

    public static HttpConnection newInstance(URI uri) throws IOException {
        return new HttpConnection(uri);
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void execute() throws IOException {
        c.setRequestMethod(method.name());
        if (method == Method.POST) {
            c.setDoOutput(true);
            // POST always goes out with an empty body, because unlike the Connect SDK's
            // HttpConnection this stub has no way to set a payload or request headers.
            c.getOutputStream().close();
        }
        code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) try (InputStream i = in) {
            byte[] b = new byte[8192];
            for (int n; (n = i.read(b)) > 0; ) out.write(b, 0, n);
        }
        body = out.toString("UTF-8");
        c.disconnect();
    }

    public int getResponseCode() { return code; }

    public String getResponseString() { return body; }

    public String getResponseHeader(String name) { return c.getHeaderField(name); }
}
