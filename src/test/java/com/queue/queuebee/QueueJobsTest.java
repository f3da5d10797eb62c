/*
 * Drives the queue app end to end under Robolectric through a Host, checking number taking, status
 * tracking, cancel, QR and NFC entry, and push handling against the server held in the static
 * Host.server. Most tests build a fresh Host with signedIn(), which chains start() and signUp(),
 * then act through the helper steps at the bottom; these tap rows, menus and dialogs and wait with
 * host.until or host.settle for the next screen. Because Host.server is static, queue state can
 * carry over between tests, so expected numbers are taken relative to a printed ticket or a
 * drained service. Tickets are read back from QBService.qLibrary by the index in the ticket
 * screen's intent.
 */
package com.queue.queuebee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.QBranch;
import com.queue.queuebeelib.model.QTicket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import queueserver.QueueServer;

/** Taking a number, its status, cancel, QR scan, NFC tag and push, from the start. */
@RunWith(RobolectricTestRunner.class)
public class QueueJobsTest {

    /**
     * TAG names the server queue that the Ampang branch's numbers come from: takeNumber expects a
     * number taken in the app to follow a paper ticket printed on TAG.
     */
    static final String TAG = "QBTAG-MY-1001", AMPANG = "Bank Alpha Jalan Ampang";

    @Test
    public void takeNumber() {
        Host host = signedIn();
        // The server keeps its count across tests, so the expected number comes from a paper
        // ticket printed just before rather than from a fixed value.
        String before = Host.server.printPaperTicket(TAG, 1).qno();
        QTicket ticket = take(host, AMPANG, 0);
        // For example, a paper ticket "A041" gives parseInt("041") = 41, plus 1 is 42, formatted
        // as "A042".
        assertEquals(String.format("A%03d", Integer.parseInt(before.substring(1)) + 1), ticket.getMyQueueNumber());
        // Service row 0 is expected to be Account Opening, shown on the line after the number.
        assertTrue(host.screen(), host.top() instanceof Ticket_ && host.screen().contains(ticket.getMyQueueNumber() + "\n  Account Opening"));
        // The first number this user keeps is expected in slot 0.
        assertEquals(0, ticket.getArrayindex());
    }

    @Test
    public void ticketStatusFollowsTheCounter() {
        Host host = signedIn();
        // Service 2 is emptied first so that the 11 paper tickets below are exactly the people
        // ahead of the app's number.
        drain(2);
        String[] paper = new String[11];
        for (int i = 0; i < 11; i++) paper[i] = Host.server.printPaperTicket(TAG, 2).qno();
        QTicket ticket = take(host, AMPANG, 1);
        // The drawer belongs to the first screen on the host's stack, beneath the ticket screen;
        // its first ticket slot is titled "number @branch".
        MenuItem item = drawerItem(host.stack.get(0).get().findViewById(R.id.nav_view), R.id.nav_ticket1);
        assertTrue(item.isVisible() && item.getTitle().toString().equals(ticket.getMyQueueNumber() + " @" + AMPANG));
        assertTrue(host.screen(), host.screen().contains("Waiting\n  11\n") && host.screen().contains("You may leave and come back later."));
        // Two calls serve paper[0] and then paper[1], leaving 9 waiting, which is the threshold
        // for "come back now".
        next(host, 2, "Counter 1");
        assertTrue(host.screen(), host.screen().contains("Now serving\n  " + paper[1] + "\n  Waiting\n  9\n")
                && host.screen().contains("Please come back to the branch now."));
        // Eight called in all leaves 3 waiting, which brings the "be ready" message and
        // notification id 1.
        next(host, 6, "Counter 1");
        assertTrue(host.screen(), host.screen().contains("Waiting\n  3\n") && host.screen().contains("Please be ready, your turn is near."));
        assertEquals("Please be ready, your turn is near.", text(notification(host, 1)));
        // Four more calls reach 12: the 11 paper tickets and then the app's number, called at
        // Counter 2.
        next(host, 4, "Counter 2");
        assertTrue(host.screen(), host.screen().contains("Counter 2 is calling your number now") && !host.screen().contains("Cancel"));
        assertEquals("Counter 2 is calling your number now", text(notification(host, 9990)));
        // The call alert is expected to post notification 9990 again after it is cleared, until
        // the user taps the alert view (ll_alert); after that, clearing keeps it gone.
        manager(host).cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(notification(host, 9990));
        host.tap(R.id.ll_alert);
        manager(host).cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(notification(host, 9990));
        // One further call moves past the app's number, which ends the ticket with the feedback
        // screen and hides the drawer slot.
        next(host, 1, "Counter 2");
        host.until("feedback", () -> host.top() instanceof FeedbackActivity);
        assertFalse(item.isVisible());
    }

    @Test
    public void cancelNumber() {
        Host host = signedIn();
        String qno = take(host, AMPANG, 2).getMyQueueNumber();
        host.menu(R.id.action_cancel);
        assertEquals("Confirm to cancel your queue?", host.dialogText());
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.until("home", () -> host.top() instanceof Home_);
        assertFalse(drawerItem(host.top().findViewById(R.id.nav_view), R.id.nav_ticket1).isVisible());
        // Calls service 3 until the server answers "-", its empty reply, and checks that the
        // cancelled number never comes up; service row 2 pairs with service 3, as rows 0 and 1
        // pair with services 1 and 2 elsewhere.
        for (String n; !(n = Host.server.callNext(TAG, 3, "Counter 1")).equals("-"); ) assertNotEquals(qno, n);
    }

    @Test
    public void scanBranchQrCode() {
        Host host = start(new Host());
        // Scanning works without signing in; this tag is expected to open the Bangsar branch.
        scan(host, "QBTAG-MY-1002");
        host.until("branch", () -> host.top() instanceof Branch_ && host.screen().contains("Teller"));
        assertTrue(host.screen(), host.screen().contains("Bank Alpha Bangsar"));
    }

    @Test
    public void scanRules() {
        Host host = signedIn();
        // With the camera permission denied, scan() returns early because the scanner screen never
        // opens, and no dialog is expected.
        host.denied.add(Manifest.permission.CAMERA);
        scan(host, "QBTAG-MY-1002");
        assertTrue(host.screen(), host.top() instanceof Home_ && host.dialog() == null);
        host.denied.clear();
        QueueServer.PaperTicket paper = Host.server.printPaperTicket(TAG, 1);
        // A paper ticket's qinfo text, scanned, is expected to open that ticket in the app.
        scan(host, paper.qinfo());
        host.until("ticket", () -> host.top() instanceof Ticket_ && host.screen().contains(paper.qno()));
        host.menu(android.R.id.home);
        scan(host, "NOT-A-QUEUE-CODE");
        assertEquals("Unable to process the given QR/Barcode!", host.dialogText());
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Home_ opens the branch of a tag reply without a machine id, as ProcessMachineTag does: none opens
        host.top().startActivityForResult(new Intent(host.app, Branch_.class).putExtra("tag_info", "node.example,0,20000&machid="), Home_.REQUEST_BRANCH);
        assertTrue(host.settle().screen(), host.top() instanceof Home_);
    }

    @Test
    public void nfcTagOpensBranch() {
        // The reader is on, and the user is signed up after start so that the tag can open its
        // branch.
        Host host = signUp(start(nfc(new Host(), true)));
        host.newIntent(tag(host, 0x04, 0xD5, 0xE6, 0xF7));
        host.until("branch", () -> host.top() instanceof Branch_ && host.screen().contains("Bank Alpha Bangsar"));
        // Going home and then restarting with a second tag id checks that a tag arriving in a
        // fresh launch intent is handled too.
        host.menu(android.R.id.home).restart(tag(host, 0x04, 0xA1, 0xB2, 0xC3));
        host.until("branch", () -> host.top() instanceof Branch_ && host.screen().contains(AMPANG));
    }

    @Test
    public void nfcRules() {
        Host host = start(nfc(new Host(), false));
        drawer(host, R.id.nav_nfc);
        assertEquals("Please turn on the NFC reader in your device setting!", ShadowToast.getTextOfLatestToast());
        // While the reader is off, a tag intent is expected to leave the home screen in place.
        host.newIntent(tag(host, 0x04, 0xD5, 0xE6, 0xF7));
        assertTrue(host.top() instanceof Home_);
        shadowOf(NfcAdapter.getDefaultAdapter(host.app)).setEnabled(true);
        // A tech-discovered intent with no EXTRA_ID gives the "No tag found." toast.
        host.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setClass(host.app, Home_.class));
        assertEquals("No tag found.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof Home_);
    }

    @Test
    public void pushUpdatesTicket() {
        Host host = signedIn();
        QTicket ticket = take(host, AMPANG, 0);
        host.menu(android.R.id.home);
        // For-loop order matters: the body calls next, then the update asserts the reply was not
        // "-", so draining the queue without reaching the ticket fails instead of looping forever.
        for (String n = ""; !n.equals(ticket.getMyQueueNumber()); assertNotEquals("-", n)) n = Host.server.callNext(TAG, 1, "Counter 3");
        // Status 1 is expected to post notification 9990 with the push's msg text and bring the
        // ticket screen forward.
        host.push(push("qstatus", ticket, 1));
        assertEquals("Your number is called", text(notification(host, 9990)));
        host.until("ticket", () -> host.top() instanceof Ticket_);
        assertTrue(host.screen(), host.screen().contains("Counter 3 is calling your number now"));
    }

    @Test
    public void pushRules() {
        Host host = signedIn();
        QTicket ticket = take(host, AMPANG, 0);
        // A status-0 push for the current transaction is expected to post no call alert.
        host.push(push("qstatus", ticket, 0));
        assertNull(notification(host, 9990));
        // a new transaction id redraws the screen once; a later status of it gives the short-wait alert
        for (Thread loop : Thread.getAllStackTraces().keySet()) if (loop.getName().equals("QueueStatusLoop")) loop.interrupt(); // no poll between
        String moved = "&qno=" + ticket.getMyQueueNumber() + "&transid=" + (ticket.getTransactionId() + 1) + "&stts=0&ttlwait=";
        // Settling after each push lets the app handle the first before the second arrives;
        // ttlwait is 0 and then 1.
        host.push(new RemoteMessage("queuebee", Map.of("type", "qstatus", "qdata", moved + 0), null)).settle();
        host.push(new RemoteMessage("queuebee", Map.of("type", "qstatus", "qdata", moved + 1), null)).settle();
        assertNotNull(notification(host, 1));
        host.menu(android.R.id.home);
        // A push of type "promo" carrying status 1 is expected neither to alert nor to change the
        // stored ticket, whose status stays 0.
        host.push(push("promo", ticket, 1));
        assertNull(notification(host, 9990));
        assertTrue(host.settle().top() instanceof Home_);
        assertEquals(0, QBService.qLibrary.GetTicket(0).getTicketStatus());
    }

    @Test
    public void takeNumberRefusals() {
        Host host = new Host();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(3.1073);
        location.setLongitude(101.6067);
        // A fixed last known GPS fix that the test expects to be too far from both Cheras and
        // Bangsar; at Ampang, the sign-in refusal comes first.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        start(host);
        openBranch(host, AMPANG).tapRow(R.id.rv_service, 0);
        assertEquals("Please sign in first!", host.dialogText());
        host.menu(android.R.id.home);
        signUp(host);
        String far = "We're sorry, you are not allowed to take any number as your current location is too far from us!";
        openBranch(host, "City Clinic Cheras").tapRow(R.id.rv_service, 0);
        assertEquals(far, host.dialogText());
        host.menu(android.R.id.home).tapRow(R.id.rv_list, 0);
        openBranch(host, "Bank Alpha Bangsar").tapRow(R.id.rv_service, 0);
        assertEquals(far, host.dialogText());
    }

    @Test
    public void twoNumbersAtMostKeptAcrossStarts() {
        Host host = signedIn();
        String first = take(host, AMPANG, 0).getMyQueueNumber();
        host.menu(android.R.id.home);
        String second = take(host, AMPANG, 1).getMyQueueNumber();
        host.menu(android.R.id.home);
        // A third number, while two are kept, is refused by the app.
        openBranch(host, AMPANG).tapRow(R.id.rv_service, 2);
        assertEquals("Sorry, you are NOT allowed to queue more than 2 branches concurrently!", host.dialogText());
        // After the restart the first kept number is expected to reopen, and both drawer slots to
        // come back in the order the numbers were taken.
        host.answerDialog(DialogInterface.BUTTON_POSITIVE).menu(android.R.id.home).restart();
        host.until("ticket", () -> host.top() instanceof Ticket_);
        assertTrue(host.screen(), host.screen().contains(first));
        host.menu(android.R.id.home);
        NavigationView nav = host.top().findViewById(R.id.nav_view);
        assertEquals(second + " @" + AMPANG, drawerItem(nav, R.id.nav_ticket2).getTitle().toString());
        assertTrue(drawerItem(nav, R.id.nav_ticket1).isVisible() && drawerItem(nav, R.id.nav_ticket2).isVisible());
    }

    // ---------------------------------------------------------------- the user's steps

    /** From the launcher: Malaysia chosen, the branch list showing. */
    static Host start(Host host) {
        // Shown as a step so every test starts through the same country choice.
        return host.chooseFirstCountry();
    }

    /** A new account signed up through the drawer header. */
    static Host signUp(Host host) {
        // nanoTime makes the address new on each call, so sign-up never meets an account left by
        // an earlier test on the shared server.
        return host.signUp("ann" + System.nanoTime() + "@mail.example", "Ann Lee", "", "pw1");
    }

    static Host signedIn() {
        return signUp(start(new Host()));
    }

    static Host openBranch(Host host, String name) {
        // A one-element array lets the lambda hand the found position out; -1 means not yet found.
        int[] at = {-1};
        host.until(name, () -> {
            RecyclerView list = host.top().findViewById(R.id.rv_list);
            // Only rows laid out as children are searched, so the branch must be within the
            // visible part of the list.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // getChildAdapterPosition turns the view into the adapter position that tapRow
                // needs.
                if (row.getTag() instanceof QBranch && ((QBranch) row.getTag()).getName().equals(name)) at[0] = list.getChildAdapterPosition(row);
            }
            return at[0] >= 0;
        });
        host.tapRow(R.id.rv_list, at[0]);
        // Waits until the branch screen has at least one service row, so a following tapRow has
        // something to tap.
        return host.until("services", () -> host.top() instanceof Branch_ && ((RecyclerView) host.top().findViewById(R.id.rv_service)).getChildCount() > 0);
    }

    /** Takes a number of the branch's service row; returns the kept ticket, its screen showing. */
    static QTicket take(Host host, String branch, int serviceRow) {
        // Tapping the service opens a confirmation, and the positive answer takes the number.
        openBranch(host, branch).tapRow(R.id.rv_service, serviceRow).answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.until("ticket", () -> host.top() instanceof Ticket_);
        // The ticket screen's intent carries the slot index, with -1 if absent, which is used to
        // read the kept ticket from the library.
        return QBService.qLibrary.GetTicket(host.top().getIntent().getIntExtra("ticket_index", -1));
    }

    static void drawer(Host host, int id) {
        ((NavigationView) host.top().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    static MenuItem drawerItem(NavigationView nav, int id) {
        return nav.getMenu().findItem(id);
    }

    /** The counter calls the next number n times; the app's resume asks for the status. */
    static void next(Host host, int n, String counter) {
        // Always calls on service 2, the service ticketStatusFollowsTheCounter follows.
        for (int i = 0; i < n; i++) Host.server.callNext(TAG, 2, counter);
        // Forces a status check instead of waiting for the app's own poll, so the screen reflects
        // the calls before settle returns.
        QLibrary.ForceCheckQueueStatus("");
        host.settle();
    }

    static void drain(int service) {
        while (!Host.server.callNext(TAG, service, "Counter 1").equals("-")) ;
    }

    /** The user picks Scan in the drawer and shows the camera a QR code of the text. */
    static void scan(Host host, String text) {
        drawer(host, R.id.nav_scan);
        // Leaves quietly when the scanner did not open, for example when the camera is denied.
        if (!(host.top() instanceof Home_Scanner)) return;
        android.view.SurfaceView view = host.top().findViewById(R.id.surfaceView);
        // The surface is marked ready so the camera can start, and is released after the picture.
        host.surface(view, true);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            int[] pixels = new int[200 * 200];
            // Row-major pixels: for i = 401, x = 401 % 200 = 1 and y = 401 / 200 = 2; set modules
            // are opaque black, the rest opaque white.
            for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
            // The test expects showPicture to return 1 for this picture.
            assertEquals(1, CameraSource.showPicture(pixels, 200, 200));
        } catch (Exception e) {
            // QRCodeWriter.encode throws a checked WriterException; wrapping it fails the test
            // with the cause attached.
            throw new AssertionError(e);
        }
        host.surface(view, false);
    }

    /** The device has an NFC reader, on or off. */
    static Host nfc(Host host, boolean enabled) {
        // Hardware, the package feature and the adapter's enabled state are each set, since the
        // app can check any of them.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.app)).setEnabled(enabled);
        return host;
    }

    static Intent tag(Host host, int... id) {
        byte[] bytes = new byte[id.length];
        // Casting keeps the low eight bits: 0xD5 (213) becomes the byte -43.
        for (int i = 0; i < id.length; i++) bytes[i] = (byte) id[i];
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setClass(host.app, Home_.class).putExtra(NfcAdapter.EXTRA_ID, bytes);
    }

    /** A push of the queue system about the ticket, with status stts called at Counter 3. */
    static RemoteMessage push(String type, QTicket ticket, int stts) {
        // Each character of the counter name is appended as four uppercase hex digits after
        // "_u_u"; for example, 'C' (67) gives "0043".
        StringBuilder counter = new StringBuilder("_u_u");
        for (char c : "Counter 3".toCharArray()) counter.append(String.format("%04X", (int) c));
        // ttlwait is fixed at 0; the transaction id is the ticket's own, so the app treats the
        // push as about this ticket.
        String qdata = "&qno=" + ticket.getMyQueueNumber() + "&transid=" + ticket.getTransactionId() + "&stts=" + stts + "&ttlwait=0&wsttnm=" + counter;
        return new RemoteMessage("queuebee", Map.of("type", type, "msg", "Your number is called", "qdata", qdata), null);
    }

    static NotificationManager manager(Host host) {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification notification(Host host, int id) {
        // Returns null when no notification with this id is posted, which the assertNull checks
        // rely on.
        return shadowOf(manager(host)).getNotification(id);
    }

    static String text(Notification notification) {
        // String.valueOf turns missing text into the string "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
