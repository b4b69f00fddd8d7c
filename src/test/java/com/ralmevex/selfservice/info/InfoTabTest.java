/*
 * Robolectric tests for the Info tab's pager of alerts, announcements and news, and for the screen
 * showing one news article, run against an in-process server whose lists each test may edit under
 * the state's lock. `openInfo` switches to the tab while holding that lock, so the pages exist
 * before any answer arrives. `pager`, `list` and `count` then find each page's list, and `row`
 * joins a row's texts with `|` so several fields are checked in one assertion. Announcement
 * pictures load through Picasso, so their wait also advances the main looper's clock.
 */
package com.ralmevex.selfservice.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralmevex.selfservice.AppTestBase;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.ViewNewsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.State;

/** I1 (the Info tab's three pages) and I2 (one news article), against the stand-in's alerts, announcements and news. */
public class InfoTabTest extends AppTestBase {

    @Test
    public void infoTabFillsItsThreePagesAndRefreshesAfterSwitchingTabs() {
        MainActivity main = signIn("aina", "Water2024");
        openInfo(main);
        // `list` waits until the page's list exists and is shown before returning it.
        RecyclerView alerts = list(main, R.id.alert_list);
        assertTrue(host.await(() -> count(alerts) == 4, WAIT));
        // Three fields of the first alert, joined with `|` by `row`.
        assertEquals("Kuala Selatan|Dec 16 2026, 8:30:00 AM|Scheduled pipe replacement at Jalan Cempaka. "
                + "Supply interrupted from 9:00 am to 5:00 pm on 18 December.", row(alerts, 0, R.id.txt_district, R.id.txt_event_date, R.id.txt_event_desc));
        assertEquals("Bukit Hijau", row(alerts, 1, R.id.txt_district));

        // Announcements: each picture comes from the stand-in through Picasso; a linked one opens its link.
        pager(main).setCurrentItem(1);
        // A short settle lets the pager bind the newly selected page.
        host.settle(100);
        RecyclerView announcements = main.findViewById(R.id.announcement_list);
        assertEquals(3, count(announcements));
        // Both pictures must be Picasso's drawable, not a placeholder, before the link is clicked.
        assertTrue("pictures loaded", awaitWithClock(() -> picture(announcements, 0) && picture(announcements, 1)));
        image(announcements, 1).performClick();
        // Clicking a linked picture starts a view intent for that link.
        Intent link = host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://utility-portal.example/e-billing", link.getDataString());

        pager(main).setCurrentItem(2);
        host.settle(100);
        RecyclerView news = main.findViewById(R.id.news_list);
        assertEquals(3, count(news));
        // The news date uses its own pattern, different from the alerts' pattern.
        assertEquals("New treatment plant opens in Tanjung Permai|Dec 2026, 14 10:00:00 AM", row(news, 0, R.id.txt_news_title, R.id.txt_news_date));

        // Away to More, the server's lists change, back to Info: the pages show the new lists.
        main.findViewById(R.id.navigation_more).performClick();
        // Leaving the tab lets the changes below be picked up when the tab is opened again.
        host.settle(300);
        synchronized (server.state()) {
            // A new alert is added and the third news item removed, so reopening must fetch both
            // lists again.
            State.Alert alert = new State.Alert();
            alert.id = 305;
            alert.districtId = 2;
            alert.updateDate = "2026-12-17 06:15:00";
            alert.eventDesc = "Reservoir cleaning tonight.";
            server.state().alerts.add(alert);
            server.state().news.remove(2);
        }
        openInfo(main);
        RecyclerView newsAgain = list(main, R.id.news_list);
        // Two news items remain after the removal.
        assertTrue(host.await(() -> count(newsAgain) == 2, WAIT));
        assertEquals("Counter hours during the holidays", row(newsAgain, 1, R.id.txt_news_title));
        pager(main).setCurrentItem(0);
        host.settle(100);
        RecyclerView alertsAgain = main.findViewById(R.id.alert_list);
        // Four alerts plus the added one; the added alert is listed first.
        assertEquals(5, count(alertsAgain));
        assertEquals("Tanjung Permai|Dec 17 2026, 6:15:00 AM|Reservoir cleaning tonight.",
                row(alertsAgain, 0, R.id.txt_district, R.id.txt_event_date, R.id.txt_event_desc));
    }

    @Test
    public void emptyListsShowTheirEmptyTextAndUnlinkedPicturesOpenNothing() {
        synchronized (server.state()) {
            // Emptied so both lists show their empty views.
            server.state().alerts.clear();
            server.state().news.clear();
            // Enough pictures that rows get recycled while scrolling; every second one has no link.
            for (int i = 0; i < 6; i++) {
                State.Announcement a = new State.Announcement();
                // Ids from 410 upwards; even indexes get a link and odd ones get none.
                a.id = 410 + i;
                a.imgUrl = "https://apps2.utility-portal.example/selfsvc/images/extra" + i + ".png";
                a.hyperlink = i % 2 == 0 ? "https://utility-portal.example/extra" + i : null;
                server.state().announcements.add(a);
            }
        }
        MainActivity main = signIn("aina", "Water2024");
        openInfo(main);
        // Only waits, without asserting, so the empty-view check below reports any failure.
        host.await(() -> main.findViewById(R.id.alert_list) != null, WAIT);
        RecyclerView alerts = main.findViewById(R.id.alert_list);
        // Looked up from the list's parent so it is the empty view beside this list.
        View noAlerts = ((View) alerts.getParent()).findViewById(R.id.empty_view);
        assertTrue(host.await(noAlerts::isShown, WAIT));
        assertEquals("No alerts at the moment", ((TextView) noAlerts).getText().toString());
        pager(main).setCurrentItem(2);
        host.settle(100);
        assertTrue(main.findViewById(R.id.news_empty_view).isShown());

        pager(main).setCurrentItem(1);
        RecyclerView announcements = main.findViewById(R.id.announcement_list);
        // The server's three original announcements come first, then the six added ones,
        // alternating linked and unlinked, for nine rows in total.
        String[] links = {"https://utility-portal.example/pay-online", "https://utility-portal.example/e-billing", null,
                "https://utility-portal.example/extra0", null, "https://utility-portal.example/extra2", null,
                "https://utility-portal.example/extra4", null};
        assertEquals(links.length, count(announcements));
        for (int i = 0; i < links.length; i++) {
            // Scrolled to first so the position has a bound, possibly recycled, holder with that
            // row's own click handling.
            announcements.scrollToPosition(i);
            host.settle(50);
            announcements.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.img_announcement).performClick();
            Intent opened = host.nextStarted();
            // `nextStarted` gives null when a click starts nothing, which is expected for unlinked
            // rows.
            assertEquals("row " + i, links[i], opened == null ? null : opened.getDataString());
        }
    }

    @Test
    public void aNewsRowOpensItsArticle() {
        // The HTML holds `%` and `#` characters, which a data: URL would need escaped; the check
        // compares the exact string the web view received.
        String html = "<html><body><h2 style=\"color:#0a5ea8\">Counter hours during the holidays</h2><p>100% of counters close at 1:00 pm.</p></body></html>";
        synchronized (server.state()) {
            server.state().news.get(1).content = html;
        }
        MainActivity main = signIn("aina", "Water2024");
        openInfo(main);
        host.await(() -> main.findViewById(R.id.view_pager_info) != null, WAIT);
        pager(main).setCurrentItem(2);
        RecyclerView news = list(main, R.id.news_list);
        assertTrue(host.await(() -> count(news) == 3, WAIT));
        news.findViewHolderForAdapterPosition(1).itemView.performClick();
        ViewNewsActivity article = host.awaitScreen(ViewNewsActivity.class, WAIT);
        // Row 1 passes its news id, 502, in the intent.
        assertEquals(502, article.getIntent().getIntExtra("NEWS_ID", 0));
        ViewGroup content = article.findViewById(android.R.id.content);
        // The article's web view is added to the content area once the article loads.
        assertTrue(host.await(() -> content.getChildCount() == 1, WAIT));
        assertEquals(html, shadowOf((WebView) content.getChildAt(0)).getLastLoadDataWithBaseURL().data); // as HTML, not a data: URL
    }

    @Test
    public void aNewsItemTheServerNoLongerHasShowsAMessageAndStaysBlank() {
        // No sign-in: the article screen is opened on its own.
        startApp();
        ViewNewsActivity article = host.start(ViewNewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewNewsActivity.class).putExtra("NEWS_ID", 599));
        assertTrue(host.await(() -> ShadowToast.getTextOfLatestToast() != null, WAIT));
        assertEquals("Invalid code or code has expired.", ShadowToast.getTextOfLatestToast());
        // Nothing is added to the content area after the error.
        assertEquals(0, ((ViewGroup) article.findViewById(android.R.id.content)).getChildCount());
    }

    /** Opens the Info tab; a real network answers after the tab's first frame, the stand-in on this host could answer before. */
    private void openInfo(MainActivity main) {
        synchronized (server.state()) {
            // Holding the state's lock while the tab switches and its pager fills keeps any
            // request that needs the state waiting until the pages exist.
            main.findViewById(R.id.navigation_info).performClick();
            host.await(() -> pager(main) != null && pager(main).getChildCount() > 0, WAIT);
        }
    }

    private static ViewPager pager(MainActivity main) {
        return main.findViewById(R.id.view_pager_info);
    }

    private static int count(RecyclerView list) {
        // Returns -1 for a missing, adapterless or hidden list, so a wait for a count never
        // matches a list on a page that is not shown.
        return list == null || list.getAdapter() == null || !list.isShown() ? -1 : list.getAdapter().getItemCount();
    }

    /** The list once the page holding it is shown. */
    private RecyclerView list(MainActivity main, int id) {
        // Waits until the list is present and shown, which `count` reports as a value of zero or
        // more.
        host.await(() -> count(main.findViewById(id)) >= 0, WAIT);
        return main.findViewById(id);
    }

    private static String row(RecyclerView list, int position, int... ids) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            // The separator goes only between values, for example "A|B|C" for three ids.
            out.append(out.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
        }
        return out.toString();
    }

    private static ImageView image(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_announcement);
    }

    /** Picasso's drawable (not the placeholder) holding the server's picture, fitted to the row. */
    private static boolean picture(RecyclerView list, int position) {
        ImageView view = image(list, position);
        // Matched by simple class name, since Picasso's drawable class is not public.
        return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    /** Waits while the host's clock moves with real time (Picasso hands finished pictures over after a delay). */
    private boolean awaitWithClock(java.util.function.BooleanSupplier condition) {
        return host.await(() -> {
            // Each poll advances the main looper's clock by 50 ms, so delayed hand-overs run while
            // real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, WAIT);
    }
}
