// Stand-in for Firebase Performance Monitoring's URL instrumentation
// (com.google.firebase.perf.network.FirebasePerfUrlConnection): connections and streams pass through.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
