/*
 * Takes a user through rating a served number on the feedback pages and through sending a comment
 * to support, then checks the error paths. These are cancelling feedback, a branch without
 * questions, an empty comment, a support server that fails, and leaving before the retry.
 * doneNumber() signs up, opens a branch through list rows, takes a number and has the server's
 * counter call up to it and once more, then asks for a status check. guestComment() starts a Host
 * and stays a guest instead. The host and email fields are set only by signUp() or guestComment(),
 * so each test calls one of these before it uses host.
 */
package com.queue.queuebee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.QTicket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import queueserver.QueueServer;

/** Jobs 16 and 17: service feedback for a done number, and a comment to the app's team. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

    private static final int YES = DialogInterface.BUTTON_POSITIVE;
    private Host host;
    private String email;

    @Test
    public void doneNumberAsksFeedbackPageByPageAndSubmitsTheAnswers() {
        QTicket ticket = doneNumber(2); // Bank Alpha Jalan Ampang: 3 questions
        host.until("feedback", () -> host.top() instanceof FeedbackActivity);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Bank Alpha Jalan Ampang") && screen.contains("Please tell us about your visit today."));
        ViewPager pager = host.top().findViewById(R.id.viewPager);
        // Each answer is a tap on the button with that text; the tap moves the pager on a page, so
        // the current item counts the answers given, and the chosen button gains a start drawable.
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(answer(pager, "Good").getCompoundDrawables()[0]);
        assertEquals(1, pager.getCurrentItem());
        answer(pager, "Short");
        assertEquals(2, pager.getCurrentItem());
        answer(pager, "Yes");
        // After the last page the app asks to submit instead of moving on.
        assertEquals("Submit now?", host.dialogText());
        // Confirming sends the answers; the wait ends when the thanks dialog shows.
        host.answerDialog(YES).until("reply", () -> host.dialogText().equals("Thank you for your feedback!"));
        int id = ticket.getTransactionId();
        // The server keeps one string per transaction id: the id, then for each question its
        // number, the answer number, two type fields and its sequence, joined by "|", in the order
        // the pages were answered.
        assertEquals("&transid=" + id + "|&_nQtnNo=9001&_sAnswNo=3&_nQType=1&_nBtnType=1&seq=1"
                + "|&_nQtnNo=9002&_sAnswNo=2&_nQType=1&_nBtnType=1&seq=2|&_nQtnNo=9003&_sAnswNo=2&_nQType=1&_nBtnType=1&seq=3",
                Host.server.feedbackAnswers().get(id));
        // The ticket kept by the library shows status 3 and feedback given once the answers are
        // accepted.
        QTicket kept = QBService.qLibrary.GetTicket(0);
        assertTrue(kept.getTicketStatus() == 3 && kept.getFeedbackGiven());
        // Closing the thanks dialog must bring Home_ back on top.
        host.answerDialog(YES);
        assertTrue(host.screen(), host.top() instanceof Home_);
    }

    @Test
    public void commentReachesSupportAndThanksTheUser() {
        signUp();
        drawer(R.id.nav_commentqb);
        // The form comes filled from the values given at sign-up; the three are joined with "|" so
        // one comparison shows them all.
        assertEquals(email + "|Ann Lee|0123456", text(R.id.et_email) + "|" + text(R.id.et_name) + "|" + text(R.id.et_phone));
        host.type(R.id.et_title, "Queue").type(R.id.et_comment, "Quick and easy");
        host.menu(R.id.action_submit).answerDialog(YES);
        host.until("thanks", () -> host.dialogText().startsWith("Thank you for your valuable feedback!"));
        // contains relies on Comment's equals, so the server must have received exactly these five
        // fields.
        assertTrue(Host.server.comments().contains(new QueueServer.Comment("Ann Lee", email, "0123456", "Queue", "Quick and easy")));
        host.answerDialog(YES);
        assertTrue(host.screen(), host.top() instanceof Home_);
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void cancellingFeedbackClosesTheNumberWithoutFeedbackGiven() {
        QTicket ticket = doneNumber(2);
        // Up on the feedback screen asks for confirmation before cancelling.
        host.until("feedback", () -> host.top() instanceof FeedbackActivity).menu(android.R.id.home);
        assertEquals("Your feedback is important to us, confirm to cancel?", host.dialogText());
        host.answerDialog(YES);
        QTicket kept = QBService.qLibrary.GetTicket(0);
        // Cancelling still closes the number with status 3, but without feedback given, and the
        // server holds no answers for its transaction.
        assertTrue(host.screen(), host.top() instanceof Home_ && kept.getTicketStatus() == 3 && !kept.getFeedbackGiven());
        assertFalse(Host.server.feedbackAnswers().containsKey(ticket.getTransactionId()));
    }

    @Test
    public void numberOfBranchWithoutQuestionsIsReset() {
        doneNumber(1, 0); // category City Clinic Group, then City Clinic Petaling Jaya: no questions
        // No questions means no feedback screen; the wait watches for the app to clear the
        // ticket's queue number.
        host.until("reset", () -> QBService.qLibrary.GetTicket(0).getMyQueueNumber().isEmpty());
        assertTrue(host.screen(), host.top() instanceof Home_ && QBService.qLibrary.GetTicket(0).getTicketStatus() == 3);
    }

    @Test
    public void emptyCommentShowsItsMessageAndSendsNothing() {
        // The count taken before submitting must be unchanged after it, so an empty comment sends
        // nothing.
        int comments = guestComment("");
        assertEquals("Please enter your feedback!", host.dialogText());
        assertEquals(comments, Host.server.comments().size());
    }

    @Test
    public void commentFailureIsRetriedOnceThenReported() {
        // The server is static and shared, so finally turns support back on even when an assertion
        // fails.
        Host.server.setSupportDown(true);
        try {
            int comments = guestComment("Hello");
            // While the first attempt has failed and the retry is pending, the progress text stays
            // on screen.
            assertTrue(host.screen(), host.screen().contains("Please wait..."));
            // The failure dialog appears only after the retry fails as well.
            host.until("report", () -> host.dialogText().equals("Failed to contact Feedback Server, please try again later."));
            assertEquals(comments, Host.server.comments().size());
        } finally {
            Host.server.setSupportDown(false);
        }
    }

    @Test
    public void leavingBeforeTheRetryLeavesNoDialog() {
        // Host.server is set only by a Host's constructor, so one is built before setSupportDown
        // is called.
        new Host(); // starts the server
        Host.server.setSupportDown(true);
        try {
            guestComment("Hello");
            // sent counts the comment requests so far; a later rise in that count proves that the
            // retry ran after the user left.
            int sent = Host.server.requests("/comment");
            // The shadow's clickMenuItem is used instead of menu(), which would settle and so move
            // simulated time on by 50 ms a round toward the retry.
            shadowOf((Activity) host.top()).clickMenuItem(android.R.id.home); // at once, within the 6 s before the retry
            host.answerDialog(YES);
            assertTrue(host.screen(), host.top() instanceof Home_);
            host.until("retry", () -> Host.server.requests("/comment") > sent);
            // When the retry fails after Home_ is on top, no dialog may be showing.
            assertNull(host.screen(), host.dialog());
        } finally {
            Host.server.setSupportDown(false);
        }
    }

    // ---------------------------------------------------------------- the user's steps

    /** First start: Malaysia is chosen, then a new user signs up through the drawer header. */
    private void signUp() {
        // The nanosecond time keeps the address new on the shared server; the wait for more than
        // two rows makes sure branch rows are laid out, not only the category rows.
        email = "ann" + System.nanoTime() + "@mail.example";
        host = new Host().chooseFirstCountry().signUp(email, "Ann Lee", "0123456", "pw");
        host.until("branch list", () -> host.top() instanceof Home_ && QBService.qLibrary.IsUserLogin()
                && ((RecyclerView) host.top().findViewById(R.id.rv_list)).getChildCount() > 2);
    }

    /** The user takes a number of the first service at the branch the list rows lead to; the counter serves it. */
    private QTicket doneNumber(int... rows) {
        signUp();
        // After each row tap, the wait ends either when another screen opens or when the list is
        // visible again, so a category row followed by a row of its list also works.
        for (int row : rows) host.tapRow(R.id.rv_list, row).until("list", () -> !(host.top() instanceof Home_)
                || host.top().findViewById(R.id.rv_list).getVisibility() == android.view.View.VISIBLE);
        host.until("services", () -> host.top() instanceof Branch_
                && ((RecyclerView) host.top().findViewById(R.id.rv_service)).getChildCount() > 0);
        // The first service row is taken and confirmed, which opens Ticket_.
        host.tapRow(R.id.rv_service, 0).answerDialog(YES).until("ticket", () -> host.top() instanceof Ticket_);
        QTicket ticket = QBService.qLibrary.GetTicket(0);
        String called;
        // The counter calls numbers until it reaches this ticket's number or runs out with "-", so
        // any numbers ahead of it are called first.
        do called = Host.server.callNext(ticket.getTagId(), ticket.getServiceId(), "Counter 1");
        while (!called.equals(ticket.getMyQueueNumber()) && !called.equals("-"));
        // One more call at the same counter comes after the ticket's number; the tests expect the
        // number to be done afterwards.
        Host.server.callNext(ticket.getTagId(), ticket.getServiceId(), "Counter 1");
        // Asks the library for a queue status check now, so the tests do not wait for a later one.
        QLibrary.ForceCheckQueueStatus("");
        return ticket;
    }

    /** A guest leaves the country choice, opens the comment form and submits the comment; returns the comments before. */
    private int guestComment(String comment) {
        host = new Host().launch();
        // Up leaves the country choice without choosing, so the user stays a guest.
        host.until("countries", () -> host.top() instanceof ChooseCountry).menu(android.R.id.home);
        drawer(R.id.nav_commentqb);
        int before = Host.server.comments().size();
        // The comment is typed, and YES confirms the submit.
        host.type(R.id.et_comment, comment).menu(R.id.action_submit).answerDialog(YES);
        return before;
    }

    /**
     * Runs the item's handler and settles; unlike BranchJobsTest.drawer, it does not mark the item
     * checked.
     */
    private void drawer(int item) {
        ((NavigationView) host.top().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        host.settle();
    }

    private String text(int id) {
        return ((EditText) host.top().findViewById(id)).getText().toString();
    }

    /** The user taps the answer button of that text on the feedback pages. */
    private Button answer(ViewPager pager, String answer) {
        // Searches every page the pager has created, not only the current one, for a button in the
        // answer region with exactly that text; it taps the button and settles, so the page change
        // has already happened on return.
        for (int p = 0; p < pager.getChildCount(); p++) {
            ViewGroup region = pager.getChildAt(p).findViewById(R.id.qos_region);
            for (int i = 0; i < region.getChildCount(); i++) {
                View button = region.getChildAt(i);
                if (button instanceof Button && ((Button) button).getText().toString().equals(answer)) {
                    button.performClick();
                    host.settle();
                    return (Button) button;
                }
            }
        }
        // Reached only when no created page has that answer; the message includes the screen text.
        throw new AssertionError("no answer " + answer + "\n" + host.screen());
    }
}
