/*
 * Posts a session blob as one HTTP request body with the Apache HTTP client and reports whether
 * the request went through. Each call makes a new client, and the finally block shuts its
 * connection manager down, so nothing is kept between uploads. Any encoding, protocol or I/O
 * exception is logged and gives false; the response body is never read.
 */
package com.aviary.android.feather.library.tracking;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements SessionUploader with one bulk POST to a fixed analytics endpoint.
 */
public class LocalyticsSessionUploader implements SessionUploader {
    private static final String ANALYTICS_URL = "http://analytics.localytics.com/api/datapoints/bulk";

    @Override
    public boolean uploadSessions(String ymlBlob) {
        Log.i("Localytics","LocalyticsSessionUploader::uploadSession");
        boolean success = false;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ANALYTICS_URL);

        try {
            // Sent as a UTF-8 string body; an unknown charset name lands in the first catch.
            StringEntity blob = new StringEntity(ymlBlob, "utf8");
            httpPost.setEntity(blob);

            // execute blocks until the server answers, so callers should run this off the UI
            // thread.
            HttpResponse response = httpClient.execute(httpPost);

           	StatusLine status = response.getStatusLine();
        	Log.v("Localytics", "Upload complete. Status: " +  status.getStatusCode());
            // The status code is only logged: an error status still counts as a successful upload.
            success = true;

        } catch (UnsupportedEncodingException e) {
            Log.v("Localytics","UnsuppEncodingException: "+e.getMessage());
        } catch (ClientProtocolException e) {
            Log.v("Localytics","ClientProtocolException: "+e.getMessage());
        } catch (IOException e) {
            Log.v("Localytics","IOException: "+e.getMessage());
        } finally {
            // closes the connection this client made
            httpClient.getConnectionManager().shutdown();
        }

        return success;
    }
}
