/*
 * Performs one blocking HTTP POST with a JSON body and returns the reply as text; on Android it
 * must run off the main thread.
 */
package com.dorrolix.driver.Utilities.WebServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebServiceCall {

    /**
     * POSTs the JSON body to url, with the token as a header when there is one, and returns the
     * reply's body.
     */
    public String callWSWithToken(String url, String token, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // An empty token is still sent as a header; only null leaves the header out.
            if (token != null) {
                connection.setRequestProperty("token", token);
            }
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            // For an error status, HttpURLConnection throws IOException here, so the caller gets
            // an exception rather than the error body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares; the finally block
            // disconnects after both success and failure.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
