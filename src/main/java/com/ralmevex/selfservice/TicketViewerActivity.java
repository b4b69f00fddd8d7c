/*
 * Fetches one ticket's printable PDF as raw bytes and renders it in a PDFView. onCreate reads the
 * ticket id and token from the intent and queues the request only when both are present.
 * getTicketPdfByte shows the progress bar before the request starts, and both the success and
 * error handlers hide it again. The ticket id goes in the query string and the token in a header.
 */
package com.ralmevex.selfservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.TimeoutError;
import com.github.barteksc.pdfviewer.PDFView;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.utils.ByteRequest;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the printable PDF of the ticket whose id and servicedesk token are passed in the intent
 * (from FeedbackDetailActivity's print menu).
 */
public class TicketViewerActivity extends AppCompatActivity {
    /**
     * Intent extra keys the caller must use for the ticket id and the servicedesk token.
     */
    private static final String TICKET_ID = "TicketId";
    private static final String SD_TOKEN = "SdToken";
    private PDFView mPdfView;
    private ProgressBar mPbTicketView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_viewer);
        Toolbar toolbar = findViewById(R.id.ticket_toolbar);
        setTitle(R.string.print_ticket);
        setSupportActionBar(toolbar);

        Window mWindow = this.getWindow();
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Same amber status bar as the other screens; the flag changes let setStatusBarColor take
        // effect.
        mWindow.setStatusBarColor(Color.parseColor("#FFB300"));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();
        String ticketId = intent.getStringExtra(TICKET_ID);
        String sdToken = intent.getStringExtra(SD_TOKEN);

        mPdfView = findViewById(R.id.ticket_pdf_view);
        mPbTicketView = findViewById(R.id.pb_ticket_view);
        // Keeps the progress bar drawn above the PDF view while the bytes load.
        mPbTicketView.bringToFront();

        // Both extras must be present to build the request. Otherwise nothing is fetched and the
        // viewer stays empty.
        if (ticketId != null && sdToken != null) {
            SingletonRequest.getInstance(this).addToRequestQueue(getTicketPdfByte(ticketId, sdToken));
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProgress(final boolean show) {
        // The fade uses the platform's short animation time. The end listener sets the final
        // visibility once the fade completes.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mPbTicketView.setVisibility(show ? View.VISIBLE : View.GONE);
        mPbTicketView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mPbTicketView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Builds the request for the ticket's printable PDF and shows the bytes in mPdfView.
     */
    private ByteRequest getTicketPdfByte(final String ticketId, final String sdToken) {
        // Only the ticket id is sent in the query; the token goes in the X-Web-Token header below.
        String hostUrl = "https://helpdesk.example/servicedeskv2/modules/aduan/api/print_ticket.jsp?";
        Uri.Builder query = new Uri.Builder();
        query.appendQueryParameter("TicketId", ticketId);
        String queryStr = query.build().getEncodedQuery();

        showProgress(true);
        ByteRequest request = new ByteRequest(hostUrl + queryStr,
                bytes -> {
                    try {
                        // An empty or null body means there is nothing to render, and the user
                        // sees the generic alert instead.
                        if (bytes != null && bytes.length > 0) {
                            mPdfView.fromBytes(bytes).load();
                        } else {
                            Toast.makeText(this, getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Sentry.captureException(e);
                        Toast.makeText(this, getString(R.string.alertAppCommand), Toast.LENGTH_LONG).show();
                    }
                    // Runs after both the success and failure branches, so the spinner never stays
                    // up.
                    showProgress(false);
                },
                error -> {
                    // Shows the HTTP status when the server answered and a separate message on
                    // timeout; the viewer stays empty.
                    if (error.networkResponse != null)
                        Toast.makeText(this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    if (error instanceof TimeoutError)
                        Toast.makeText(this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();

                    showProgress(false);
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Together with setShouldCache(false), this makes every view fetch a fresh copy of
                // the PDF.
                headers.put("Cache-Control", "no-cache");
                headers.put("X-Web-Token", sdToken);
                return headers;
            }
        };

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(CsGeneral.VOLLEY_TIME_OUT, CsGeneral.VOLLEY_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }
}
