/*
 * Posts the prepared request with a new Apache client on every call and returns the response body
 * decoded as UTF-8. The finally block shuts the client's connections down on success and failure
 * alike.
 */
package com.ixdedex.net.aedhelpertw.tool;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.util.EntityUtils;

import java.net.ProxySelector;

public class ConnectServer {
    /** Sends the post to url, through the proxy that http.proxyHost/http.proxyPort set, and returns the answer. */
    public static String postURL(String url, HttpPost post) throws Exception {
        DefaultHttpClient client = new DefaultHttpClient();
        client.setRoutePlanner(new ProxySelectorRoutePlanner(
                client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
        try {
            HttpResponse response = client.execute(post);
            // The status code isn't checked, so an error page's body is returned like any other.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
