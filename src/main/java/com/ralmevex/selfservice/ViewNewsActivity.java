/*
 * Shows the HTML content of one news item, fetched from the server by the NEWS_ID extra. onCreate
 * makes a WebView in code but sets it as the content view only when getNewsDetails' request
 * answers with content. Until then, and for a missing or non-positive id, the screen stays empty.
 * Failures show a toast instead; onDestroy frees the WebView and the up button finishes the
 * screen.
 */
package com.ralmevex.selfservice;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmevex.selfservice.constant.CsGeneral;
import com.ralmevex.selfservice.utils.SingletonRequest;

import io.sentry.Sentry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewNewsActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        // A plain WebViewClient keeps clicked links loading inside this WebView instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());

        // A missing extra gives 0, which sends no request, and so does any negative id.
        Integer newsId = getIntent().getIntExtra("NEWS_ID", 0);
        if(newsId >0)
            SingletonRequest.getInstance(ViewNewsActivity.this).addToRequestQueue(getNewsDetails(newsId));
    }

    private JsonObjectRequest getNewsDetails(Integer newsId) {

        Uri.Builder builder = new Uri.Builder();
        // The id travels as the newsid query parameter, and the POST sends no JSON object.
        builder.appendQueryParameter("newsid", newsId.toString());
        String query = builder.build().getQuery();

        String url = "https://apps2.selfservice.example/selfsvc/modules/alert/api/get_news_content.jsp?" + query;

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                null,
                response -> {
                    // 9 stays when authResult.isSuccess is not "true" or the JSON cannot be read,
                    // 8 marks a null response, and 1 is set once newsContent is read.
                    int result = 9;
                    String htmlContent = "";
                    if (response == null) {
                        result = 8;
                    } else {
                        try {
                            JSONObject authResult = new JSONObject(response.getString("authResult"));
                            if(authResult.get("isSuccess").toString().equals("true")) {
                                htmlContent = response.get("newsContent").toString();
                                result = 1;
                            }
                        } catch (JSONException e) {
                            Sentry.captureException(e);
                        }
                    }

                    switch(result) {
                        case 1:
                            // Loaded as HTML, not as a data: URL, so '#' and '%' in it stay text.
                            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                            setContentView(webView);
                            break;
                        case 8:
                            Toast.makeText(ViewNewsActivity.this, getString(R.string.alertNetwork0), Toast.LENGTH_SHORT).show();
                            break;
                        // Every result except 1 and 8, including 9, shows the alertCodeNotValid
                        // toast.
                        case 18:
                        default:
                            Toast.makeText(ViewNewsActivity.this, getString(R.string.alertCodeNotValid), Toast.LENGTH_SHORT).show();
                            break;
                    }
                },
                error -> {
                    // Errors only show a toast, with the status code when a response came back or
                    // the timeout text, and the screen stays empty.
                    if (error.networkResponse != null) {
                        Toast.makeText(ViewNewsActivity.this, getString(R.string.alertNetwork1) + error.networkResponse.statusCode, Toast.LENGTH_SHORT).show();
                    }
                    if (error instanceof TimeoutError) {
                        Toast.makeText(ViewNewsActivity.this, getString(R.string.alertTimeout), Toast.LENGTH_SHORT).show();
                    }
                }) {

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("X-Web-Token", SplashActivity.mUser.getPublicToken());
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                CsGeneral.VOLLEY_TIME_OUT,
                CsGeneral.VOLLEY_RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonRequest;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView whether or not it was ever shown, since onCreate creates it even
        // when no request is sent.
        if(webView!=null)
            webView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up arrow closes this screen rather than moving to a parent activity.
            case android.R.id.home:
                finish();
                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }
}
