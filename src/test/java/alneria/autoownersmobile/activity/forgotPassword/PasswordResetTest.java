/*
 * Walks the forgot-password flow across four screens against the stub server and checks each
 * screen's error paths. Buttons are found by their visible text, and screens are chained by
 * launching the intent the previous one started. Server effects are read back from the stub's
 * recorded requests, outbox and state. Answers arrive later, so every step that waits on the
 * server goes through waitFor or await.
 */
package alneria.autoownersmobile.activity.forgotPassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import alneria.autoownersmobile.AppTest;
import alneria.autoownersmobile.StubServer;
import alneria.autoownersmobile.activity.BioLoginActivity;
import alneria.autoownersmobile.util.passwordReset.ResetObject;

import com.alneria.autoownersmobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PasswordResetTest extends AppTest {

    private static void tap(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The match is case-insensitive containment, so the first Button whose text contains the
        // label is clicked. An AssertionError is thrown if no Button matches.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Intent await(Activity a) throws InterruptedException {
        // A one-slot array lets the wait lambda keep the intent it found.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = next(a)) != null);
        return started[0];
    }

    private static JSONObject lastRequest(String path) throws Exception {
        JSONArray requests = new JSONObject(StubServer.state()).getJSONArray("requests");
        JSONObject last = null;
        // The last request whose path ends with the suffix wins; the result is null when none
        // matches.
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).getString("path").endsWith(path)) {
                last = requests.getJSONObject(i);
            }
        }
        return last;
    }

    @Test
    public void forgotPasswordMailLinkQuestionAndNewPasswordChangeTheServerPassword() throws Exception {
        prefs().edit().putBoolean("RENEW_TOGGLE", true).commit();
        BioLoginActivity login = launch(new Intent(context, BioLoginActivity.class));
        tap(login, "Forgot Password?");
        ResetPasswordActivity reset = launch(next(login));
        // The address is padded with spaces, and the flow still succeeds.
        type(reset, R.id.emailField, " pat.driver@example.com ");
        tap(reset, "Send Email");
        Intent sent = await(reset);
        assertTrue(sent.getBooleanExtra("RESET_PASS_EMAIL_SENT", false));
        assertEquals(context.getString(R.string.password_reset_email_sent_message), text(launch(sent), R.id.successText));

        // The reset link is taken from the first mail the stub recorded.
        String link = new JSONObject(StubServer.state()).getJSONArray("outbox").getJSONObject(0).getString("link");
        SecurityQuestionActivity question = launch(new Intent(context, SecurityQuestionActivity.class).putExtra("pageToLoad", link));
        waitFor(() -> shown(question, R.id.securityQuestion));
        assertEquals("What was the name of your first pet?", text(question, R.id.securityQuestion));
        type(question, R.id.securityAnswer, "Rex");
        tap(question, "Submit");
        // A wrong answer keeps the screen open and shows the mismatch error.
        waitFor(() -> shown(question, R.id.emptyEmailErrorLine));
        assertEquals("The answer you entered does not match our records.", text(question, R.id.errorText));
        type(question, R.id.securityAnswer, "Biscuit");
        tap(question, "Submit");
        Intent toNew = await(question);
        assertEquals("pat.driver@example.com", toNew.getStringExtra("username"));

        // Round-tripping the intent through a Parcel sends its extras through the same marshalling
        // as a real activity start, so they must survive parcelling.
        Parcel parcel = Parcel.obtain();
        toNew.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NewPasswordActivity newPassword = launch(Intent.CREATOR.createFromParcel(parcel));
        type(newPassword, R.id.newPasswordField, "Fresh2025!");
        tap(newPassword, "Set Password");
        Intent done = await(newPassword);
        assertTrue(done.getBooleanExtra("PASS_RESET", false));
        assertEquals("Fresh2025!", prefs().getString("AO_PASS", null));
        assertEquals(context.getString(R.string.old_password_reset_message), text(launch(done), R.id.successText));
        // The update request carries the accepted answer, and the stub's state then holds the new
        // password.
        assertEquals("Biscuit", new JSONObject(lastRequest("mobile-api/update-password").getString("body")).getString("securityAnswer"));
        assertTrue(StubServer.state().contains("\"password\": \"Fresh2025!\""));
    }

    @Test
    public void blankMailUnknownMailAndDeadLinkShowTheirErrors() throws Exception {
        ResetPasswordActivity reset = launch(new Intent(context, ResetPasswordActivity.class));
        // A blank address shows the empty-email error.
        type(reset, R.id.emailField, "   ");
        tap(reset, "Send Email");
        assertTrue(shown(reset, R.id.emptyEmailErrorLine));
        type(reset, R.id.emailField, "nobody@example.com");
        tap(reset, "Send Email");
        assertTrue(!shown(reset, R.id.emptyEmailErrorLine));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("An error occurred while requesting a password reset. Please try again",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(next(reset));
        // Splitting on the path and subtracting one counts its occurrences. One means the blank
        // attempt sent nothing and only the unknown address reached the stub.
        assertEquals(1, new JSONObject(StubServer.state()).getJSONArray("requests").toString().split("send-reset-password-email").length - 1);

        SecurityQuestionActivity question = launch(new Intent(context, SecurityQuestionActivity.class)
                .putExtra("pageToLoad", StubServer.ORIGIN + "/cp/update-password?key=dead"));
        // An unknown key sends the screen back to login flagged INVALID_EMAIL_LINK.
        Intent back = await(question);
        assertTrue(back.getBooleanExtra("INVALID_EMAIL_LINK", false));
        assertEquals(context.getString(R.string.invalid_email_link_message), text(launch(back), R.id.errorText));
    }

    @Test
    public void checkboxesFollowTypingEachBrokenRuleBlocksSetPasswordAndAFailedUpdateIsShown() throws Exception {
        NewPasswordActivity a = launch(new Intent(context, NewPasswordActivity.class).putExtra("username", "Pat.Driver@example.com")
                .putExtra("resetObject", new ResetObject()));
        // n pads each case to a target length. With a minimum of 10, n is 6, so "Ab1" plus pad is
        // 9 characters, one short, and adding "%" reaches exactly 10.
        int n = context.getResources().getInteger(R.integer.min_password_length) - 4;
        String pad = "x".repeat(n);
        // Each digit string follows the box order of number, letter, length, beginning; a 0 marks
        // the box that must stay unticked. The last two cases tick all four boxes and are still
        // refused, so Set Password checks more than the boxes show.
        String[][] cases = {{"Password" + pad, "0111"}, {"1234" + "5".repeat(n + 4), "1011"}, {"Ab1" + pad, "1101"},
                {"!Abc1234" + pad, "1110"}, {"Ab1" + pad + "%", "1111"}, {"pat.driver9" + pad, "1111"}};
        for (String[] c : cases) {
            type(a, R.id.newPasswordField, c[0]);
            String boxes = "";
            for (int id : new int[] {R.id.numberCheck, R.id.letterCheck, R.id.numberOfCharactersCheck, R.id.beginningCheck}) {
                boxes += ((CheckBox) a.findViewById(id)).isChecked() ? "1" : "0";
            }
            // The password is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], boxes);
            tap(a, "Set Password");
            assertTrue(c[0], shown(a, R.id.reqErrorLine));
        }
        assertNull(next(a));

        // The empty reset object holds no valid reset session, so the server refuses the update.
        type(a, R.id.newPasswordField, "Fresh2025!");
        tap(a, "Set Password");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("An error occurred while updating your password. Please try again",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // After the refused update, the loading indicator is hidden again and no screen is
        // started.
        assertTrue(!shown(a, R.id.loadingIndicator));
        assertNull(next(a));
    }
}
