/*
 * Drives the app as a user would, through Host under Robolectric, and checks the branch list and
 * its category filter, the map markers and their card, the branch screen's favourite, like and
 * website actions, the favourite and recent-visit lists, the content provider and the rate-the-app
 * dialog. Static helpers put the app into the state each test starts from. list() makes a first
 * start that ends on the branch list, and login() adds a signed-in account. queue() sets how many
 * numbers wait at one service on the server, and branch() waits until a branch screen has its
 * services. Host.server is one static server shared by every test, which is why queue() empties
 * the queues before it prints tickets.
 */
package com.queue.queuebee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.queue.queuebee.database.DbContract;
import com.queue.queuebee.database.DbProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/** Branch list, map, branch screen, favourites and recent visits, the provider and rating, from the start. */
@RunWith(RobolectricTestRunner.class)
public class BranchJobsTest {

    /** A first start: the user picks Malaysia and the branch list shows. */
    static Host list(Host host) {
        // The list counts as shown once a row's distance text, which ends in " km", appears on the
        // screen; until() fails after its time limit if it never does.
        return host.chooseFirstCountry().until("list", () -> host.screen().contains(" km"));
    }

    /** A new account registered and logged in through Login_, opened from the drawer header. */
    static String login(Host host) {
        // The nanosecond time makes each address new, so signing up never meets an account that an
        // earlier test left on the shared server.
        String email = "ann" + System.nanoTime() + "@mail.example";
        // Host.signUp returns only once Home_ is on top and the library reports a logged-in user,
        // so callers can act as that user at once.
        host.signUp(email, "Ann Lee", "", "pw1");
        return email;
    }

    /** The user taps a drawer item (the drawer checks it, as its own click handling does). */
    static void drawer(Host host, int item) {
        NavigationView nav = host.top().findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's handler but does not mark the item checked, so
        // the item is checked here only when the handler reports that it handled it, as a real tap
        // would leave the drawer.
        if (nav.getMenu().performIdentifierAction(item, 0)) nav.setCheckedItem(item);
        // Lets the activity or fragment change started by the handler come up before the caller
        // reads the screen.
        host.settle();
    }

    /** The branch's counters call every number, then its ticket machine prints n numbers of the service. */
    static void queue(String tag, int service, int n) {
        // Each of services 1 to 3 is called at one counter until the server answers "-", so
        // numbers left from earlier tests do not add to the n printed next; for example,
        // queue(tag, 2, 1) leaves one number waiting at service 2.
        for (int s = 1; s <= 3; s++) while (!Host.server.callNext(tag, s, "Counter 1").equals("-")) ;
        for (int i = 0; i < n; i++) Host.server.printPaperTicket(tag, service);
    }

    /**
     * Reads the text of the view with that id below parent; a view that is not a TextView throws
     * ClassCastException, and a missing id throws NullPointerException at getText.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Gives the row view laid out at that position, or null when that position is not laid out;
     * tapRow scrolls before it looks, but this method does not.
     */
    static View row(Host host, int list, int position) {
        return ((RecyclerView) host.top().findViewById(list)).getLayoutManager().findViewByPosition(position);
    }

    /**
     * Both the branch name and at least one service row must be present before callers read the
     * screen, because the services fill in after Branch_ opens; the name is also the label shown
     * in a timeout message.
     */
    static Host branch(Host host, String name) {
        return host.until(name, () -> host.top() instanceof Branch_ && text(host.top().getWindow().getDecorView(), R.id.tvBranchName).equals(name)
                && ((RecyclerView) host.top().findViewById(R.id.rv_service)).getChildCount() > 0);
    }

    @Test
    public void branchListShowsCategoriesAndBranchesFiltersAndOpensBranch() {
        Host host = new Host();
        // One number waiting at service 2 of branch QBTAG-MY-1003 is what makes the waiting count
        // on row 3 read "1" below.
        queue("QBTAG-MY-1003", 2, 1);
        list(host);
        assertEquals(5, ((Spinner) host.top().findViewById(R.id.spinner)).getCount());
        // Category rows come first and the branch rows follow, so rows 0 and 1 carry only a name,
        // while row 3 is a branch with an address, a distance and a waiting count.
        assertEquals("Bank Alpha", text(row(host, R.id.rv_list, 0), R.id.tv_name));
        assertEquals("City Clinic Group", text(row(host, R.id.rv_list, 1), R.id.tv_name));
        View cheras = row(host, R.id.rv_list, 3);
        assertEquals("City Clinic Cheras", text(cheras, R.id.tv_name));
        assertEquals("88 Jalan Cheras, 56100 Kuala Lumpur", text(cheras, R.id.tv_address));
        assertEquals("7.0 km", text(cheras, R.id.tv_distance));
        assertEquals("1", text(cheras, R.id.tv_waiting));
        assertFalse(host.screen().contains("Bangsar"));

        // Tapping category row 0 replaces the list with that category's own list; Bangsar
        // appearing there and Jalan Ampang missing tells the two lists apart.
        host.tapRow(R.id.rv_list, 0);
        String bankAlpha = host.screen();
        assertTrue(bankAlpha, bankAlpha.contains("Bank Alpha Bangsar") && !bankAlpha.contains("Jalan Ampang"));
        // Back goes through the activity's own back handling, which must restore the first list;
        // if the activity finished instead, the stack would be empty and the screen would read
        // "(no screen)".
        host.top().onBackPressed();
        String all = host.settle().screen();
        assertTrue(all, all.contains("Jalan Ampang") && !all.contains("Bangsar"));

        // tapRow settles after the tap, and branch() then waits for the branch screen of row 3 to
        // load.
        branch(host.tapRow(R.id.rv_list, 3), "City Clinic Cheras");
    }

    @Test
    public void branchMapShowsMarkersOfCategoryAndCardOpensBranch() {
        Host host = new Host();
        queue("QBTAG-MY-1003", 2, 1);
        drawer(list(host), R.id.nav_map);
        // The map fragment is a child of the fragment added under the tag "tag", and its map
        // exposes its markers and click calls to the test.
        GoogleMap map = ((SupportMapFragment) ((Home_) host.top()).getSupportFragmentManager().findFragmentByTag("tag")
                .getChildFragmentManager().findFragmentById(R.id.supportMapFragment)).getMap();
        // All five markers must be placed before the category filter is applied, so that the drop
        // to two can be seen.
        host.until("markers", () -> map.getMarkers().size() == 5);
        ((Spinner) host.top().findViewById(R.id.spinner)).setSelection(2);
        // Selecting spinner entry 2 leaves two markers, and the first of them is the branch that
        // the card is checked against.
        host.until("Healthcare markers", () -> map.getMarkers().size() == 2);
        Marker cheras = map.getMarkers().get(0);
        assertEquals("City Clinic Cheras", cheras.getTitle());

        map.clickMarker(cheras);
        View card = host.settle().top().findViewById(R.id.ll_thumbnail);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("City Clinic Cheras", text(card, R.id.tv_name));
        assertEquals("88 Jalan Cheras, 56100 Kuala Lumpur", text(card, R.id.tv_address));
        assertEquals("7.0 km", text(card, R.id.tv_distance));
        assertEquals("1", text(card, R.id.tv_waiting));
        // The like count comes from the server's like sets keyed by branch id, with an empty set
        // when nobody has liked it, so the card's number follows whatever earlier tests left on
        // the shared server.
        assertEquals(String.valueOf(Host.server.likes().getOrDefault(1003, Set.of()).size()), text(card, R.id.tv_like));
        // A tap on the map away from any marker must hide the card again.
        map.clickMap(new LatLng(3.1, 101.7));
        assertEquals(View.GONE, host.settle().top().findViewById(R.id.ll_thumbnail).getVisibility());

        // The marker is clicked again because the map tap hid the card; tapping the card must then
        // open the branch.
        map.clickMarker(cheras);
        branch(host.settle().tap(R.id.ll_thumbnail), "City Clinic Cheras");
    }

    @Test
    public void branchScreenShowsServicesTogglesFavouriteAndLikeAndOpensWebsite() {
        Host host = new Host();
        // Two numbers at service 1 give the waiting count of 2 on the first service row.
        queue("QBTAG-MY-1003", 1, 2);
        // login() needs the drawer of the branch list on top, so list() comes first.
        String email = login(list(host));
        branch(host.tapRow(R.id.rv_list, 3), "City Clinic Cheras");
        View registration = row(host, R.id.rv_service, 0);
        assertEquals("Registration", text(registration, R.id.tv_service));
        assertEquals("2", text(registration, R.id.tv_waiting));
        assertEquals("5 mins", text(registration, R.id.tv_estwaittm));

        // The favourite set here is checked only after restart(), so the app must keep it across a
        // new process and not only in static state.
        host.tap(R.id.ll_branch_fav).tap(R.id.ll_branch_like);
        assertEquals("Liked", text(host.top().findViewById(R.id.ll_branch_like), R.id.tv_like));
        // A like is sent to the server: the user's email joins branch 1003's set, and the total
        // shown equals that set's size.
        assertTrue(Host.server.likes().get(1003).contains(email));
        assertEquals(String.valueOf(Host.server.likes().get(1003).size()), text(host.top().getWindow().getDecorView(), R.id.tv_ttllike));
        host.tap(R.id.ll_branch_like);
        assertEquals("Like It", text(host.top().findViewById(R.id.ll_branch_like), R.id.tv_like));
        assertFalse(Host.server.likes().get(1003).contains(email));
        // The about action starts an intent outside the app; Host records it in outside, and the
        // last entry carries the branch's website.
        host.tap(R.id.ll_branch_about);
        assertEquals("https://www.cityclinic.example/cheras", host.outside.get(host.outside.size() - 1).getDataString());

        // restart() clears the app's statics and launches it again, so the list must load again
        // before row 3 can be tapped.
        host.menu(android.R.id.home).restart().until("list", () -> host.screen().contains(" km"));
        branch(host.tapRow(R.id.rv_list, 3), "City Clinic Cheras");
        ImageView fav = host.top().findViewById(R.id.iv_fav);
        // getCreatedFromResId tells which drawable the icon was set from: the kept favourite shows
        // favorite_yes, and a second tap switches it to favorite_no and empties the library's
        // favourite list.
        assertEquals(R.drawable.favorite_yes, shadowOf(fav.getDrawable()).getCreatedFromResId());
        host.tap(R.id.ll_branch_fav);
        assertEquals(R.drawable.favorite_no, shadowOf(fav.getDrawable()).getCreatedFromResId());
        assertTrue(QBService.qLibrary.GetFavouriteList().isEmpty());
    }

    @Test
    public void favouritesAndRecentVisitsListAndOpenTheirBranch() {
        Host host = list(new Host());
        login(host);
        branch(host.tapRow(R.id.rv_list, 2), "Bank Alpha Jalan Ampang");
        // The favourite is set, then service row 1 is taken; the positive answer confirms the
        // number, which opens Ticket_.
        host.tap(R.id.ll_branch_fav).tapRow(R.id.rv_service, 1).answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.until("ticket", () -> host.top() instanceof Ticket_);
        // The ticket's number, read from the library, is what identifies the visit in the history
        // list later.
        String number = QBService.qLibrary.GetTicket(0).getMyQueueNumber();
        host.menu(android.R.id.home);

        drawer(host, R.id.nav_favourite);
        assertEquals("Bank Alpha Jalan Ampang", text(row(host, R.id.rv_fav, 0), R.id.tv_name));
        // Up returns to Home_, so the drawer can be reached again for the history.
        branch(host.tapRow(R.id.rv_fav, 0), "Bank Alpha Jalan Ampang").menu(android.R.id.home);

        drawer(host, R.id.nav_history);
        // Visits fill in after the screen opens, so the wait holds until the ticket's number
        // shows.
        String visits = host.until("visits", () -> host.screen().contains(number)).screen();
        assertTrue(visits, visits.contains("Bank Alpha Jalan Ampang") && visits.contains("Cash Deposit"));
        branch(host.tapRow(R.id.rv_recent, 0), "Bank Alpha Jalan Ampang");
    }

    @Test
    public void providerServesBranchRowsToAnotherCaller() throws Exception {
        // Registers DbProvider, so the application's ContentResolver reaches it as any outside
        // caller would.
        Robolectric.setupContentProvider(DbProvider.class);
        Application app = new Host().app;
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("tagid", "QBTAG-MY-1001");
        values.put("name", "Bank Alpha Jalan Ampang");
        // The returned URI is the table URI with the new row id appended; the first row here is
        // expected to get id 1.
        assertEquals(DbContract.URI + "/1", resolver.insert(DbContract.URI, values).toString());
        values.put("name", "Ampang");
        String[] tag = {"QBTAG-MY-1001"};
        // Exactly one row matches the tag, so exactly one is updated; the query then reads the new
        // name back.
        assertEquals(1, resolver.update(DbContract.URI, values, "tagid=?", tag));
        try (Cursor cursor = resolver.query(DbContract.URI, new String[]{"name"}, "tagid=?", tag, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Ampang", cursor.getString(0));
        }
        // After the delete, a query with no selection must find no rows at all.
        assertEquals(1, resolver.delete(DbContract.URI, "tagid=?", tag));
        try (Cursor cursor = resolver.query(DbContract.URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        // getActiveDatabases is a hidden static method of SQLiteDatabase, reached through
        // reflection, that lists live database objects; finding exactly one open database at the
        // app's path shows that the insert, update, query and delete calls above shared one
        // connection.
        Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
        active.setAccessible(true);
        String path = app.getDatabasePath("queuebee.db").getPath();
        assertEquals(1, ((List<?>) active.invoke(null)).stream() // one connection serves every call
                .filter(db -> ((SQLiteDatabase) db).isOpen() && ((SQLiteDatabase) db).getPath().equals(path)).count());
    }

    @Test
    public void rateTheAppOpensTheStorePage() {
        Host host = list(new Host());
        drawer(host, R.id.nav_rating);
        assertTrue(host.dialogText().startsWith("If QueueBee really help you"));
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive answer starts an outside intent whose data string points the store at the
        // app's own package.
        assertEquals("market://details?id=com.queue.queuebee", host.outside.get(host.outside.size() - 1).getDataString());
    }
}
