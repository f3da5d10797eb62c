/*
 * Checks the rules and failure paths under the branch features: a country without servers, a guest
 * blocked from favourites, history and likes, a closed branch, and the like key and the server's
 * refusal of a guest like. It also covers the branch adapter's first list and its name search,
 * QBranch serialization, and the provider's refusal of a second row with the same tag. Each test
 * builds its own Host, and several reuse the static helpers of BranchJobsTest.
 */
package com.queue.queuebee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.SQLException;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.queue.queuebee.adapter.BranchAdapter;
import com.queue.queuebee.database.DbContract;
import com.queue.queuebee.database.DbProvider;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.XTEA;
import com.queue.queuebeelib.model.QBranch;
import com.queue.queuebeelib.model.QService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Set;

/** The rules and error paths the branch jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BranchRulesTest {

    @Test
    public void countryWithoutServersShowsNotFoundPanel() {
        Host host = new Host().launch();
        host.until("countries", () -> host.top() instanceof ChooseCountry && host.screen().contains("Other"));
        // Country row 2 is chosen and confirmed, then up returns to the list; with no servers for
        // that country, the list is hidden, the not-found panel shows and the toolbar keeps the
        // app's name.
        host.tapRow(R.id.rv_country, 2).answerDialog(DialogInterface.BUTTON_POSITIVE).menu(android.R.id.home);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.ll_branchnotfound).getVisibility());
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.rv_list).getVisibility());
        assertEquals("QueueBee", BranchJobsTest.text(host.top().getWindow().getDecorView(), R.id.tv_toolbarTitle));
    }

    @Test
    public void guestGetsSignInMessageAndClosedBranchOffersNoService() {
        Host host = BranchJobsTest.list(new Host());
        // The sign-in message is read from resources, and every blocked action, whether the two
        // drawer items or the two branch buttons, must show exactly that text.
        String signIn = host.app.getString(R.string.signin_required);
        for (int item : new int[]{R.id.nav_favourite, R.id.nav_history}) {
            BranchJobsTest.drawer(host, item);
            assertEquals(signIn, host.dialogText());
            host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        }
        // Row 4 opens a branch outside its hours; the wait for that text makes sure the branch
        // screen has loaded before favourite and like are tapped.
        host.tapRow(R.id.rv_list, 4).until("Kepong", () -> host.screen().contains("Out of office hours, please come back and try again."));
        for (int view : new int[]{R.id.ll_branch_fav, R.id.ll_branch_like}) {
            assertEquals(signIn, host.tap(view).dialogText());
            host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        }
        // The taps stored nothing for the guest: branch 1005 is no favourite and the server holds
        // no likes for it.
        assertFalse(QBService.qLibrary.IsFavBranch(QBService.qLibrary.GetBranchByID(1005)));
        assertEquals(Set.of(), Host.server.likes().getOrDefault(1005, Set.of()));
    }

    @Test
    public void likesKeyCountsFirst16BytesAndServerRefusesGuestLike() {
        // The two keys share their first 16 characters and give the same output, so only the first
        // 16 bytes of a key count.
        assertEquals(new XTEA("XTEA_KEY_PLACEHO").encryptex("ann@mail.example"), new XTEA("XTEA_KEY_PLACEHOLDER").encryptex("ann@mail.example"));
        Host host = BranchJobsTest.list(new Host());
        // The slot starts null, so until() can tell a reply from none; onSuccess writes "", which
        // fails the equality check below with a visible value.
        String[] failed = {null};
        QBService.qLibrary.likeBranch(QBService.qLibrary.GetBranchByID(1001), "1", new QLibrary.BranchCallback() {
            public void onSuccess(QBranch branch, ArrayList<QService> services) {
                failed[0] = "";
            }

            public void onFailed(String message) {
                failed[0] = message;
            }
        });
        host.until("reply", () -> failed[0] != null);
        // The failure message reaches the callback exactly as asserted, leading letters included.
        assertEquals("ERPlease sign in first!", failed[0]);
    }

    @Test
    public void adapterListsAChosenCategoryFirstAndFindsBranchesByName() {
        Host host = BranchJobsTest.list(new Host());
        QLibrary library = QBService.qLibrary;
        // A new adapter whose first list is a chosen category must still count every branch.
        BranchAdapter fresh = new BranchAdapter(); // its first list is of a chosen category
        fresh.updateAdapter(library.GetAllBranches(), library.GetAllCategories(), library.GetCategory(1));
        assertEquals(library.GetAllBranches().size(), fresh.getItemCount());
        BranchAdapter shown = (BranchAdapter) ((RecyclerView) host.top().findViewById(R.id.rv_list)).getAdapter();
        // Filtering runs off the main thread, so the wait holds until the count is the category
        // rows plus one branch; "AMPANG" finding a mixed-case name shows that the match ignores
        // case, and the branch sits just after the category rows.
        int categories = shown.GetTotalCategoryInList();
        shown.getFilter().filter("AMPANG");
        host.until("search", () -> shown.getItemCount() == categories + 1);
        assertEquals("Bank Alpha Jalan Ampang", BranchJobsTest.text(BranchJobsTest.row(host, R.id.rv_list, categories), R.id.tv_name));
    }

    @Test
    public void branchKeepsItsLocationThroughSerialization() throws Exception {
        // The same row goes to the constructor and to update(); the location it gives must survive
        // a write and a read through Java serialization, and a tolerance of 1e-9 leaves room only
        // for rounding.
        String row = "&i=7&d=3.1579&g=101.7123&c=1&r=1";
        QBranch branch = new QBranch(row, "my");
        branch.update(row, "my");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(branch);
        }
        QBranch read = (QBranch) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(101.7123, read.getLocation().getLongitude(), 1e-9);
    }

    @Test(expected = SQLException.class)
    public void providerRefusesSecondInsertOfSameTag() {
        // The provider is set up once and both Hosts reach it; the second insert with the same tag
        // must throw SQLException, which the expected attribute requires.
        Robolectric.setupContentProvider(DbProvider.class);
        ContentValues values = new ContentValues();
        values.put("tagid", "QBTAG-MY-1001");
        new Host().app.getContentResolver().insert(DbContract.URI, values);
        new Host().app.getContentResolver().insert(DbContract.URI, values);
    }
}
