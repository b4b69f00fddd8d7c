/*
 * Collects a feedback ticket on one screen and sends it in a single POST. Location comes from GPS
 * callbacks and from MapsActivity's result and is written into mFeedback, which readForm also
 * fills just before storeFeedback reads it. Each attachment from the camera or the document picker
 * is saved under getFilesDir(). It is then recorded twice under one time-based local id: in
 * mPhotos for the grid and in mAttachments for the upload, and removal deletes it from both. The
 * request is built and queued only after readForm passes, and the send button stays disabled until
 * the response or error handler runs.
 */
package com.ralmevex.selfservice;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.ralmevex.selfservice.adapter.RecyclerViewImageAdapter;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.ds.DsAttachment;
import com.ralmevex.selfservice.ds.DsBitmapWithMetadata;
import com.ralmevex.selfservice.ds.DsFeedbackDetails;
import com.ralmevex.selfservice.ds.DsUser;
import com.ralmevex.selfservice.services.GPS;
import com.ralmevex.selfservice.sheets.AttachmentSourceSheet;
import com.ralmevex.selfservice.utils.CheckCamera;
import com.ralmevex.selfservice.utils.GsonParser;
import com.ralmevex.selfservice.utils.SingletonRequest;
import com.ralmevex.selfservice.utils.StatefulRecyclerView;
import com.ralmevex.selfservice.utils.Utils;

import io.sentry.Sentry;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a new feedback ticket: the complainant's details, the complaint, the device's location
 * (shown on MapsActivity on request) and attachments taken with the camera or picked from the
 * gallery (AttachmentSourceSheet). Sending posts it all to store_aduan_public.jsp.
 */
public class SendFeedbackActivity extends AppCompatActivity
        implements AttachmentSourceSheet.AttachmentSourceSheetListener {

    /** Folders under getFilesDir() for the files to upload and their thumbnails. */
    private static final String ATTACHMENT_FOLDER = "isains_send";
    private static final String THUMB_FOLDER = "isains_send_thumb";
    /**
     * Bundle key under which onSaveInstanceState stores mCameraFile's path for onCreate to
     * restore.
     */
    private static final String CAMERA_FILE = "CAMERA_FILE";

    private EditText etName, etEmail, etPhone, etAddress, etDescription;
    private TextView tvLocation;
    private Button btnSend;
    private ProgressBar pbSend;

    private DsUser mUser;
    /**
     * Holds both the coordinates, updated by every location source, and the form values copied in
     * by readForm; storeFeedback reads all of them from here.
     */
    private final DsFeedbackDetails mFeedback = new DsFeedbackDetails();
    private GPS mGps;
    /**
     * Set by startLocationUpdates and cleared in onPause, so updates are requested at most once
     * per resume and removed only when they were started.
     */
    private boolean mLocationUpdatesOn = false;

    /**
     * Backing list handed to the grid adapter; every add or removal here is followed by the
     * matching notifyItem call so the grid stays in step.
     */
    private final ArrayList<DsBitmapWithMetadata> mPhotos = new ArrayList<>();
    /** What is uploaded for each grid cell, by the cell's local id. */
    private final Map<Long, DsAttachment> mAttachments = new HashMap<>();
    private RecyclerViewImageAdapter mPhotosRecAdapter;
    /**
     * Edge of the square thumbnails in pixels (72 dp), computed in initPhotoGrid before any
     * attachment can be added.
     */
    private int mThumbSize;

    /** Where the camera writes the photo being taken. Kept across a recreation of the screen. */
    private File mCameraFile;

    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            // Each update overwrites the stored coordinates and refreshes the location text.
            showLocation(locationResult.getLastLocation());
        }
    };

    private final ActivityResultLauncher<String[]> requestLocationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The result map is ignored and the permission is checked again, so granting
                // either fine or coarse location is enough. The last known coordinate is shown at
                // once, and live updates follow.
                if (hasLocationPermission()) {
                    showLocation(mGps.getCoordinate());
                    startLocationUpdates();
                }
            });

    private final ActivityResultLauncher<String> requestCameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // On grant the camera opens straight away, without a second tap on "Photo".
                if (granted) {
                    takePhoto();
                } else {
                    Toast.makeText(this, R.string.camera_permission_needed, Toast.LENGTH_LONG).show();
                }
            });

    private final ActivityResultLauncher<Uri> takePicture =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), saved -> {
                // "saved" is false when the user backs out of the camera; in that case nothing is
                // added and the empty file is left in place.
                if (saved && mCameraFile != null && mCameraFile.exists()) {
                    Bitmap photo = BitmapFactory.decodeFile(mCameraFile.getAbsolutePath());
                    if (photo != null) {
                        // The label counts every attachment, PDFs included: with two already in
                        // the grid, the photo_attachment format gets 3.
                        addImageAttachment(photo, String.format(getString(R.string.photo_attachment), mPhotos.size() + 1));
                    }
                    // Only the resized copy is kept.
                    //noinspection ResultOfMethodCallIgnored
                    mCameraFile.delete();
                }
                // Cleared in every case, so an old path is not saved or reused by the next
                // capture.
                mCameraFile = null;
            });

    private final ActivityResultLauncher<String[]> pickFile =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // uri is null when the picker is cancelled.
                if (uri != null) addAttachmentFromUri(uri);
            });

    /**
     * MapsActivity hands the location back under the extras it was given.
     */
    private final ActivityResultLauncher<Intent> showMap =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    // Each extra falls back to the current value, so a missing key leaves that
                    // coordinate unchanged.
                    mFeedback.setGPSLatitude(data.getDoubleExtra("lat", mFeedback.getGPSLatitude()));
                    mFeedback.setGPSLongitude(data.getDoubleExtra("long", mFeedback.getGPSLongitude()));
                    mFeedback.setGPSAccuracy(data.getFloatExtra("accuracy", mFeedback.getGPSAccuracy()));
                    showLocation();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Status bar drawn in a fixed amber colour; the two flag changes are what let
        // setStatusBarColor take effect.
        window.setStatusBarColor(Color.parseColor("#ffb300"));

        Toolbar toolbar = findViewById(R.id.sf_toolbar);
        setTitle(R.string.send_feedback);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The request is signed with the user's public token.
        mUser = SplashActivity.mUser;
        if (mUser == null) {
            Toast.makeText(this, getString(R.string.no_user), Toast.LENGTH_LONG).show();
            // The return stops onCreate before any view is bound or mGps is created. The null
            // checks in onResume depend on this early exit.
            finish();
            return;
        }

        if (savedInstanceState != null && savedInstanceState.getString(CAMERA_FILE) != null) {
            // Restores the path of a photo still being taken when the screen is recreated, so the
            // TakePicture callback can find and resize the file.
            mCameraFile = new File(savedInstanceState.getString(CAMERA_FILE));
        }

        etName = findViewById(R.id.et_sf_name);
        etEmail = findViewById(R.id.et_sf_email);
        etPhone = findViewById(R.id.et_sf_phone);
        etAddress = findViewById(R.id.et_sf_address);
        etDescription = findViewById(R.id.et_sf_description);
        tvLocation = findViewById(R.id.tv_sf_location);
        btnSend = findViewById(R.id.btn_sf_send);
        pbSend = findViewById(R.id.pb_sf_send);

        // A signed-in user's own details are filled in.
        if (savedInstanceState == null) {
            // Only on first creation: after recreation the EditTexts restore their own text, and
            // refilling them would overwrite the user's edits.
            etName.setText(mUser.getName());
            etEmail.setText(mUser.getEmail());
            etPhone.setText(mUser.getPhone());
        }

        initPhotoGrid();

        findViewById(R.id.btn_sf_attach).setOnClickListener(view -> {
            Utils.hideSoftKeyboard(getCurrentFocus());
            new AttachmentSourceSheet().show(getSupportFragmentManager(), "AttachmentSourceSheet");
        });

        findViewById(R.id.btn_sf_map).setOnClickListener(view -> {
            // Latitude and longitude both zero is the marker for "no fix yet", the same test
            // showLocation() uses.
            if (mFeedback.getGPSLatitude() == 0 && mFeedback.getGPSLongitude() == 0) {
                Toast.makeText(this, R.string.location_not_available, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, MapsActivity.class);
            intent.putExtra("lat", mFeedback.getGPSLatitude());
            intent.putExtra("long", mFeedback.getGPSLongitude());
            intent.putExtra("accuracy", mFeedback.getGPSAccuracy());
            showMap.launch(intent);
        });

        btnSend.setOnClickListener(view -> {
            Utils.hideSoftKeyboard(getCurrentFocus());
            // readForm both copies and validates the fields; the request is built and queued only
            // when every required field passes.
            if (readForm()) {
                SingletonRequest.getInstance(SendFeedbackActivity.this).addToRequestQueue(storeFeedback());
            }
        });

        mGps = new GPS(this);
        // Shows the stored values first, which read as "not available" until a fix arrives.
        showLocation();
        if (hasLocationPermission()) {
            showLocation(mGps.getCoordinate());
        } else {
            // Both permissions are requested together. The callback above continues once the user
            // answers.
            requestLocationPermission.launch(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION});
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mGps is set only after onCreate passes the user check. startLocationUpdates ignores the
        // call if updates are already running, for example after the permission callback started
        // them.
        if (mGps != null && hasLocationPermission()) startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLocationUpdatesOn) {
            // Updates are removed with the same callback object that requested them, and the flag
            // is reset so the next onResume requests them again.
            mGps.destroy(mLocationCallback);
            mLocationUpdatesOn = false;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCameraFile != null) outState.putString(CAMERA_FILE, mCameraFile.getAbsolutePath());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * From AttachmentSourceSheet: "Photo" takes a picture, "Gallery" picks an image or a PDF.
     */
    @Override
    public void onButtonClicked(String text) {
        if ("Photo".equals(text)) {
            // Devices without a camera get a message and never reach the permission request.
            if (!CheckCamera.CameraExist(this)) {
                Toast.makeText(this, R.string.no_camera, Toast.LENGTH_SHORT).show();
            } else if (checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                requestCameraPermission.launch(CAMERA);
            }
        } else if ("Gallery".equals(text)) {
            // The document picker is limited to images and PDFs. addAttachmentFromUri branches on
            // the MIME type the provider reports.
            pickFile.launch(new String[]{"image/*", "application/pdf"});
        }
    }

    private boolean hasLocationPermission() {
        return checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationUpdates() {
        if (!mLocationUpdatesOn) {
            mGps.requestLocationUpdates(mLocationCallback);
            mLocationUpdatesOn = true;
        }
    }

    private void showLocation(Location location) {
        // A null location, meaning no last fix, leaves the stored coordinates as they are and only
        // refreshes the text.
        if (location != null) {
            mFeedback.setGPSLatitude(location.getLatitude());
            mFeedback.setGPSLongitude(location.getLongitude());
            mFeedback.setGPSAccuracy(location.getAccuracy());
        }
        showLocation();
    }

    private void showLocation() {
        if (mFeedback.getGPSLatitude() == 0 && mFeedback.getGPSLongitude() == 0) {
            tvLocation.setText(R.string.location_not_available);
        } else {
            // Locale.US keeps the decimal point a dot whatever the device language, e.g. 3.1390
            // rather than 3,1390.
            tvLocation.setText(String.format(Locale.US, getString(R.string.location_format),
                    mFeedback.getGPSLatitude(), mFeedback.getGPSLongitude(), mFeedback.getGPSAccuracy()));
        }
    }

    private void initPhotoGrid() {
        // As many 76 dp cells (72 dp thumbnail and padding) as fit across the screen.
        float cell = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76f, getResources().getDisplayMetrics());
        mThumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, getResources().getDisplayMetrics());
        // Example: at density 2.625 a cell is 199.5 px, so a width of 1080 gives 1080 / 199.5 =
        // 5.4, i.e. 5 columns. Math.max keeps at least one column on very narrow widths.
        int colQty = Math.max(1, (int) (Utils.getScreenWidth(this) / cell));

        StatefulRecyclerView photoRecView = findViewById(R.id.sf_photo_grid);
        photoRecView.setLayoutManager(new GridLayoutManager(this, colQty));
        // Keeps the grid from taking focus away from the form fields.
        photoRecView.setFocusable(false);

        mPhotosRecAdapter = new RecyclerViewImageAdapter(this, mPhotos);
        // A tap on a cell offers to remove that attachment.
        mPhotosRecAdapter.setClickListener((view, position) -> {
            // A tap can report NO_POSITION while the item is being removed; such taps are ignored.
            if (position == RecyclerView.NO_POSITION) return;
            // The local id is taken now rather than the position, because the position can shift
            // before the dialog is answered.
            long localId = mPhotosRecAdapter.getItemId(position);
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage(R.string.remove_attachment)
                    .setPositiveButton(R.string.yes, (dialog, which) -> removeAttachment(localId))
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                    .show();
        });
        photoRecView.setAdapter(mPhotosRecAdapter);
    }

    private void removeAttachment(long localId) {
        // Both the list entry and the adapter position must still exist. A second confirmation for
        // an id that is already gone returns without doing anything.
        DsBitmapWithMetadata m = DsBitmapWithMetadata.getBmByLocalId(mPhotos, localId);
        Integer position = mPhotosRecAdapter.getItemPosition(localId);
        if (m == null || position == null) return;
        mPhotos.remove((int) position);
        // Also removed from the upload map, so storeFeedback will not send it.
        mAttachments.remove(localId);
        mPhotosRecAdapter.notifyItemRemoved(position);
        //noinspection ResultOfMethodCallIgnored
        m.getFile().delete();
    }

    private void takePhoto() {
        // The camera writes into the same folder as the other upload files, and the result
        // callback deletes the full-size original.
        File dir = new File(getFilesDir(), ATTACHMENT_FOLDER);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        mCameraFile = new File(dir, "CAM_" + System.currentTimeMillis() + ".jpg");
        // The camera app writes through the FileProvider, whose authority is the package name.
        Uri uri = FileProvider.getUriForFile(this, getPackageName(), mCameraFile);
        takePicture.launch(uri);
    }

    /**
     * Images are scaled down to at most 1920 px and saved as JPEG. Other files (PDF) are copied
     * as they are; a PDF's thumbnail is its first page.
     */
    private void addAttachmentFromUri(Uri uri) {
        String mimeType = getContentResolver().getType(uri);
        // Fallback chain: the provider's MIME type gives the extension (e.g. "application/pdf"
        // gives "pdf"). Without a type, the extension comes from the URI path, and that extension
        // then gives the type.
        String extension = mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
        if (extension == null) extension = Utils.getFileExtension(new File(String.valueOf(uri.getPath())), false);
        if (mimeType == null) mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String name = getDisplayName(uri);

        try {
            // Images are decoded whole and re-encoded through addImageAttachment; all other types
            // are copied byte for byte.
            if (mimeType != null && mimeType.startsWith("image")) {
                Bitmap bitmap;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap == null) {
                    Toast.makeText(this, R.string.attachment_not_readable, Toast.LENGTH_SHORT).show();
                    return;
                }
                addImageAttachment(bitmap, name);
            } else {
                // The current time in milliseconds serves as both the local id and part of the
                // stored file name.
                long localId = System.currentTimeMillis();
                File file = Utils.saveOthertoFile(this, ATTACHMENT_FOLDER, "SF_" + localId, extension, uri);
                Bitmap thumb = null;
                if ("application/pdf".equals(mimeType)) {
                    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                        thumb = Utils.generateImageFromPdf(this, fd);
                    } catch (LinkageError e) {
                        // No native PDF renderer: the file keeps the generic icon.
                        Sentry.captureException(e);
                    }
                }
                if (thumb != null) {
                    // extractThumbnail scales and centre-crops the first page to the square cell
                    // size.
                    thumb = ThumbnailUtils.extractThumbnail(thumb, mThumbSize, mThumbSize);
                } else {
                    thumb = Utils.getBitmapFromDrawableId(R.drawable.file_outline);
                }
                addAttachment(localId, file, mimeType != null ? mimeType : "application/octet-stream", name, thumb);
            }
        } catch (Exception e) {
            Sentry.captureException(e);
            Toast.makeText(this, R.string.attachment_not_readable, Toast.LENGTH_SHORT).show();
        }
    }

    private void addImageAttachment(Bitmap bitmap, String description) {
        long localId = System.currentTimeMillis();
        // The stored upload file is the resized copy, while the thumbnail is cropped from the
        // full-size bitmap.
        File file = Utils.saveCompressedBitmapToFile(this, ATTACHMENT_FOLDER, "SF_" + localId, Utils.getResizedBitmap(bitmap));
        addAttachment(localId, file, "image/jpeg", description,
                ThumbnailUtils.extractThumbnail(bitmap, mThumbSize, mThumbSize));
    }

    /**
     * Builds the grid entry and the upload entry under the same localId; storeFeedback and
     * removeAttachment join the two through that id.
     */
    private void addAttachment(long localId, File file, String contentType, String description, Bitmap thumb) {
        DsBitmapWithMetadata m = new DsBitmapWithMetadata();
        m.setLocalId(localId);
        m.setFile(file);
        m.setAbsolutePath(file.getAbsolutePath());
        m.setDescription(description);
        m.setThumbnail(thumb);
        // The thumbnail is also written as a file, and its path goes into the upload entry below.
        m.setFileThumb(Utils.saveFileThumb(this, THUMB_FOLDER, "SF_" + localId, thumb));
        // Stays 0 until a successful send marks every entry 1.
        m.setIsUploaded(0);

        DsAttachment a = new DsAttachment();
        a.setLocalId(localId);
        a.setFilename(file.getName());
        a.setContentType(contentType);
        a.setAttachmentDescription(description);
        a.localFilePath = m.getAbsolutePath();
        a.setLocalFilePathThumb(m.getFileThumb().getAbsolutePath());
        mAttachments.put(localId, a);

        mPhotos.add(m);
        // The new entry is last in the list, so only its cell is inserted.
        mPhotosRecAdapter.notifyItemInserted(mPhotos.size() - 1);
    }

    private String getDisplayName(Uri uri) {
        String name = null;
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Asks the provider for the file's display name. If the query fails or returns no row,
            // the URI's last path segment is used instead.
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * Copies the form into mFeedback. Name, a valid e-mail and the description are required.
     */
    private boolean readForm() {
        // Values are trimmed, so input made only of spaces counts as empty.
        mFeedback.setName(etName.getText().toString().trim());
        mFeedback.setEmail(etEmail.getText().toString().trim());
        mFeedback.setPhone(etPhone.getText().toString().trim());
        mFeedback.setAddress(etAddress.getText().toString().trim());
        mFeedback.setDescription(etDescription.getText().toString().trim());

        boolean ok = true;
        // Each failing check requests focus, so the last failure wins: name is checked last, and
        // if both name and email are invalid, focus ends on name. Phone and address are optional.
        if (mFeedback.getDescription().isEmpty()) {
            etDescription.setError(getString(R.string.field_required));
            etDescription.requestFocus();
            ok = false;
        }
        // An empty e-mail fails this pattern too, so e-mail is required; "a@b" also fails because
        // the pattern needs a dot in the domain.
        if (!Patterns.EMAIL_ADDRESS.matcher(mFeedback.getEmail()).matches()) {
            etEmail.setError(getString(R.string.invalid_email));
            etEmail.requestFocus();
            ok = false;
        }
        if (mFeedback.getName().isEmpty()) {
            etName.setError(getString(R.string.field_required));
            etName.requestFocus();
            ok = false;
        }
        return ok;
    }

    private void showSending(boolean sending) {
        // The button stays disabled while a request is in flight, so the ticket cannot be
        // submitted a second time from this screen.
        btnSend.setEnabled(!sending);
        pbSend.setVisibility(sending ? View.VISIBLE : View.GONE);
        mPhotosRecAdapter.toggleProgressStatusAll(sending);
    }

    /**
     * The form goes in the query string and the attachments (Base64 content) in a JSON body:
     * {"attachments":[{"filename","contentType","attachmentDescription","content",...}]}.
     */
    private JsonObjectRequest storeFeedback() {
        String mURL = "https://helpdesk.example/servicedeskv2/modules/aduan/api/store_aduan_public.jsp?";
        Uri.Builder builder = new Uri.Builder();
        // Uri.Builder percent-encodes each value, and getEncodedQuery returns only
        // "complainantName=...&email=...". Coordinates with no fix are sent as "0.0".
        String params = builder.appendQueryParameter("complainantName", mFeedback.getName())
                .appendQueryParameter("email", mFeedback.getEmail())
                .appendQueryParameter("phone", mFeedback.getPhone())
                .appendQueryParameter("address", mFeedback.getAddress())
                .appendQueryParameter("complainDetail", mFeedback.getDescription())
                .appendQueryParameter("latitude", String.valueOf(mFeedback.getGPSLatitude()))
                .appendQueryParameter("longitude", String.valueOf(mFeedback.getGPSLongitude()))
                .appendQueryParameter("accuracy", String.valueOf(mFeedback.getGPSAccuracy()))
                .build().getEncodedQuery();
        mURL += params;

        List<DsAttachment> attachments = new ArrayList<>();
        // Attachments are sent in grid order. File content is read and Base64-encoded only now, as
        // one line (NO_WRAP).
        for (DsBitmapWithMetadata m : mPhotos) {
            DsAttachment a = mAttachments.get(m.getLocalId());
            if (a == null) continue;
            a.setContent(Base64.encodeToString(Utils.fileToByte(m.getFile()), Base64.NO_WRAP));
            attachments.add(a);
        }

        JSONObject body = new JSONObject();
        try {
            // Gson serialises the attachment list, and the result is parsed back into a JSONArray
            // for the body. If that parse fails, the body goes out without the "attachments" key.
            body.put("attachments", new JSONArray(GsonParser.getGsonParser().toJson(attachments)));
        } catch (JSONException e) {
            Sentry.captureException(e);
        }

        // Called while the request is built, which happens right before it is queued in the send
        // button's handler.
        showSending(true);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, mURL, body,
                response -> {
                    // 9 means not sent and 1 means sent. Any parse failure leaves 9 and shows the
                    // failure message.
                    int statusId = 9;
                    String message = null;
                    String ticketId = null;
                    try {
                        JSONObject res = new JSONObject(response.getString("authResult"));
                        // Comparing through toString accepts both a JSON boolean true and the
                        // string "true".
                        if (res.get("isSuccess").toString().equals("true")) {
                            statusId = 1;
                            // The ticket id is optional and is read from the top level of the
                            // response, not from authResult.
                            if (response.has("ticketId")) ticketId = response.getString("ticketId");
                        } else if (res.has("message")) {
                            message = res.getString("message");
                        }
                    } catch (JSONException e) {
                        Sentry.captureException(e);
                    }

                    showSending(false);
                    if (statusId == 1) {
                        for (DsBitmapWithMetadata m : mPhotos) m.setIsUploaded(1);
                        Toast.makeText(this, ticketId != null
                                ? String.format(getString(R.string.feedback_sent_ticket), ticketId)
                                : getString(R.string.feedback_sent), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // The server's own message is shown when it sent one, otherwise a generic
                        // failure text; the form stays open for another try.
                        Toast.makeText(this, message != null ? message : getString(R.string.feedback_not_sent), Toast.LENGTH_LONG).show();
                    }
                }, error -> {
                    // An HTTP status and a timeout are reported separately, and in every error
                    // case the send button is enabled again.
                    if (error.networkResponse != null)
                        Toast.makeText(this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    if (error instanceof TimeoutError)
                        Toast.makeText(this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    showSending(false);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The request carries the signed-in user's public token; mUser is non-null here
                // because onCreate finished early otherwise.
                params.put("X-Web-Token", mUser.getPublicToken());
                params.put("charset", "utf-8");
                return params;
            }
        };

        req.setShouldCache(false);
        // Timeout and retry count come from CsGeneral, so this screen's requests match the app's
        // others.
        req.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return req;
    }
}
