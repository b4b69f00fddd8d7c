/*
 * Verifies a file against an expected MD5 hex string by hashing it in 8 KB blocks and comparing
 * the 32-character lowercase hex result case-insensitively. Missing input, an unavailable
 * algorithm or a file that cannot be opened all yield false. A read error partway through the file
 * surfaces as a RuntimeException instead.
 */
package com.ralmevex.selfservice.utils;

import android.text.TextUtils;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private static final String TAG = "MD5";

    public static boolean checkMD5(String md5, File updateFile) {
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            SentryLogcatAdapter.e(TAG, "MD5 string empty or updateFile null");
            return false;
        }
        String calculatedDigest = calculateMD5(updateFile);
        if (calculatedDigest == null) {
            SentryLogcatAdapter.e(TAG, "calculatedDigest null");
            return false;
        }
        Log.v(TAG, "Calculated digest: " + calculatedDigest);
        Log.v(TAG, "Provided digest: " + md5);
        // The comparison is case-insensitive, so an expected value in upper-case hex still matches
        // the lowercase output.
        return calculatedDigest.equalsIgnoreCase(md5);
    }
    private static String calculateMD5( File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Sentry.captureException(e);
            SentryLogcatAdapter.e(TAG, "Exception while getting digest", e);
            return null;
        }
        InputStream is;
        try {
            is = SentryFileInputStream.Factory.create(new FileInputStream(updateFile), updateFile);
        } catch (FileNotFoundException e) {
            Sentry.captureException(e);
            SentryLogcatAdapter.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            // The loop stops when read returns -1 at end of file; with a non-empty buffer, read
            // never returns 0.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 treats the 16 digest bytes as a positive number, so no minus sign appears
            // in the hex.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            Sentry.captureException(e);
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                // Runs on success and failure alike; a close error is only logged, so it never
                // changes the returned digest.
                is.close();
            } catch (IOException e) {
                Sentry.captureException(e);
                SentryLogcatAdapter.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }
}
