/*
 * Drives the bill viewer and the code screen with Robolectric, each test first signing in, opening
 * the latest bill from the dashboard and waiting until the PDF view holds document bytes. The
 * download test registers MediaStoreStandIn under the media store authority, so the app's insert
 * and write land in in-memory rows and streams the test can read back. It then checks the toast,
 * the saved columns and bytes, and the posted notification. The permission test answers the
 * request callback by hand, and the code test decodes the rendered image with ZXing to compare its
 * payload with the bill's fields.
 */
package com.ralmevex.selfservice.bills;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralmevex.selfservice.BarQRCodeBillActivity;
import com.ralmevex.selfservice.BillViewerActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.AppHost;

/** B2 (the bill's PDF, shown and downloaded) and B3 (the bill as QR code and barcode). */
public class BillViewerTest extends BillsTestBase {

    /** The device's media store, as far as the download uses it: one Downloads row and file per insert. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * One ContentValues per insert, in call order; a row's id is its 1-based position in this
         * list.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * Parallel to rows: files.get(i) receives whatever the app writes to the uri returned for
         * rows.get(i).
         */
        final List<ByteArrayOutputStream> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            files.add(file);
            // The id is the list size after the add, so the first insert returns the given uri
            // with id 1, which is the uri the notification test expects.
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            // Registering the stream with the shadow resolver makes an output stream opened on
            // that uri write into this buffer, so the saved bytes can be compared later.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, file);
            return row;
        }
        /**
         * Nothing here answers queries, types, deletes or updates; they return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity main;

    /** Signs in and taps View Bill on the dashboard (Home's latest bill); returns the viewer with its PDF. */
    private BillViewerActivity openLatestBill() {
        main = signInMain().get();
        // Polls up to WAIT until the dashboard enables View Bill; the click is made only then.
        assertTrue(host.await(() -> main.findViewById(R.id.btn_view_bill).isEnabled(), WAIT));
        click(main, R.id.btn_view_bill);
        BillViewerActivity viewer = open(BillViewerActivity.class).get();
        PDFView pdf = viewer.findViewById(R.id.pdf_view);
        // Returns only once the view holds document bytes, so callers may read them without
        // waiting again.
        assertTrue(host.await(() -> pdf.getDocumentBytes() != null, WAIT));
        return viewer;
    }

    private void grant(String... permissions) {
        // Granted on the application's shadow, so the grant holds for activities already open as
        // well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void billIsShownAndDownloadedWithANotification() throws Exception {
        // Set up before the viewer opens, so every media store insert the app makes reaches
        // media.rows.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        BillViewerActivity viewer = openLatestBill();
        byte[] pdf = ((PDFView) viewer.findViewById(R.id.pdf_view)).getDocumentBytes();
        // ISO-8859-1 maps each byte to one char, so the PDF's text can be searched as a string
        // without decoding errors.
        String doc = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(doc.startsWith("%PDF-") && doc.trim().endsWith("%%EOF"));
        // The values appear as PDF string literals in parentheses; the amount matches the
        // dashboard's amount due.
        assertTrue(doc, doc.contains("(Bill No: B00012611)") && doc.contains("(Account No: " + HOME + ")")
                && doc.contains("(Amount Payable: RM 18.50)") && doc.contains("(Consumption: 24 m3)"));

        grant(POST_NOTIFICATIONS); // what an API 33+ device can grant; storage permissions stay denied
        shadowOf(viewer).clickMenuItem(R.id.action_download);
        // The save ends with a toast, so the test waits for one before reading the rows.
        assertTrue(host.await(() -> ShadowToast.getTextOfLatestToast() != null, WAIT));
        assertEquals(viewer.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, media.rows.size());
        // The display name joins a fixed prefix, the account number and the bill date's digits
        // with no separators.
        assertEquals("SAINS" + HOME + "20261115", media.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", media.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Saved through the media store under a Downloads subfolder, which works here while the
        // storage permissions are still denied.
        assertEquals("Download/iSAINS", media.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The saved file holds exactly the bytes the viewer shows.
        assertArrayEquals(pdf, media.files.get(0).toByteArray());

        NotificationManager nm = (NotificationManager) viewer.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("SAINS Water Bill Downloaded", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent unwraps the PendingIntent to the Intent a tap would fire.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The notification opens the inserted row: the primary external Downloads uri with id 1,
        // the first id MediaStoreStandIn hands out.
        assertEquals(ContentUris.withAppendedId(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), open.getData());

        // with the storage permissions granted too, one tap still saves one file
        grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        shadowOf(viewer).clickMenuItem(R.id.action_download);
        // Waits for the second row, then lets pending work run for a second, so a duplicate save
        // would show up as a third row.
        assertTrue(host.await(() -> media.rows.size() >= 2, WAIT));
        host.settle(1000);
        assertEquals(2, media.rows.size());
    }

    /** Without the notification permission the bill is saved but not announced; one tap saves one file. */
    @Test
    public void downloadAsksForWhatIsMissing() throws Exception {
        // No permission is granted in this test, so the first tap has to ask.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        BillViewerActivity viewer = openLatestBill();
        NotificationManager nm = (NotificationManager) viewer.getSystemService(Context.NOTIFICATION_SERVICE);

        shadowOf(viewer).clickMenuItem(R.id.action_download);
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        // The first request asks for both storage permissions and the notification permission
        // together, under request code 101.
        assertEquals(101, asked.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Saving does not wait for the answer: a row appears and a second request, a different
        // object from the first, follows.
        assertTrue(host.await(() -> media.rows.size() == 1 && shadowOf(viewer).getLastRequestedPermission() != asked, WAIT));
        // The follow-up asks only for the notification permission; with it not granted, nothing is
        // posted.
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, shadowOf(viewer).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // the user says no; the app explains why it asks
        shadowOf(viewer.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // Answers the first request by hand with storage denied and notifications granted; the
        // rationale flag on write storage leads to the dialog.
        viewer.onRequestPermissionsResult(101, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog carries the permission_needed text.
        assertTrue(AppHost.describe(viewer).contains(viewer.getString(R.string.permission_needed)));
        ShadowDialog.getLatestDialog().dismiss();

        // a bill the server does not have: its status code is shown, nothing is loaded
        Intent missing = new Intent(viewer, BillViewerActivity.class).putExtra("ACCOUNT_NO", HOME)
                .putExtra("BILL_DATE", "2020-01-15").putExtra("BILL_NO", "B0").putExtra("BILL_AMOUNT", "1.00");
        // Built straight from an intent instead of a click, with extras naming a bill the server's
        // data lacks.
        BillViewerActivity none = Robolectric.buildActivity(BillViewerActivity.class, missing).setup().get();
        // The expected toast is alertNetwork1 followed by the status code, here 404.
        String notFound = none.getString(R.string.alertNetwork1) + 404;
        awaitToast(notFound);
        // After the failure the PDF view holds no bytes.
        assertNull(((PDFView) none.findViewById(R.id.pdf_view)).getDocumentBytes());
    }

    @Test
    public void billAsQrCodeAndBarcode() throws Exception {
        BillViewerActivity viewer = openLatestBill();
        // Expected payload: account number, bill number and the amount with its decimal point
        // dropped (18.50 becomes 1850), joined by semicolons.
        String content = HOME + ";B00012611;1850";

        shadowOf(viewer).clickMenuItem(R.id.qr_code);
        BarQRCodeBillActivity qr = open(BarQRCodeBillActivity.class).get();
        // The screen also shows the three fields as text, the amount in decimal form.
        assertEquals(HOME + " B00012611 18.50", text(qr, R.id.tv_bqr_acc_no) + " " + text(qr, R.id.tv_bqr_bill_no) + " " + text(qr, R.id.tv_bqr_amount));
        // The image is decoded back instead of compared pixel by pixel, so any rendering of the
        // same content passes.
        Result decoded = decode(qr);
        assertEquals(BarcodeFormat.QR_CODE, decoded.getBarcodeFormat());
        assertEquals(content, decoded.getText());

        shadowOf(viewer).clickMenuItem(R.id.barcode_code);
        BarQRCodeBillActivity barcode = open(BarQRCodeBillActivity.class).get();
        // In barcode mode the screen's title is bill_barcode.
        assertEquals(viewer.getString(R.string.bill_barcode), barcode.getTitle().toString());
        decoded = decode(barcode);
        // Same payload as the QR code, encoded as Code 128.
        assertEquals(BarcodeFormat.CODE_128, decoded.getBarcodeFormat());
        assertEquals(content, decoded.getText());

        // a bill without its number cannot be coded
        Intent empty = new Intent(viewer, BarQRCodeBillActivity.class).putExtra("CODE_MODE", "QR")
                .putExtra("ACCOUNT_NO", HOME).putExtra("BILL_NO", "").putExtra("BILL_AMOUNT", "18.50");
        BarQRCodeBillActivity refused = Robolectric.buildActivity(BarQRCodeBillActivity.class, empty).setup().get();
        // An empty bill number makes the screen finish during setup, with the no_parameter_inject
        // toast.
        assertTrue(refused.isFinishing());
        assertEquals(viewer.getString(R.string.no_parameter_inject), ShadowToast.getTextOfLatestToast());
        // nor one without its number at all; without a mode, a bill is coded as a barcode
        empty.removeExtra("BILL_NO");
        // A missing bill number is refused the same way as an empty one.
        assertTrue(Robolectric.buildActivity(BarQRCodeBillActivity.class, empty).setup().get().isFinishing());
        Intent noMode = new Intent(viewer, BarQRCodeBillActivity.class).putExtra("ACCOUNT_NO", HOME)
                .putExtra("BILL_NO", "B00012611").putExtra("BILL_AMOUNT", "18.50");
        // With no CODE_MODE extra, the screen encodes Code 128.
        assertEquals(BarcodeFormat.CODE_128, decode(Robolectric.buildActivity(BarQRCodeBillActivity.class, noMode).setup().get()).getBarcodeFormat());
    }

    /**
     * Reads the ImageView's bitmap into ARGB ints, turns them into luminance, binarizes and lets
     * MultiFormatReader try its formats; when nothing decodes it throws, which fails the test.
     */
    private static Result decode(BarQRCodeBillActivity screen) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_code)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // A stride equal to the width packs the rows back to back, matching the size of the array.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
    }
}
