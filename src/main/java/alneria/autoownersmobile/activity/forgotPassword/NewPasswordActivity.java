/*
 * Lets a user choose a new password during a reset, checking it against the rules while they type
 * and again when they submit. A TextWatcher ticks four requirement checkboxes on each edit.
 * setPassword combines those ticks with an allowed-character check and a check against the email
 * address, then sends the password with the ResetObject taken from the intent. On success the
 * password is stored in encrypted preferences and BioLoginActivity opens with reset extras; on
 * failure an error dialog appears. The RENEW_TOGGLE preference chooses between two layouts, and
 * the view IDs looked up afterwards must exist in both.
 */
package alneria.autoownersmobile.activity.forgotPassword;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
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
import alneria.autoownersmobile.util.passwordReset.ResetObject;

import com.android.volley.Response;
import com.alneria.autoownersmobile.R;

public class NewPasswordActivity extends AppCompatActivity {

    private EditText passwordText;

    private ResetObject resetObject;

    private ConstraintLayout reqErrorMessage;

    private ProgressBar loading;

    private CheckBox number;
    private CheckBox letter;
    private CheckBox beginning;
    private CheckBox length;

    private String emailAddress;
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Selects the new layout with AoToolbar when true, or the older layout otherwise. Both
        // layouts must provide every view ID looked up below.
        final boolean isRenewToggle = EncryptedPreferencesUtility.getEncryptedPreferences(this).getBoolean("RENEW_TOGGLE", false);

        if(isRenewToggle){
            setContentView(R.layout.activity_new_password);

            AoToolbar toolbar = new AoToolbar(this, null);
            toolbar.getBackButton().setVisibility(View.INVISIBLE);
            toolbar.getEditProfileButton().setVisibility(View.INVISIBLE);

            setSupportActionBar(toolbar);
        } else {
            setContentView(R.layout.old_activity_new_password);

            final String rootUri = GlobalVariables.getRootUri(this);
            if (rootUri.startsWith("https://customercenter-test.example/cp/") ||
                    rootUri.startsWith("https://customercenter-user.example/cp/")) {
                displayNonProdLogo(rootUri);
            }
        }

        reqErrorMessage = findViewById(R.id.reqErrorLine);
        passwordText = findViewById(R.id.newPasswordField);

        // The "username" extra is required and must contain "@". It is lowercased, and the part
        // before "@" becomes username, which matchesEmailAddress then tests passwords against.
        emailAddress = getIntent().getStringExtra("username").toLowerCase();
        username = emailAddress.substring(0, emailAddress.indexOf("@")).toLowerCase();

        // Reset token data built earlier in the flow; it is passed unchanged to
        // PasswordService.setNewPassword.
        resetObject = getIntent().getParcelableExtra("resetObject");

        loading = findViewById(R.id.loadingIndicator);

        number = findViewById(R.id.numberCheck);
        letter = findViewById(R.id.letterCheck);
        beginning = findViewById(R.id.beginningCheck);
        length = findViewById(R.id.numberOfCharactersCheck);
        // Read once, then captured by the TextWatcher for its length check.
        final Integer minPasswordLength = getResources().getInteger(R.integer.min_password_length);

        passwordText.addTextChangedListener(
                new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        String passChars;
                        // An empty field leaves the checkboxes as they were; submission still
                        // fails, because allChecked's character pattern needs at least one
                        // character.
                        if (s.length() > 0)
                        {
                            // Reset the password text field's background color
                            passwordText.setBackgroundResource(R.drawable.edit_text_dark_border);
                            // Each check recomputes from the whole text, so deletions untick boxes
                            // as well as ticking them.
                            passChars = s.toString();

                            // At least one digit
                            boolean containsNumber = passChars.matches(".*\\d.*");
                            number.setChecked(containsNumber);

                            // At least one letter
                            boolean containsLetter = passChars.matches("^.*[a-zA-Z]+.*$");
                            letter.setChecked(containsLetter);

                            // At least the minimum password length
                            boolean hasMinimumLength = passChars.length() >= minPasswordLength;
                            length.setChecked(hasMinimumLength);

                            // Starts with a letter or digit
                            boolean allowedCharsAtBeginning = passChars.substring(0, 1).matches("[A-Za-z0-9]");
                            beginning.setChecked(allowedCharsAtBeginning);
                        }
                    }

                }
        );

        final CheckBox showPasswordCheckBox = findViewById(R.id.showPasswordCheck);
        showPasswordCheckBox.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    if (isChecked) {
                        // A null transformation shows the text as typed; the password
                        // transformation masks it again.
                        passwordText.setTransformationMethod(null);
                    } else {
                        passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                }
        );

        final String rootUri = GlobalVariables.getRootUri(this);
        if (rootUri.startsWith("https://customercenter-test.example/cp/") ||
                rootUri.startsWith("https://customercenter-user.example/cp/")) {
            displayNonProdLogo(rootUri);
        }
    }

    /**
     * Click handler. The spinner is hidden here when validation fails and by the error listener
     * when the request fails; on success the listener leaves the screen.
     */
    public void setPassword(View v){
        // Clears any earlier error styling before validation runs again.
        setErrorFields(false);

        loading.setVisibility(View.VISIBLE);

        // allChecked depends on the checkbox states the TextWatcher has set, so it is only
        // accurate after the user has typed.
        if(passwordText != null && passwordText.getText() != null && allChecked()) {
            String pass = passwordText.getText().toString();
            PasswordService passwordService = new PasswordService();
            Response.Listener<String> listener = successfulSet(pass);

            passwordService.setNewPassword(resetObject, pass, listener, onError(), this);
        } else {
            setErrorFields(true);
            loading.setVisibility(View.GONE);
        }
    }

    public Response.Listener<String> successfulSet(String password) {
        return response -> {
            EncryptedPreferencesUtility prefUtil = new EncryptedPreferencesUtility(this);

            SharedPreferences.Editor prefsEditor = prefUtil.getEncryptedPreferences().edit();

            // The new password is saved under AO_PASS. commit writes synchronously, so the value
            // is stored before BioLoginActivity starts.
            prefsEditor.putString("AO_PASS", password);

            prefsEditor.commit();

            Intent i = new Intent(getApplicationContext(), BioLoginActivity.class);
            // Same extras WebOnlyActivity sends after an in-page password change: reset notice
            // shown, automatic login off.
            i.putExtra("PASS_RESET", true);
            i.putExtra("AutoLogin", false);

            startActivity(i);
            finish();
        };
    }

    private Response.ErrorListener onError() {
        return error -> {
            loading.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setMessage("An error occurred while updating your password. Please try again");
            builder.setTitle("Error");
            builder.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
            // Skips the dialog when the activity is already finishing, since it cannot be shown
            // then.
            if (!isFinishing()) {
                builder.create().show();
            }
        };
    }

    public void cancelClick(View v){
        Intent i = new Intent(this, BioLoginActivity.class);
        startActivity(i);
        finish();
    }

    // Validation for new password checklist
    private boolean allChecked(){
        String pass = passwordText.getText().toString();

        // All checklist items met, only valid chars used, and not based on the email address
        return number.isChecked() && letter.isChecked() && length.isChecked() && beginning.isChecked()
                && pass.matches("^[A-Za-z0-9!@$#*\\-_.?]+$") && !matchesEmailAddress(pass.toLowerCase());
    }

    private void setErrorFields(Boolean showError){
        if(showError){
            reqErrorMessage.setVisibility(View.VISIBLE);
            passwordText.setBackgroundResource(R.drawable.edit_text_error_border);
        } else {
            reqErrorMessage.setVisibility(View.GONE);
            passwordText.setBackgroundResource(R.drawable.edit_text_dark_border);
        }
    }
    private boolean matchesEmailAddress(String lowerPassword) {
        // Rejects a password that equals the email, is a prefix of it, or contains its local part.
        // With the local part "abc", both "abc123" and "ab" are refused.
        return lowerPassword.equalsIgnoreCase(emailAddress) || emailAddress.startsWith(lowerPassword) || lowerPassword.contains(username);
    }

    private void displayNonProdLogo(String rootUri) {
        ImageView logoImageView = findViewById(R.id.toolbar_logo_image);
        if (rootUri.startsWith("https://customercenter-test.example/cp/")) {
            logoImageView.setImageResource(R.drawable.aologo_test);
        }
        else if (rootUri.startsWith("https://customercenter-user.example/cp/")) {
            logoImageView.setImageResource(R.drawable.aologo_user);
        }
        // The logo is shrunk for both non-production roots, whichever image was set.
        logoImageView.setScaleX(0.55f);
        logoImageView.setScaleY(0.55f);
    }
}
