/*
 * Checks the error paths the account jobs rest on, reusing AccountJobsTest's static helpers. It
 * covers a saved login that fails at start, a server refusal, a forced update, duplicate
 * registration, and the form checks on sign-up, reset and settings. Each case types input, waits
 * for the exact dialog text with says and dismisses it with BUTTON_POSITIVE, so the next case
 * starts on the same form. After each batch the server's account record is read back, which shows
 * the refused attempts left it unchanged.
 */
package com.queue.queuebee;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.queue.queuebee.AccountJobsTest.account;
import static com.queue.queuebee.AccountJobsTest.auth;
import static com.queue.queuebee.AccountJobsTest.email;
import static com.queue.queuebee.AccountJobsTest.guestInMalaysia;
import static com.queue.queuebee.AccountJobsTest.header;
import static com.queue.queuebee.AccountJobsTest.loggedIn;
import static com.queue.queuebee.AccountJobsTest.openHeader;
import static com.queue.queuebee.AccountJobsTest.rows;
import static com.queue.queuebee.AccountJobsTest.says;
import static com.queue.queuebee.AccountJobsTest.x;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void failedLoginAtStartGoesOnAsGuest() throws Exception {
        Host host = new Host().launch();
        host.until("countries", () -> host.top() instanceof ChooseCountry && rows(host) == 3);
        host.menu(android.R.id.home);
        String email = email("fay");
        host.signUp(email, "Fay", "", "pw");
        // Changes the password on the server behind the app, so the saved credentials no longer
        // match at the next start; the new value is passed through x and then URI-encoded twice.
        auth("ath_cust_updateinfo_pass.php?l=" + x(email) + "&p=" + Uri.encode(Uri.encode(x("changed elsewhere"))));
        // Because the saved login now fails, the restart goes on as a guest and lands on the
        // country choice rather than Home_.
        host.restart().until("country choice", () -> host.top() instanceof ChooseCountry && rows(host) == 3);
        assertFalse(QBService.qLibrary.IsUserLogin());
        host.tapRow(R.id.rv_country, 0).answerDialog(BUTTON_POSITIVE).menu(android.R.id.home);
        assertEquals("Guest Login Click HERE to sign in", header(host));
        host.restart().until("login", () -> host.top() instanceof Login_);
        // A second restart shows the guest id again, not the failed account's.
        assertEquals("dummy@acc", QBService.qLibrary.GetCurrentUser().getId());
    }

    @Test
    public void loginShowsTheServersMessageAndTheUpdateDialog() throws Exception {
        String email = email("wes");
        Host host = guestInMalaysia();
        account(email, "Wes", "right");
        openHeader(host);
        host.type(R.id.et_lg_email, email).type(R.id.et_lg_password, "wrong").tap(R.id.btn_login);
        says(host, "Invalid email or password!");
        host.answerDialog(BUTTON_POSITIVE);
        // A minimum version of 1000 makes the correct login answer with the update dialog. The
        // finally block puts it back to 1 so later tests on the shared server log in normally.
        Host.server.setMinVersion(1000);
        try {
            host.type(R.id.et_lg_password, "right").tap(R.id.btn_login);
            says(host, "A new version of QueueBee is available, please update to continue.");
        } finally {
            Host.server.setMinVersion(1);
        }
        host.answerDialog(BUTTON_POSITIVE);
        // Confirming the update dialog starts an outside intent whose data names the app's
        // package.
        assertTrue(host.outside.get(host.outside.size() - 1).getDataString().contains("details?id=com.queue.queuebee"));
        // This answer returns sign-in data for any intent, using the same email as the password
        // account.
        host.answer = intent -> new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Wes").putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "token-" + email);
        host.tap(R.id.sign_in_button);
        says(host, "Invalid email or password!"); // a Google sign-in does not open the password account
        assertTrue(host.top() instanceof Login_);
        assertFalse(QBService.qLibrary.IsUserLogin());
    }

    @Test
    public void signUpAndResetChecksSendNothing() throws Exception {
        String email = email("chk");
        Host host = guestInMalaysia();
        openHeader(host);
        host.tap(R.id.tv_signupnewuser);
        // Each row holds email, name, password, confirm and the expected dialog, with one bad
        // field per row; e.g. "Ann-Marie" fails only on its hyphen.
        String[][] cases = {
                {"no-at-sign", "Ann", "pw", "pw", "Invalid Email!"},
                {email, "", "pw", "pw", "Invalid Name!"},
                {email, "Ann-Marie", "pw", "pw", "Your Name should not contain special character!"},
                {email, "Ann", "", "", "Password cannot be blank!"},
                {email, "Ann", "pw", "pw2", "Password not match!"}};
        for (String[] c : cases) {
            host.type(R.id.et_su_email, c[0]).type(R.id.et_su_name, c[1]).type(R.id.et_su_password, c[2])
                    .type(R.id.et_su_password_confirm, c[3]).tap(R.id.btn_signup);
            says(host, c[4]);
            host.answerDialog(BUTTON_POSITIVE);
        }
        // None of the refused sign-ups created the account.
        assertFalse(Host.server.accounts().containsKey(email));
        String taken = email("own");
        account(taken, "Own", "pw");
        // Only email and confirm are retyped. Name and password keep the last case's "Ann" and
        // "pw", so confirm "pw" now matches and only the taken email can fail.
        host.type(R.id.et_su_email, taken).type(R.id.et_su_password_confirm, "pw").tap(R.id.btn_signup);
        says(host, "Failed to register! The same user may already registered before!");
        host.answerDialog(BUTTON_POSITIVE);
        // The existing account keeps its own name, not the refused sign-up's "Ann".
        assertEquals("Own", Host.server.accounts().get(taken).name());
        // The reset form refuses "ab" as an email with its own message text.
        host.tap(R.id.tv_backtologin).tap(R.id.tv_gotorequestpassword).type(R.id.et_rq_password, "ab").tap(R.id.btn_requestpass);
        says(host, "Please make sure you have enter a Valie Email!");
    }

    @Test
    public void settingsChecksKeepTheAccount() {
        String email = email("kay");
        Host host = loggedIn(email, "Kay", "pw");
        openHeader(host);
        host.tap(R.id.ll_setting_general);
        // An empty name and a name ending in a period each fail a different name check.
        for (String[] c : new String[][]{{"", "Invalid Name!"}, {"Kay.", "Your Name should not contain special character!"}}) {
            host.type(R.id.et_name, c[0]).tap(R.id.tv_save_general);
            says(host, c[1]);
            host.answerDialog(BUTTON_POSITIVE);
        }
        host.menu(android.R.id.home).tap(R.id.ll_setting_password);
        // Rows are old, new, repeated new and the expected dialog. The last row passes every form
        // check, so "Failed to save!" comes from the wrong old password "bad".
        String[][] cases = {
                {"", "n", "n", "Old Password cannot be blank!"},
                {"pw", "", "", "New Password cannot be blank!"},
                {"pw", "n", "m", "New Password not match!"},
                {"bad", "n", "n", "Failed to save!"}};
        for (String[] c : cases) {
            host.type(R.id.et_pass_old, c[0]).type(R.id.et_pass_new, c[1]).type(R.id.et_pass_renew, c[2]).tap(R.id.tv_save_password);
            says(host, c[3]);
            host.answerDialog(BUTTON_POSITIVE);
        }
        // After all the refused saves, the server still holds the first name and password.
        assertEquals("Kay", Host.server.accounts().get(email).name());
        assertEquals("pw", Host.server.accounts().get(email).password());
    }
}
