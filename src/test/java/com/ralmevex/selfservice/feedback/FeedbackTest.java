/*
 * Robolectric tests that drive the app's feedback screens end to end against an in-process server:
 * the tab's menu, the list of my tickets, one ticket's details, replying, printing and sending new
 * feedback. Each test signs in or enters as a guest through the base class, then clicks rows and
 * buttons. It waits on the `host` for screens, toasts and list counts within `WAIT`, and reads the
 * results from `RecyclerView` rows. When a test seeds or checks the server's state, it holds the
 * lock on `server.state()`, because the app's requests are answered while the test runs. The
 * helpers at the end poll until a row is bound before reading it, so assertions never read
 * half-loaded lists.
 */
package com.ralmevex.selfservice.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevex.selfservice.AppTestBase;
import com.ralmevex.selfservice.FeedbackDetailActivity;
import com.ralmevex.selfservice.ListFeedbackActivity;
import com.ralmevex.selfservice.LoginActivity;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.MapsActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SendFeedbackActivity;
import com.ralmevex.selfservice.TicketViewerActivity;
import com.ralmevex.selfservice.adapter.RecyclerViewImageAdapter;
import com.ralmevex.selfservice.ds.DsBitmapWithMetadata;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.State;

/** The Feedback tab (F1), my tickets (F2), a ticket (F3), a reply (F4), its print (F5), new feedback (F6). */
public class FeedbackTest extends AppTestBase {
    /**
     * Application context used to build intents, reach system services and locate the files and
     * cache folders the app writes to.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps its roots for the process's life; under Robolectric each test has a new data folder. */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        // The static cache is read by reflection and cleared before each test, so `FileProvider`
        // URIs resolve against the current test's data folder instead of one cached from an
        // earlier test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    // ---- F1

    @Test
    public void feedbackTabOpensSendingAndMyTickets() {
        // `signIn` returns the main screen once the credentials are accepted; later steps navigate
        // from it.
        MainActivity main = signIn("aina", "Water2024");
        RecyclerView menu = feedbackTab(main);
        // A signed-in user gets two menu rows, in this order; row 0 sends and row 1 lists.
        assertEquals(List.of("Send Feedback", "View Feedback"), column(menu, R.id.txt_feedback_title));
        row(menu, 0).performClick();
        // Asserted non-null, so a screen that never appears within `WAIT` fails at this step.
        assertNotNull(host.awaitScreen(SendFeedbackActivity.class, WAIT));
        row(menu, 1).performClick();
        assertNotNull(host.awaitScreen(ListFeedbackActivity.class, WAIT));
    }

    @Test
    public void aGuestIsOfferedOnlySending() {
        // The guest path skips credentials entirely.
        click(startApp(), R.id.continue_as);
        RecyclerView menu = feedbackTab(host.awaitScreen(MainActivity.class, WAIT));
        // A guest's menu has only the sending row; `myTickets` (row 1) therefore works only after
        // signing in.
        assertEquals(List.of("Send Feedback"), column(menu, R.id.txt_feedback_title));
    }

    // ---- F2

    @Test
    public void myTicketsAreListedFilteredByStatusRefreshedAndOpened() {
        ListFeedbackActivity list = myTickets(signIn("aina", "Water2024"));
        RecyclerView tickets = list.findViewById(R.id.main_fb_list);
        awaitRows(tickets, 3);
        // Listed by ticket number, highest first: 1003, 1002, 1001.
        assertEquals(List.of("1003", "1002", "1001"), column(tickets, R.id.tv_ticket_id));
        assertEquals(List.of("New", "Closed", "Opened"), column(tickets, R.id.tv_ticket_status));

        AlertDialog filter = filterDialog(list);
        // `untick` clicks only a ticked item, so calling it on an already unticked status changes
        // nothing.
        untick(filter, "Closed");
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three tickets minus the one Closed ticket leaves two rows.
        awaitRows(tickets, 2);
        assertEquals(List.of("1003", "1001"), column(tickets, R.id.tv_ticket_id));

        synchronized (server.state()) {
            // Closed is still unticked in the filter, so after the refresh 1003 drops out too and
            // only 1001 remains.
            server.state().ticket(1003).statusId = 100; // the helpdesk closes it
        }
        // Calls the swipe listener directly instead of simulating a drag.
        list.onRefresh(); // pulled down
        awaitRows(tickets, 1);
        assertEquals(List.of("1001"), column(tickets, R.id.tv_ticket_id));

        filter = filterDialog(list); // the harmless mistake: nothing ticked
        // The dialog keeps the previous choice, so every status is unticked here, including
        // Closed, which `untick` skips.
        for (String status : list.getResources().getStringArray(R.array.filter_complaint)) untick(filter, status);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no status chosen, the empty view replaces the list rather than showing all tickets.
        assertTrue(host.await(() -> list.findViewById(R.id.fb_empty_view).isShown(), WAIT));
        assertFalse(tickets.isShown());
        filterDialog(list).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Select all
        awaitRows(tickets, 3);
        // All three return, and 1003 now shows as Closed after the server change above.
        assertEquals(List.of("Closed", "Closed", "Opened"), column(tickets, R.id.tv_ticket_status));

        // Position 2 is the last row, ticket 1001, given the descending order.
        row(tickets, 2).performClick();
        FeedbackDetailActivity ticket = host.awaitScreen(FeedbackDetailActivity.class, WAIT);
        assertEquals("Ticket #1001", text(ticket, R.id.lbl_ticket));
    }

    @Test
    public void theSpinnerTurnsUntilMyTicketsAreListed() throws InterruptedException {
        signIn("aina", "Water2024");
        // Started directly rather than from the tab, so the spinner is observed from the very
        // first frame.
        ListFeedbackActivity list = host.start(ListFeedbackActivity.class, null);
        SwipeRefreshLayout pull = list.findViewById(R.id.swipe_container);
        RecyclerView tickets = list.findViewById(R.id.main_fb_list);
        // Looked at after each turn of the main thread, so between the validation's answer and the list's.
        for (long end = System.currentTimeMillis() + WAIT; tickets.getAdapter().getItemCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            assertTrue("the spinner turns while the list loads", pull.isRefreshing());
            // Runs the main thread's pending work one batch at a time, so each asynchronous answer
            // is delivered separately and the spinner is checked in between.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, tickets.getAdapter().getItemCount());
        // Once rows are shown, the spinner must have been stopped.
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void aUserWithoutHelpdeskAccountIsRegisteredWithHisPassword() {
        synchronized (server.state()) {
            // `|=` sets the flag only for the matching user and leaves every other user's flag as
            // it was.
            for (State.User u : server.state().users) u.isVerified |= u.userName.equals("badrul"); // verified earlier
        }
        LoginActivity login = startApp();
        type(login, R.id.username, "badrul");
        type(login, R.id.password, "Secret123");
        ((CheckBox) login.findViewById(R.id.cbRemember)).setChecked(true);
        click(login, R.id.email_sign_in_button);
        ListFeedbackActivity list = myTickets(host.awaitScreen(MainActivity.class, WAIT));
        // The newly registered helpdesk user has no tickets, so the empty view is expected rather
        // than rows.
        assertTrue(host.await(() -> list.findViewById(R.id.fb_empty_view).isShown(), WAIT));
        synchronized (server.state()) {
            // Looked up by e-mail: the login name alone does not identify the helpdesk account.
            State.HelpdeskUser h = server.state().helpdeskUser("badrul@mail.test");
            assertNotNull("register_new_user.jsp should make badrul a helpdesk user", h);
            // The helpdesk account must carry the password typed at login, not a generated one.
            assertEquals("Secret123", h.password);
        }
    }

    // ---- F3

    @Test
    public void aTicketShowsItsDetailsUnitAttachmentsAndResponses() {
        signIn("aina", "Water2024");
        FeedbackDetailActivity ticket = openTicket(1001);
        // The ticket, classification and info sections must all be visible once loaded.
        for (int id : new int[]{R.id.ll_ticket, R.id.ll_class, R.id.ll_info}) assertTrue(ticket.findViewById(id).isShown());
        assertEquals("OPENED", text(ticket, R.id.tv_fbd_status));
        assertEquals("2026-12-02 09:14:05", text(ticket, R.id.tv_fbd_date));
        assertEquals("HAFIZ KAMAL", text(ticket, R.id.tv_fbd_officer));
        assertEquals("WATER SUPPLY OPERATIONS", text(ticket, R.id.tv_fbd_unit));
        assertEquals("Leaking pipe next to the meter. Water is pooling on the walkway.", text(ticket, R.id.tv_fbd_desc));

        RecyclerView files = ticket.findViewById(R.id.show_photo_grid_view2);
        awaitRows(files, 3);
        // `open` clicks each cell and returns the MIME type of the intent wrapped in the chooser,
        // so the order here follows the cells' order.
        assertEquals(List.of("image/jpeg", "image/jpeg", "application/pdf"), List.of(open(files, 0), open(files, 1), open(files, 2)));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each cell is a group whose child 0 is the thumbnail, child 1 a container holding the
            // spinner and child 2 the label.
            ViewGroup cell = (ViewGroup) row(files, i);
            labels.add(((TextView) cell.getChildAt(2)).getText().toString());
            // Widths 160, 160 and 96 come from the thumbnails the server returned, which shows
            // they were not replaced by a placeholder.
            assertEquals("the server's thumbnail", new int[]{160, 160, 96}[i], ((BitmapDrawable) ((ImageView) cell.getChildAt(0)).getDrawable()).getBitmap().getWidth());
            View spinner = ((ViewGroup) cell.getChildAt(1)).getChildAt(0);
            // The spinner in each cell hides only after that cell's file has finished loading.
            assertTrue("cell " + i + " still loading", host.await(() -> !spinner.isShown(), WAIT));
        }
        assertEquals(List.of("Leak at the meter", "Water on the walkway", "Inspection note"), labels);

        RecyclerView responses = ticket.findViewById(R.id.fbu_list);
        assertEquals(List.of("Hafiz Kamal", "Nurul Izzah", "Aina binti Rahman"), column(responses, R.id.tv_fbu_name));
        // The second response keeps its line break in the displayed text.
        assertEquals("Ticket passed to Water Supply Operations.\nPriority normal", column(responses, R.id.tv_fbu_content).get(1));
        assertEquals("Dec 03 2026, 3:30:00 PM", column(responses, R.id.tv_fbu_date).get(0));
    }

    @Test
    public void aClosedTicketHasNoReplyBoxAndOpensEachFileByItsType() {
        // The undated response is inserted at index 0, the front of the server's list.
        synchronized (server.state()) { // no date on the ticket, nor on an older response
            State.Ticket t = server.state().ticket(1002);
            t.dateCreated = null;
            State.Response undated = new State.Response();
            undated.usernamePublic = "Aina binti Rahman";
            undated.response = "Any news?";
            t.responses.add(0, undated);
        }
        signIn("aina", "Water2024");
        FeedbackDetailActivity ticket = openTicket(1002);
        assertEquals("CLOSED", text(ticket, R.id.tv_fbd_status));
        // A null creation date is shown as empty text rather than a formatted default.
        assertEquals("", text(ticket, R.id.tv_fbd_date));
        // The undated response, first on the server, is displayed second, below the dated one, and
        // has empty date text.
        assertEquals("", column(ticket.findViewById(R.id.fbu_list), R.id.tv_fbu_date).get(1));
        // A closed ticket hides both the reply box and its send button.
        assertFalse(ticket.findViewById(R.id.fb_response).isShown());
        assertFalse(ticket.findViewById(R.id.send_my_feedback).isShown());
        assertEquals("Nov 07 2026, 12:15:00 PM", column(ticket.findViewById(R.id.fbu_list), R.id.tv_fbu_date).get(0));
        RecyclerView files = ticket.findViewById(R.id.show_photo_grid_view2);
        awaitRows(files, 2);
        // Each file is opened with its own content type, including non-image types.
        assertEquals(List.of("application/pdf", "application/zip"), List.of(open(files, 0), open(files, 1)));
    }

    @Test
    public void aTicketNeedsItsIdAndAHelpdeskAccount() {
        signIn("aina", "Water2024");
        // Android runs nothing more of a screen that finishes in onCreate.
        FeedbackDetailActivity noId = Robolectric.buildActivity(FeedbackDetailActivity.class, new Intent(app, FeedbackDetailActivity.class)).create().get();
        assertEquals("No ticket selected", ShadowToast.getTextOfLatestToast());
        assertTrue(noId.isFinishing());

        synchronized (server.state()) {
            // Without a matching helpdesk account, the ticket screen's account check fails.
            server.state().helpdeskUsers.removeIf(h -> h.email.equals("aina@mail.test"));
        }
        FeedbackDetailActivity unknown = host.start(FeedbackDetailActivity.class, ticketIntent(1001));
        // The screen finishes asynchronously, after the failed check returns, so it is awaited
        // rather than asserted at once.
        assertTrue(host.await(unknown::isFinishing, WAIT));
        assertEquals("Unable to validate your helpdesk account", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoCellIsFoundByItsDescriptionPastOnesWithout() {
        // Two cells with local ids 1 and 2; only the second gets a description.
        ArrayList<DsBitmapWithMetadata> cells = new ArrayList<>();
        for (long id = 1; id <= 2; id++) {
            cells.add(new DsBitmapWithMetadata());
            cells.get(cells.size() - 1).setLocalId(id);
        }
        cells.get(1).setDescription("Leak at the meter");
        // The first cell has no description and is passed over; the match is at position 1,
        // returned boxed.
        assertEquals(Integer.valueOf(1), new RecyclerViewImageAdapter(startApp(), cells).getItemPositionByDesc("Leak at the meter"));
    }

    // ---- F4

    @Test
    public void aReplyShowsAmongTheResponses() {
        signIn("aina", "Water2024");
        FeedbackDetailActivity ticket = openTicket(1001);
        RecyclerView responses = ticket.findViewById(R.id.fbu_list);
        assertTrue(ticket.findViewById(R.id.fb_response).isShown());
        // With an empty reply nothing is sent; the 500 ms settle gives any stray request time to
        // show up in the response count below.
        click(ticket, R.id.send_my_feedback); // nothing typed: nothing sent
        host.settle(500);
        type(ticket, R.id.fb_response, "The side gate is open for the crew & the meter man.");
        click(ticket, R.id.send_my_feedback);
        // The ticket had three responses; the reply makes four.
        awaitRows(responses, 4);
        // The new reply is displayed first although the server appends it to its list.
        assertEquals("The side gate is open for the crew & the meter man.", column(responses, R.id.tv_fbu_content).get(0));
        assertEquals("Aina binti Rahman", column(responses, R.id.tv_fbu_name).get(0));
        // The reply box is cleared after a successful send.
        assertEquals("", text(ticket, R.id.fb_response));
        synchronized (server.state()) {
            assertEquals(4, server.state().ticket(1001).responses.size());
        }
    }

    // ---- F5

    @Test
    public void printShowsTheTicketsPdf() {
        // Signed in first, so the print screen gets a validated token.
        signIn("aina", "Water2024");
        FeedbackDetailActivity ticket = openTicket(1001);
        // Selects the print item in the ticket screen's options menu.
        shadowOf(ticket).clickMenuItem(R.id.action_ticket_print);
        TicketViewerActivity print = host.awaitScreen(TicketViewerActivity.class, WAIT);
        com.github.barteksc.pdfviewer.PDFView pdf = print.findViewById(R.id.ticket_pdf_view);
        // Polls until the PDF view has been given the document's bytes.
        assertTrue(host.await(() -> pdf.getDocumentBytes() != null, WAIT));
        // ISO-8859-1 maps every byte to exactly one character, so binary PDF content becomes a
        // searchable string without decoding errors.
        String doc = new String(pdf.getDocumentBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(doc.startsWith("%PDF") && doc.contains("Ticket 1001") && doc.contains("Unit: Water Supply Operations"));

        // Before validation the token is still empty: the server refuses it.
        host.start(TicketViewerActivity.class, new Intent(app, TicketViewerActivity.class).putExtra("TicketId", "1001").putExtra("SdToken", ""));
        // The empty token gets an HTTP 401 from the server, which the screen reports in a toast.
        awaitToast("Network error, server returned status code: 401");
    }

    // ---- F6

    @Test
    public void newFeedbackIsSentWithAPhotoAFileAndThePlaceAndThenListed() throws IOException {
        // Location and camera permissions, a camera feature and an enabled GPS provider with a
        // last-known fix are all set up before the form opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        LocationManager places = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(places).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.139);
        here.setLongitude(101.6869);
        here.setAccuracy(8f);
        shadowOf(places).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainActivity main = signIn("aina", "Water2024");
        RecyclerView menu = feedbackTab(main);
        row(menu, 0).performClick();
        SendFeedbackActivity send = host.awaitScreen(SendFeedbackActivity.class, WAIT);
        assertEquals("Aina binti Rahman", text(send, R.id.et_sf_name));
        // The fix is shown to six decimals with its accuracy in metres, for example 3.139 becomes
        // 3.139000 and 8f becomes 8 m.
        assertEquals("3.139000, 101.686900 (± 8 m)", text(send, R.id.tv_sf_location));

        attach(send, R.id.llPhoto); // the camera writes the photo where it was asked to
        // The camera intent carries the output URI where the photo must be written.
        Intent camera = launched(send);
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI path is the provider root `/files/` followed by the file's path; stripping the
        // root gives the path under `getFilesDir()`, where a PNG is written as the camera would.
        png(new File(app.getFilesDir(), photo.getPath().substring("/files/".length()))); // <files-path name="files">
        // `RESULT_OK` with an empty intent, since the photo is already at the requested location.
        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, new Intent());
        attach(send, R.id.llGalery); // the gallery hands back a picture
        Intent gallery = launched(send);
        File picked = png(new File(app.getCacheDir(), "walkway.png"));
        // A gallery pick returns the chosen file's URI as the result's data.
        shadowOf(send).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        attach(send, R.id.llGalery); // and a PDF
        gallery = launched(send);
        File note = new File(app.getCacheDir(), "note.pdf");
        try (FileOutputStream out = new FileOutputStream(note)) {
            // Minimal PDF bytes; the server's stored copy is later compared against them byte for
            // byte.
            out.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        }
        shadowOf(send).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
        RecyclerView files = send.findViewById(R.id.sf_photo_grid);
        // Photo, picture and PDF make three cells.
        awaitRows(files, 3);

        click(send, R.id.btn_sf_map);
        Intent mapIntent = launched(send);
        // The map screen is run on the same intent, and its result after Back is handed to the
        // form as if returned by the system.
        MapsActivity map = host.start(MapsActivity.class, mapIntent);
        map.onBackPressed();
        shadowOf(send).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // Leaving the map with Back keeps the location that was already shown.
        assertEquals("3.139000, 101.686900 (± 8 m)", text(send, R.id.tv_sf_location));

        click(send, R.id.btn_sf_send); // the harmless mistake: no description
        // Sending is blocked by an error on the empty description field.
        assertEquals("This field is required", String.valueOf(((TextView) send.findViewById(R.id.et_sf_description)).getError()));
        type(send, R.id.et_sf_address, "3 Jalan Melur");
        type(send, R.id.et_sf_description, "Burst pipe on the road & water everywhere");
        click(send, R.id.btn_sf_send);
        // A successful send finishes the form.
        assertTrue(host.await(send::isFinishing, WAIT));
        // The server numbers the new ticket 1005, the next after its existing tickets.
        assertEquals("Your feedback has been sent. Ticket no. 1005", ShadowToast.getTextOfLatestToast());
        synchronized (server.state()) {
            State.Ticket t = server.state().ticket(1005);
            assertEquals("aina@mail.test", t.owner);
            assertEquals("Burst pipe on the road & water everywhere", t.complainDetail);
            // Compared with a 1e-9 tolerance because coordinates are doubles.
            assertEquals(3.139, t.latitude, 1e-9);
            assertEquals(101.6869, t.longitude, 1e-9);
            assertEquals(3, t.attachments.size());
            // A camera photo is described by its sequence number, a gallery picture by its file
            // name.
            assertEquals("Photo 1", t.attachments.get(0).description);
            assertEquals("walkway.png", t.attachments.get(1).description);
            assertEquals("application/pdf", t.attachments.get(2).contentType);
            // The attachment's stored bytes match the written PDF exactly.
            assertEquals("%PDF-1.4\n%%EOF\n", new String(t.attachments.get(2).bytes(), StandardCharsets.US_ASCII));
        }

        ListFeedbackActivity list = myTickets(main);
        RecyclerView tickets = list.findViewById(R.id.main_fb_list);
        awaitRows(tickets, 4);
        // The new ticket, with the highest number, heads the list with status New.
        assertEquals("1005", column(tickets, R.id.tv_ticket_id).get(0));
        assertEquals("New", column(tickets, R.id.tv_ticket_status).get(0));
    }

    @Test
    public void newFeedbackChecksItsFormAndTheDevice() {
        MainActivity main = signIn("aina", "Water2024");
        row(feedbackTab(main), 0).performClick();
        SendFeedbackActivity send = host.awaitScreen(SendFeedbackActivity.class, WAIT);
        // No location permission was granted in this test, so no fix is shown.
        assertEquals("Location not available yet", text(send, R.id.tv_sf_location)); // no permission
        click(send, R.id.btn_sf_map);
        // The map button reports the missing location in a toast instead of opening the map.
        assertEquals("Location not available yet", ShadowToast.getTextOfLatestToast());
        attach(send, R.id.llPhoto);
        // No camera feature is declared here, so choosing the camera only shows a toast.
        assertEquals("This device has no camera", ShadowToast.getTextOfLatestToast());

        // A name of only a space counts as empty.
        type(send, R.id.et_sf_name, " ");
        // The typed address fails the form's e-mail check.
        type(send, R.id.et_sf_email, "aina@mail");
        type(send, R.id.et_sf_description, "No water");
        click(send, R.id.btn_sf_send);
        assertEquals("This field is required", String.valueOf(((TextView) send.findViewById(R.id.et_sf_name)).getError()));
        assertEquals("Please enter a valid e-mail address", String.valueOf(((TextView) send.findViewById(R.id.et_sf_email)).getError()));
        // Both field errors block sending; after settling, the form is still open and the server
        // has no ticket 1005.
        host.settle(500);
        assertFalse(send.isFinishing());
        synchronized (server.state()) {
            assertNull(server.state().ticket(1005));
        }
    }

    // ---- helpers

    private RecyclerView feedbackTab(MainActivity main) {
        // The feedback list appears only after the tab switch is processed, so it is awaited
        // before being returned.
        click(main, R.id.navigation_feedback);
        assertTrue(host.await(() -> main.findViewById(R.id.main_feedback_list) != null, WAIT));
        return main.findViewById(R.id.main_feedback_list);
    }

    private ListFeedbackActivity myTickets(MainActivity main) {
        // Row 1 is the list of my tickets, which is present only for signed-in users.
        row(feedbackTab(main), 1).performClick();
        ListFeedbackActivity list = host.awaitScreen(ListFeedbackActivity.class, WAIT);
        assertNotNull(list);
        return list;
    }

    private Intent ticketIntent(long id) {
        // Boxing with `Long.valueOf` makes Java pick the `Serializable` overload of `putExtra`,
        // not the primitive `long` one, so the extra is stored as a `Long` object.
        return new Intent(app, FeedbackDetailActivity.class).putExtra("ticketId", Long.valueOf(id)); // as TicketDataAdapter puts it
    }

    private FeedbackDetailActivity openTicket(long id) {
        FeedbackDetailActivity ticket = host.start(FeedbackDetailActivity.class, ticketIntent(id));
        RecyclerView responses = ticket.findViewById(R.id.fbu_list);
        // The ticket counts as opened only when its unit text is filled, at least one response is
        // bound and all three sections are visible, meaning details and responses have both
        // loaded.
        assertTrue(host.await(() -> text(ticket, R.id.tv_fbd_unit).length() > 0 && responses.getAdapter().getItemCount() > 0
                && ticket.findViewById(R.id.ll_ticket).isShown() && ticket.findViewById(R.id.ll_class).isShown() && ticket.findViewById(R.id.ll_info).isShown(), WAIT));
        return ticket;
    }

    private AlertDialog filterDialog(ListFeedbackActivity list) {
        shadowOf(list).clickMenuItem(R.id.action_filter);
        // A 200 ms settle lets the dialog show before the shadow is asked for the latest dialog.
        host.settle(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void untick(AlertDialog dialog, String status) {
        // The item's position comes from the filter array, assumed to list statuses in the same
        // order as the dialog.
        int i = List.of(dialog.getContext().getResources().getStringArray(R.array.filter_complaint)).indexOf(status);
        // The check first makes the call a no-op for an already unticked status, since a click
        // toggles.
        if (dialog.getListView().isItemChecked(i)) dialog.getListView().performItemClick(dialog.getListView().getChildAt(i), i, i);
    }

    private void attach(SendFeedbackActivity send, int source) {
        click(send, R.id.btn_sf_attach);
        // The button shows a bottom sheet fragment found by its tag; the chosen source is clicked
        // inside its dialog.
        DialogFragment sheet = (DialogFragment) send.getSupportFragmentManager().findFragmentByTag("AttachmentSourceSheet");
        sheet.getDialog().findViewById(source).performClick();
        host.settle(200);
    }

    /** The intent the screen started for a result (the host's copy of it is taken off too). */
    private Intent launched(Activity activity) {
        // The host's copy is taken off so later `host.nextStarted()` calls, such as in `open`, do
        // not see this intent.
        host.nextStarted();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static File png(File file) throws IOException {
        // A 40×30 solid-colour image, enough for the app to decode as a real PNG.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The type the attachment's viewer is asked to open (the file has been downloaded by then). */
    private String open(RecyclerView files, int position) {
        // A one-element array lets the lambda hand the started intent out.
        Intent[] chooser = new Intent[1];
        assertTrue(host.await(() -> {
            // The cell is clicked again on each poll because the viewer is started only after the
            // download completes.
            row(files, position).performClick();
            return (chooser[0] = host.nextStarted()) != null;
        }, WAIT));
        // The chooser wraps the viewer intent in `EXTRA_INTENT`; its type is what the screen chose
        // for the file.
        return ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getType();
    }

    private void awaitRows(RecyclerView list, int count) {
        assertTrue("expected " + count + " rows", host.await(() -> list.getAdapter().getItemCount() == count, WAIT));
        // The extra settle lets the rows for the new count be laid out before callers read them.
        host.settle(300);
    }

    private View row(RecyclerView list, int position) {
        // Waits until the position has a bound view holder, since rows are laid out after the
        // adapter changes.
        assertTrue(host.await(() -> list.findViewHolderForAdapterPosition(position) != null, WAIT));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> column(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Reads every adapter position through `row`, so each row is awaited; `id` must name a
        // `TextView` in every row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        return out;
    }
}
