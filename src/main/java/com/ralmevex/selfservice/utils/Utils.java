/*
 * Android helpers for media handling: decoding bitmaps, resizing and saving them as JPEGs in the
 * private files directory, copying content URIs to files, rendering a PDF's first page, reading
 * file extensions and bytes, and hiding the soft keyboard. The three save methods share one
 * pattern. Each makes sure filesDir and one subfolder exist, builds the target name, writes, logs
 * failures to Sentry and returns the File even when writing failed.
 */
package com.ralmevex.selfservice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.ralmevex.selfservice.SplashActivity;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class Utils {

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static Bitmap getBitmapFromDrawableId(@DrawableRes int drawableId) {
        return BitmapFactory.decodeResource(SplashActivity.getInstance().getResources(), drawableId);
    }

    public static String getFileExtension(File file, boolean includeDot) {
        String fileName = file.getName();
        // Takes everything after the last dot, or null when there is no dot or the only dot leads
        // the name: "scan.pdf" gives "pdf", while ".nomedia" and "README" give an empty string.
        String lastBit = fileName.lastIndexOf(".") == -1 ? null : fileName.lastIndexOf(".") == 0 ? null : fileName.substring(fileName.lastIndexOf(".") + 1);
        if (lastBit != null) {
            return includeDot ? "." + lastBit : lastBit;
        } else return "";
    }

    public static Bitmap getBitmapFromFile(File file) {
        String filePath = file.getAbsolutePath();
        return BitmapFactory.decodeFile(filePath);
    }

    public static File saveCompressedBitmapToFile(Context context, String path, final String fileName, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File tmp;
        File d = context.getFilesDir();
        boolean dirReady = true;
        // dirReady reflects only the last mkdir attempted, and mkdir makes a single level, so path
        // must name a folder whose parent already exists.
        if (!d.exists()) dirReady = d.mkdir();
        tmp = new File(d.getAbsolutePath() + "/" + path);
        if (!tmp.exists()) dirReady = tmp.mkdir();
        tmp = new File(tmp, fileName + ".jpg");
        boolean processed = dirReady;
        // An existing file is removed first; if that delete fails, nothing is written but the File
        // is still returned.
        if (processed && tmp.exists()) processed = tmp.delete();
        if (processed) {
            try {
                FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(tmp), tmp);
                // JPEG at quality 60 trades detail for a smaller file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                fos.close();
            } catch (Exception e) {
                Sentry.captureException(e);
                SentryLogcatAdapter.e("SAVE_IMAGE", e.getMessage(), e);
            }
        }
        SentryLogcatAdapter.e("SAVE_IMAGE", tmp.getAbsolutePath());
        return tmp;
    }

    public static void hideSoftKeyboard(View v) {
        if (v != null) {
            v.clearFocus();
            InputMethodManager imm = (InputMethodManager) SplashActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static Bitmap getResizedBitmap(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();

        int bounding = 1920;
        // Images within 1920 px on both sides are returned as they are, not copied.
        if (width <= bounding && height <= bounding) return image;

        // Width over height decides which side is scaled to 1920: 4000x3000 gives 1.333, so
        // 1920x1440, and 3000x4000 gives 0.75, so 1440x1920.
        float xScale = ((float) width) / height;

        if (xScale > 1) {
            width = bounding;
            height = (int) (bounding / xScale);
        } else {
            height = bounding;
            width = (int) (bounding * xScale);
        }

        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    public static File saveOthertoFile(Context context, String path, final String fileName, final String extension, Uri uri) {
        File tmp;
        File d = context.getFilesDir();
        boolean dirReady = true;
        if (!d.exists()) dirReady = d.mkdir();
        tmp = new File(d.getAbsolutePath() + "/" + path);
        if (!tmp.exists()) dirReady = tmp.mkdir();
        tmp = new File(tmp, fileName + "." + extension);
        if (dirReady) {
            try {
                // Unlike the JPEG save, an existing file is kept and overwritten, since
                // FileOutputStream truncates it on open.
                if (!tmp.exists()) {
                    if (tmp.createNewFile()) {
                        Log.i("FILE_CREATED", tmp.toString());
                    }
                }
                FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(tmp), tmp);
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                byte[] buf = new byte[1024];
                int len;
                // A null stream from the content resolver makes requireNonNull throw, and the
                // catch below logs that like any other copy failure.
                while ((len = Objects.requireNonNull(inputStream).read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.close();
                inputStream.close();
            } catch (Exception e) {
                Sentry.captureException(e);
                SentryLogcatAdapter.e("SAVE_FILE", e.getMessage(), e);
            }
        }
        SentryLogcatAdapter.e("SAVE_FILE", tmp.getAbsolutePath());
        return tmp;
    }

    @Nullable
    public static Bitmap generateImageFromPdf(Context context, ParcelFileDescriptor fd) {
        PdfiumCore core = new PdfiumCore(context);
        Bitmap bitmap = null;
        try {
            // Opens the document from the descriptor and renders only page 0, at its size in PDF
            // points with one pixel per point.
            PdfDocument document = core.newDocument(fd);

            core.openPage(document, 0);

            int width = core.getPageWidthPoint(document, 0);
            int height = core.getPageHeightPoint(document, 0);
            // ARGB_8888 keeps an alpha channel, and the page is drawn from origin 0,0 over the
            // full bitmap.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            core.renderPageBitmap(document, bitmap, 0, 0, 0, width, height);

            core.closeDocument(document);
        } catch (Exception e) {
            Sentry.captureException(e);
            Log.d("iSAINS", String.valueOf(e.getMessage()));
        }
        // Null when opening or rendering throws.
        return bitmap;
    }

    public static File saveFileThumb(Context context, String path, final String fileName, Bitmap bitmap) {
        File tmp;
        File d = context.getFilesDir();
        boolean dirReady = true;
        if (!d.exists()) dirReady = d.mkdir();
        tmp = new File(d.getAbsolutePath() + "/" + path);
        if (!tmp.exists()) dirReady = tmp.mkdir();
        tmp = new File(tmp, fileName + ".jpg");
        if (dirReady) {
            try {
                if (!tmp.exists()) {
                    if (tmp.createNewFile()) {
                        SentryLogcatAdapter.e("FILE_CREATED", tmp.toString());
                    }
                }
                FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(tmp), tmp);
                // Quality 100, unlike the 60 in saveCompressedBitmapToFile; a null bitmap throws
                // here and is caught and logged like a write error.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (Exception e) {
                Sentry.captureException(e);
                SentryLogcatAdapter.e("SAVE_FILE", e.getMessage(), e);
            }
        }
        Log.i("SAVE_FILE", tmp.getAbsolutePath());
        return tmp;
    }

    public static byte[] fileToByte(File file) {
        // The array is sized from file.length() cast to int and filled by one read call; on an
        // IOException the zero-filled array is still returned.
        byte[] b = new byte[(int) file.length()];
        try {
            FileInputStream fileInputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
            if (fileInputStream.read(b) > 0) {
                Log.i("FILE TO BYTE", "READ FILE BYTE OK");
            }
            fileInputStream.close();
        } catch (IOException e) {
            Sentry.captureException(e);
        }
        return b;
    }
}
