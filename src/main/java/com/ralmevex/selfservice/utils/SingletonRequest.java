package com.ralmevex.selfservice.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one Volley request queue.
 * <p>
 * When the system property "standin.url" is set (for example "http://127.0.0.1:8089"), every
 * server URL's scheme and host are replaced by it, so that the app talks to a stand-in server;
 * without it the URLs go out as written.
 */
public class SingletonRequest {
    private static SingletonRequest instance;
    private final RequestQueue requestQueue;

    private SingletonRequest(Context context) {
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir),
                new BasicNetwork(new HurlStack(SingletonRequest::rewriteUrl)));
        requestQueue.start();
    }

    public static synchronized SingletonRequest getInstance(Context context) {
        if (instance == null) {
            instance = new SingletonRequest(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /** The URL with its scheme and host replaced by the "standin.url" setting, when it is set. */
    public static String rewriteUrl(String url) {
        String target = System.getProperty("standin.url");
        if (target == null || target.isEmpty() || url == null) {
            return url;
        }
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", target.replaceAll("/+$", ""));
    }
}
