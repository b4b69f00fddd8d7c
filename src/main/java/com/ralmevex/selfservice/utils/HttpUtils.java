/*
 * Fetches remote content. downloadToFile streams a URL into a file under the app's private files
 * directory, and loadBitmapUsingGlide loads an image through Glide with the user's web token as a
 * header. Both rewrite URLs through SingletonRequest.rewriteUrl, report failures to Sentry and
 * reach the context through SplashActivity.getInstance().
 */
package com.ralmevex.selfservice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class HttpUtils {

    public File downloadToFile(String photoFilename, String file){
        return downloadFile(photoFilename,file);
    }

    private File downloadFile(String fileURL, String file) {
        URL url;
        // file is a relative path under the files directory and may include subfolders, which are
        // created below.
        File tmp = new File(SplashActivity.getInstance().getFilesDir().getAbsolutePath() + "/" + file);
        File td = new File(Objects.requireNonNull(tmp.getParent()));
        if (!td.exists()) {
            td.mkdirs();
        }
        boolean processed = true;
        // An earlier copy is deleted first; if that delete fails, the old file is returned
        // unchanged and nothing is downloaded.
        if (tmp.exists()) {
            processed = tmp.delete();
        }
        if (processed) {
            try {
                url = new URL(SingletonRequest.rewriteUrl(fileURL));
                // Firebase Performance wraps the connection for network tracing, while the bytes
                // themselves are read from the separate stream opened on the next line.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.connect();
                InputStream in = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url));
                OutputStream out = Files.newOutputStream(tmp.toPath());
                byte[] data = new byte[1024];
                int count;
                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while ((count = in.read(data)) != -1) {
                    out.write(data, 0, count);
                }
                out.flush();
                out.close();
                in.close();
                return tmp;
            } catch (Exception e) {
                SentryLogcatAdapter.e("SAVE_IMAGE", e.getMessage(), e);
                Sentry.captureException(e);
                // Any failure, from a malformed URL to an I/O error mid-copy, gives the caller
                // null.
                return null;
            }
        } else {
            return tmp;
        }
    }

    @Nullable
    public static Bitmap loadBitmapUsingGlide(String downloadUrl) {
        Bitmap bitmap = null;
        // submit() starts the load, and get() below blocks until it finishes or the 60000 ms
        // timeout passes, so callers must run this off the main thread.
        FutureTarget<Bitmap> images = Glide.with(SplashActivity.getInstance())
                .asBitmap()
                .load(buildGlideUrl(downloadUrl))
                .apply(RequestOptions.timeoutOf(60000))
                .submit();
        try {
            bitmap = images.get();
            if(bitmap == null) {
                bitmap = BitmapFactory
                        .decodeResource(SplashActivity.getInstance().getResources(), R.drawable.ic_attach_file_black_24dp);
            }
        } catch (InterruptedException | ExecutionException e) {
            Sentry.captureException(e);
        } finally {
            // Whether the load returned null or threw, the fallback attachment icon is decoded, so
            // null comes back only if that decode also fails.
            if(bitmap == null) {
                bitmap = BitmapFactory
                        .decodeResource(SplashActivity.getInstance().getResources(), R.drawable.ic_attach_file_black_24dp);
            }
        }
        return bitmap;
    }

    private static GlideUrl buildGlideUrl(@NotNull String restUrl) {
        GlideUrl url = null;
        try {
            // Adds an X-Web-Token header from the current user; if SplashActivity.mUser is null,
            // the NullPointerException is caught and null is returned.
            url = new GlideUrl(SingletonRequest.rewriteUrl(restUrl), new LazyHeaders.Builder()
                    .addHeader("X-Web-Token", SplashActivity.mUser.getUserToken())
                    .build());
        } catch (NullPointerException e) {
            Sentry.captureException(e);
            SentryLogcatAdapter.e("iSAINS", Objects.requireNonNull(e.getMessage()));
        }
        return url;
    }
}
