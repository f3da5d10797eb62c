/*
 * Drives the app end to end under Robolectric through a Host and covers each account job the way a
 * guest or signed-in user would do it. Each test checks both the screens and the account records
 * kept by the shared Host.server. Each test makes its own address with email, so accounts from
 * different tests don't share a key on that server. Most tests start from guestInMalaysia or
 * loggedIn. They then tap the drawer header with openHeader, which leads a guest to the login
 * screen and a signed-in user to settings, and wait on screens or dialogs with host.until and
 * says. AccountRulesTest imports these static helpers.
 */
package com.queue.queuebee;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.material.navigation.NavigationView;
import com.queue.queuebeelib.XTEA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs (saved-user start, guest start, log in, register, reset, Google sign-in, settings). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void savedUserIsLoggedInAgainAtStart() {
        String email = email("sam");
        Host host = loggedIn(email, "Sam Tan", "pw1");
        // Logins already sent, the sign-up's included, so the check below measures only what the
        // restart sends: if 2 were sent before, the restart must bring the count to exactly 3.
        int logins = Host.server.requests("/ath_login_m.php");
        host.restart();
        host.until("home", () -> host.top() instanceof Home_);
        assertEquals(logins + 1, Host.server.requests("/ath_login_m.php")); // the loading screen logs in once
        // The header text is the user name and email joined by one space, as header builds it.
        assertEquals("Sam Tan " + email, header(host));
        assertTrue(QBService.qLibrary.IsUserLogin());
    }

    @Test
    public void guestStartKeepsTheChosenCountry() {
        Host host = new Host().launch();
        // Waiting for three rows makes sure the server's country list has loaded before the guest
        // user is checked.
        host.until("countries", () -> host.top() instanceof ChooseCountry && rows(host) == 3);
        assertEquals("dummy@acc", QBService.qLibrary.GetCurrentUser().getId());
        assertFalse(QBService.qLibrary.IsUserLogin());
        String screen = host.screen();
        assertTrue(screen, screen.contains("Malaysia") && screen.contains("Singapore") && screen.contains("Other"));
        // Picks the second row rather than the first one guestInMalaysia uses, confirms the dialog
        // and leaves, so the restart can show whether this choice was kept.
        host.tapRow(R.id.rv_country, 1).answerDialog(BUTTON_POSITIVE).menu(android.R.id.home);
        host.restart();
        host.until("login", () -> host.top() instanceof Login_);
        // Going on as a guest from Login_ must list the branches of the kept choice; a branch from
        // the first country's list must be absent.
        host.tap(R.id.tv_guestlogin);
        host.until("branches", () -> host.screen().contains("Raffles Place"));
        assertFalse(host.screen().contains("Jalan Ampang"));
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        String email = email("lin");
        Host host = guestInMalaysia();
        // The account is made straight on the server while the app is a guest, so the app can only
        // learn of it through this login.
        account(email, "Lin Wong", "secret");
        openHeader(host);
        host.type(R.id.et_lg_email, email).type(R.id.et_lg_password, "secret").tap(R.id.btn_login);
        host.until("home", () -> host.top() instanceof Home_);
        assertEquals("Lin Wong " + email, header(host));
    }

    @Test
    public void registerANewAccount() {
        String email = email("reg");
        Host host = loggedIn(email, "Rita Lim", "pw2");
        // The server keeps the typed name and password as given, which the Google case below is
        // compared against.
        assertEquals("Rita Lim", Host.server.accounts().get(email).name());
        assertEquals("pw2", Host.server.accounts().get(email).password());
        assertTrue(host.top() instanceof Home_);
        assertEquals("Rita Lim " + email, header(host));
    }

    @Test
    public void requestAPasswordReset() throws Exception {
        String email = email("pat");
        Host host = guestInMalaysia();
        account(email, "Pat", "pw");
        openHeader(host);
        host.tap(R.id.tv_gotorequestpassword).type(R.id.et_rq_password, email).tap(R.id.btn_requestpass);
        says(host, "A mail has been sent to your mailbox if the email given is valid!");
        // The server's list of reset requests holds the typed email, so the request reached it and
        // was not only answered by a dialog.
        assertTrue(Host.server.resetRequests().contains(email));
    }

    @Test
    public void googleSignInRegistersAndLogsIn() {
        String email = email("gina");
        Host host = guestInMalaysia();
        // Answers only the sign-in intent with the email, display name and token a Google sign-in
        // returns; any other intent gets null.
        host.answer = intent -> GoogleSignInApi.ACTION_SIGN_IN.equals(intent.getAction()) ? new Intent()
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, email).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Gina Ho")
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "token-" + email) : null;
        openHeader(host);
        host.tap(R.id.sign_in_button);
        host.until("home", () -> host.top() instanceof Home_);
        assertEquals("Gina Ho", Host.server.accounts().get(email).name());
        assertNotEquals(email, Host.server.accounts().get(email).password()); // the email is no key to it
        assertEquals(1, QBService.qLibrary.GetCurrentUser().getLoginType());
        assertEquals("Gina Ho " + email, header(host));
        // Now signed in, the header opens Settings_. For a Google account, the email field is
        // marked as managed by Google and the password section is hidden.
        openHeader(host);
        assertTrue(host.top() instanceof Settings_);
        assertEquals("Email (Managed by Google)", ((EditText) host.top().findViewById(R.id.et_email)).getHint().toString());
        assertEquals(View.GONE, host.top().findViewById(R.id.ll_setting_password).getVisibility());
    }

    @Test
    public void settingsProfileAlertPasswordLogoutAndPrivacy() throws Exception {
        String email = email("set");
        Host host = loggedIn(email, "Set Ong", "old");
        openHeader(host);
        // Name, phone and the alert box change together before one save, and the server record
        // must then hold the new name and phone.
        host.tap(R.id.ll_setting_general).type(R.id.et_name, "Set Ong Two").type(R.id.et_phone, "0123");
        ((CheckBox) host.top().findViewById(R.id.cb_alert)).setChecked(true);
        host.tap(R.id.tv_save_general);
        says(host, "Save successfully!");
        assertEquals("Set Ong Two", Host.server.accounts().get(email).name());
        assertEquals("0123", Host.server.accounts().get(email).phone());
        // Dismisses the success dialog and backs out of the general and settings screens before
        // the restart.
        host.answerDialog(BUTTON_POSITIVE).menu(android.R.id.home).menu(android.R.id.home);
        host.restart().until("home", () -> host.top() instanceof Home_);
        openHeader(host);
        // After the restart, the ticked alert box and the new name come back, so both were stored
        // and not just held by the open screens.
        assertTrue(((CheckBox) host.top().findViewById(R.id.cb_alert)).isChecked());
        assertEquals("Set Ong Two", ((EditText) host.top().findViewById(R.id.et_name)).getText().toString());
        host.tap(R.id.ll_setting_privacy);
        // The privacy row starts an outside intent; the last one recorded must carry the privacy
        // page address.
        assertEquals("http://www.app-vendor.example/mobilequeueprivacy.html", host.outside.get(host.outside.size() - 1).getDataString());
        host.tap(R.id.ll_setting_password).type(R.id.et_pass_old, "old").type(R.id.et_pass_new, "new").type(R.id.et_pass_renew, "new");
        host.tap(R.id.tv_save_password);
        says(host, "Save successfully!");
        host.answerDialog(BUTTON_POSITIVE).menu(android.R.id.home).tap(R.id.ll_setting_logout);
        host.until("login", () -> host.top() instanceof Login_);
        // The old password must now be refused and the new one accepted, which proves the change
        // reached the server.
        host.type(R.id.et_lg_email, email).type(R.id.et_lg_password, "old").tap(R.id.btn_login);
        says(host, "Invalid email or password!");
        host.answerDialog(BUTTON_POSITIVE).type(R.id.et_lg_password, "new").tap(R.id.btn_login);
        host.until("home", () -> host.top() instanceof Home_);
        assertTrue(QBService.qLibrary.IsUserLogin());
    }

    // ---------------------------------------------------------------- helpers

    /** Waits for a dialog with this message. */
    static void says(Host host, String message) {
        // Waits until the shown dialog's text equals the message exactly, with the message as the
        // wait's label.
        host.until(message, () -> host.dialogText().equals(message));
    }

    static String email(String who) {
        // The nanoTime digits make repeated calls give different addresses, e.g. "sam" becomes
        // sam, then the digits, then the fixed domain.
        return who + System.nanoTime() + "@mail.example";
    }

    /** An account made on the queue server elsewhere (another device), through its register request. */
    static void account(String email, String name, String password) throws Exception {
        // Email, name and password each go through x before joining the query; h is sent empty.
        auth("ath_cust_register_ex_m.php?l=" + x(email) + "&n=" + x(name) + "&h=&p=" + x(password));
    }

    static void auth(String request) throws Exception {
        // Opening the stream sends the request and closing it drops the unread reply; a failed
        // connection throws out of the test.
        new java.net.URL("https://auth2.ticketsys.example/" + request).openStream().close();
    }

    static String x(String text) {
        // A fresh XTEA object's encryptex gives the form the server's request parameters carry.
        return new XTEA().encryptex(text);
    }

    static int rows(Host host) {
        // Counts the child views the RecyclerView has laid out, so it equals the loaded rows only
        // while all of them fit on screen.
        return ((RecyclerView) host.top().findViewById(R.id.rv_country)).getChildCount();
    }

    /** First start as a guest: Malaysia chosen, back on Home_. */
    static Host guestInMalaysia() {
        return new Host().chooseFirstCountry();
    }

    /** A guest signs up in Login_ and is back on Home_. */
    static Host loggedIn(String email, String name, String password) {
        return guestInMalaysia().signUp(email, name, "", password);
    }

    /**
     * Clicks the drawer's first header view, then settles the host so the screen it opens is on
     * top before the caller looks.
     */
    static void openHeader(Host host) {
        ((NavigationView) host.top().findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        host.settle();
    }

    static String header(Host host) {
        // Joins the header's name and email texts with one space; for a guest this is the guest
        // prompt text AccountRulesTest checks.
        View header = ((NavigationView) host.top().findViewById(R.id.nav_view)).getHeaderView(0);
        return ((TextView) header.findViewById(R.id.tvleft_username)).getText() + " "
                + ((TextView) header.findViewById(R.id.tvleft_email)).getText();
    }
}
