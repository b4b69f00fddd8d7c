// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig),
// which needs Google's servers. It keeps the defaults it is given; fetch() reads the values from
// the stand-in server when the system property "standin.url" is set (GET <standin.url>/remoteconfig,
// a flat JSON object of key to value) and activate() makes the fetched values the active ones.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        for (Map.Entry<String, Object> e : defaultsMap.entrySet()) {
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** Fetches on a background thread; the Task fails if the stand-in server cannot be read. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        // The minimum fetch interval is ignored, so each call fetches again; Firebase skips a
        // fetch made within that interval and serves the cached values.
        final String base = System.getProperty("standin.url");
        // Without standin.url the fetch succeeds at once with no values, so a later activate()
        // empties the active ones and the getters fall back to the defaults; Firebase would
        // contact its servers.
        if (base == null || base.isEmpty()) {
            synchronized (this) {
                fetched = new HashMap<>();
            }
            return Tasks.forResult(null);
        }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                Map<String, String> values = download(base + "/remoteconfig");
                synchronized (FirebaseRemoteConfig.this) {
                    fetched = values;
                }
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e);
            }
        }, "remoteconfig-fetch").start();
        return source.getTask();
    }

    /** Makes the last fetched values active; the result tells whether there were any to activate. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return Tasks.forResult(true);
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        // Only "true" in any case and "1" read as true here; Firebase also takes values such as
        // "yes", "on", "t" and "y".
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    public long getLong(String key) {
        String value = value(key);
        if (value == null || value.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(value.trim());
        }
    }

    public String getString(String key) {
        String value = value(key);
        return value != null ? value : "";
    }

    private synchronized String value(String key) {
        return active.containsKey(key) ? active.get(key) : defaults.get(key);
    }

    private static Map<String, String> download(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Remote Config fetch failed: HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, String.valueOf(json.get(key)));
            }
            return values;
        } finally {
            connection.disconnect();
        }
    }
}
