/*
 * Asks for the account email and requests a password-reset email through PasswordService. A blank
 * entry shows an inline error without sending anything. Success opens BioLoginActivity with
 * RESET_PASS_EMAIL_SENT and automatic login off, and failure shows a retry dialog. Cancel and back
 * both return to BioLoginActivity and finish this screen, and the layout is chosen by the
 * RENEW_TOGGLE preference.
 */
package alneria.autoownersmobile.activity.forgotPassword;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import alneria.autoownersmobile.activity.BioLoginActivity;
import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.util.AoToolbar;
import alneria.autoownersmobile.util.EncryptedPreferencesUtility;
import alneria.autoownersmobile.util.passwordReset.PasswordService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alneria.autoownersmobile.R;

import org.apache.commons.lang3.StringUtils;

public class ResetPasswordActivity extends AppCompatActivity {

    private EditText emailText;

    private ConstraintLayout errorLayout;

    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean isRenewToggle = EncryptedPreferencesUtility.getEncryptedPreferences(this).getBoolean("RENEW_TOGGLE", false);

        if(isRenewToggle) {
            setContentView(R.layout.activity_reset_password);

            AoToolbar toolbar = new AoToolbar(this, null);
            toolbar.getBackButton().setVisibility(View.INVISIBLE);
            toolbar.getEditProfileButton().setVisibility(View.INVISIBLE);

            setSupportActionBar(toolbar);
        } else {
            setContentView(R.layout.old_activity_reset_password);

            final String rootUri = GlobalVariables.getRootUri(this);
            if (rootUri.startsWith("https://customercenter-test.example/cp/") ||
                    rootUri.startsWith("https://customercenter-user.example/cp/")) {
                displayNonProdLogo(rootUri);
            }
        }

        emailText = findViewById(R.id.emailField);
        errorLayout = findViewById(R.id.emptyEmailErrorLine);
        loading = findViewById(R.id.loadingIndicator);
    }

    public void checkForEmail(View v){
        // The spinner is shown before validation and hidden again on a blank entry or in the error
        // listener.
        loading.setVisibility(View.VISIBLE);

        String email = null;
        if(emailText != null){
            email = emailText.getText().toString();
        }

        // isBlank rejects whitespace-only input such as "   " as well as an empty field.
        if(email != null && !StringUtils.isBlank(email)){
            setErrorFields(false);

            PasswordService passwordService = new PasswordService();

            Response.Listener<String> successfulResponse = onSuccess();

            Response.ErrorListener error = onError();

            // The application context is passed, so the request does not depend on this activity's
            // own context.
            passwordService.generateEmail(getApplicationContext(), email, successfulResponse, error);
        } else {
            setErrorFields(true);
            loading.setVisibility(View.GONE);
        }
    }

    private Response.Listener<String> onSuccess(){
        return response -> {
            Intent i = new Intent(getApplicationContext(), BioLoginActivity.class);
            // Tells BioLoginActivity that a reset email was sent, and turns off automatic login.
            i.putExtra("RESET_PASS_EMAIL_SENT", true);
            i.putExtra("AutoLogin", false);

            startActivity(i);
        };
    }

    private Response.ErrorListener onError(){
        return (VolleyError error) -> {
            loading.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setMessage("An error occurred while requesting a password reset. Please try again");
            builder.setTitle("Error");
            builder.setPositiveButton("Ok", (DialogInterface dialog, int which) -> {
                dialog.dismiss();
            });
            AlertDialog alert = builder.create();
            // Cancelable lets the user dismiss the dialog with back as well as with OK.
            alert.setCancelable(true);

            // The request finishes asynchronously, so the activity may be finishing by then; the
            // dialog is shown only if it is not.
            if (!this.isFinishing()) {
                alert.show();
            }
        };
    }

    public void cancelClick(View v){
        Intent i = new Intent(this, BioLoginActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed(){
        // Back never returns to the previous activity; it always opens BioLoginActivity and closes
        // this screen.
        Intent i = new Intent(this, BioLoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Called with true on a blank entry and with false before each request, so the error line and
     * border always match the last check.
     */
    private void setErrorFields(boolean showError){
        if(showError){
            errorLayout.setVisibility(View.VISIBLE);
            emailText.setBackgroundResource(R.drawable.edit_text_error_border);
        } else {
            errorLayout.setVisibility(View.GONE);
            emailText.setBackgroundResource(R.drawable.edit_text_dark_border);
        }
    }

    private void displayNonProdLogo(String rootUri) {
        ImageView logoImageView = findViewById(R.id.toolbar_logo_image);
        if (rootUri.startsWith("https://customercenter-test.example/cp/")) {
            logoImageView.setImageResource(R.drawable.aologo_test);
        }
        else if (rootUri.startsWith("https://customercenter-user.example/cp/")) {
            logoImageView.setImageResource(R.drawable.aologo_user);
        }
        // The scale is applied for either non-production root, after the matching logo image is
        // set.
        logoImageView.setScaleX(0.55f);
        logoImageView.setScaleY(0.55f);
    }

}
