/*
 * Drives the security-question step of password recovery. onCreate takes a key from the
 * "pageToLoad" extra, asks PasswordService for the question, and picks one of two layouts based on
 * the RENEW_TOGGLE preference. setSecurityQuestion shows the question and stores the token and
 * profile ID in resetObject, or sends an invalid link back to BioLoginActivity. checkAnswer
 * submits the typed answer with that resetObject. correctAnswer then passes the username and
 * resetObject to NewPasswordActivity, or shows the server's error inline. Failure dialogs, Back
 * and cancel all end on BioLoginActivity.
 */
package alneria.autoownersmobile.activity.forgotPassword;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityQuestionActivity extends AppCompatActivity {
    EditText answer;
    ConstraintLayout errorLine;
    TextView errorMessageText;
    ProgressBar loading;
    /**
     * Shared by both requests: the question reply fills the token and profile ID, and checkAnswer
     * adds the answer before sending it. Those two fields are only set once setSecurityQuestion
     * has handled a reply.
     */
    ResetObject resetObject = new ResetObject();
    /**
     * Holds the text after the first "=" in pageToLoad, so "x?k=ABC" gives "ABC". With no "=",
     * indexOf returns -1, the substring starts at 0 and the whole string is kept. It is empty when
     * the extra is absent.
     */
    String key;
    PasswordService passwordService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = EncryptedPreferencesUtility.getEncryptedPreferences(this);
        // A missing preference reads as false, which selects the old layout.
        boolean isRenewToggle = prefs.getBoolean("RENEW_TOGGLE", false);

        String pageToLoad = getIntent().getStringExtra("pageToLoad");
        key = pageToLoad != null ? pageToLoad.substring(pageToLoad.indexOf("=") + 1) : "";

        passwordService = new PasswordService();
        // The request is sent before any layout is set, so the reply listener looks up the
        // question view itself and null-checks it instead of using a bound field.
        passwordService.getSecurityQuestion(this, setSecurityQuestion(), questionError(), key);

        // The renew layout gets an AoToolbar with its back and edit-profile buttons hidden,
        // leaving cancelClick and system Back as the ways out.
        if (isRenewToggle) {
            setContentView(R.layout.activity_security_question);

            AoToolbar toolbar = new AoToolbar(this, null);
            toolbar.getBackButton().setVisibility(View.INVISIBLE);
            toolbar.getEditProfileButton().setVisibility(View.INVISIBLE);
            setSupportActionBar(toolbar);
        } else {
            setContentView(R.layout.old_activity_security_question);
            //display test/user logo
            String rootUri = GlobalVariables.getRootUri(this);
            // Only the test and user root URIs get a non-production logo; every other root keeps
            // the layout's own logo.
            if (rootUri.startsWith("https://customercenter-test.example/cp/")
                    || rootUri.startsWith("https://customercenter-user.example/cp/"))
            {
                displayNonProdLogo(rootUri);
            }
        }

        // Bind views
        answer        = findViewById(R.id.securityAnswer);
        // Both layouts are searched with the same IDs. setErrorMessage and setLoading tolerate a
        // missing view, but setErrorFields dereferences errorLine and answer directly, so both
        // must exist in the chosen layout.
        errorLine     = findViewById(R.id.emptyEmailErrorLine);
        errorMessageText      = findViewById(R.id.errorText);
        loading       = findViewById(R.id.questionLoadingIndicator);
    }

    /**
     * Click handler for the submit button. It clears any earlier error and shows the spinner. A
     * blank answer shows all_fields_required and hides the spinner again. Otherwise the spinner
     * stays up until correctAnswer or answerError reports back.
     */
    public void checkAnswer(View view){
        setErrorFields(false);
        setLoading(View.VISIBLE);
        if (answer != null && answer.getText() != null) {
            // isBlank treats whitespace-only input such as "   " as empty, so it is never sent.
            if (StringUtils.isBlank(answer.getText().toString())) {
                setErrorMessage(R.string.all_fields_required);
            } else {
                String answerString = answer.getText().toString();
                resetObject.setSecurityAnswer(answerString);

                passwordService.checkSecurityAnswer(
                        resetObject, answerString, correctAnswer(), answerError(), this);
            }
        }
    }

    public Response.Listener<String> setSecurityQuestion(){
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String question = jsonObject.getString("securityQuestionText");

                    // org.json's getString turns a JSON null into the text "null". That case is
                    // handled as an invalid email link: login opens with INVALID_EMAIL_LINK set
                    // and auto-login off, and this screen closes.
                    if(question.equals("null")){
                        Intent intent = new Intent(getApplicationContext(), BioLoginActivity.class);
                        intent.putExtra("INVALID_EMAIL_LINK", true);
                        intent.putExtra("AutoLogin", false);
                        startActivity(intent);
                        finish();
                    } else {
                        // A missing token or a non-integer profileId throws JSONException, which
                        // lands in the error dialog below.
                        resetObject.setToken(jsonObject.getString("token"));
                        resetObject.setProfileID(jsonObject.getInt("profileId"));

                        TextView securityQuestion = findViewById(R.id.securityQuestion);
                        if (securityQuestion != null) {
                            securityQuestion.setText(question);
                            securityQuestion.setVisibility(View.VISIBLE);
                            // The spinner is only hidden when the question view exists.
                            setLoading(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    // The string concatenation keeps the logged value non-null even when the
                    // exception has no message.
                    Bundle analytics = new Bundle();
                    analytics.putString("Error", "" + e.getLocalizedMessage());
                    FirebaseAnalytics.getInstance(SecurityQuestionActivity.this).logEvent("JSON_Exception", analytics);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SecurityQuestionActivity.this, R.style.AlertDialogCustom);
                    builder.setMessage("An error occurred while retrieving your security question. Please try again later");
                    builder.setTitle("Oops");

                    builder.setPositiveButton("Ok", (dialog, which) -> {
                        startActivity(new Intent(getApplicationContext(), BioLoginActivity.class));
                        finish();
                    });

                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);

                    // Skipped while the activity is closing, since the reply can arrive after it
                    // has started finishing.
                    if(!isFinishing()){
                        dialog.show();
                    }
                }
            }
        };
    }

    private Response.ErrorListener questionError(){
        // A transport failure while fetching the question shows the same blocking dialog as a
        // malformed reply.
        return error -> createErrorDialog();
    }

    /**
     * "answerCorrect" is required; if it is missing, the catch logs the error and shows the exit
     * dialog.
     */
    private Response.Listener<String> correctAnswer() {
        return response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // username is read only on success and errorMessage only when the answer is wrong.
                boolean answerCorrect = jsonObject.getBoolean("answerCorrect");

                if(answerCorrect){
                    String username = jsonObject.getString("username");
                    Intent showNewPassword = new Intent(SecurityQuestionActivity.this, NewPasswordActivity.class);
                    showNewPassword.putExtra("username", username);
                    // The resetObject carrying the token, profile ID and answer goes on to the
                    // next screen along with the username.
                    showNewPassword.putExtra("resetObject", resetObject);
                    startActivity(showNewPassword);
                    finish();
                } else {
                    String errorMessage = jsonObject.getString("errorMessage");
                    // A "null" message shows the generic verification error instead.
                    if (errorMessage.equals("null")) {
                        setErrorMessage(R.string.verify_security_question_answer_error_message);
                    } else if (errorLine != null && errorMessageText != null) {
                        // A non-"null" message from the server is shown verbatim in place of a
                        // string resource.
                        errorMessageText.setText(errorMessage);
                        setErrorFields(true);
                        setLoading(View.GONE);
                    }
                }
            }catch(JSONException e){
                Bundle analytics = new Bundle();
                analytics.putString("Error", e.getLocalizedMessage());
                FirebaseAnalytics.getInstance(SecurityQuestionActivity.this).logEvent("JSON_Exception", analytics);
                // This reuses the question-fetch dialog, so a malformed answer reply also ends on
                // BioLoginActivity.
                createErrorDialog();
            }
        };
    }

    private Response.ErrorListener answerError() {
        return error -> {
            // A transport failure on the answer check keeps the user here with the generic inline
            // message, unlike a failed question fetch.
            setErrorMessage(R.string.verify_security_question_answer_error_message);
        };
    }

    /**
     * The dialog is not cancelable, so only Ok dismisses it, and Ok always restarts
     * BioLoginActivity and finishes this screen.
     */
    private void createErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(SecurityQuestionActivity.this, R.style.AlertDialogCustom);
        builder.setMessage("An error occurred while retrieving your security question. Please try again later");
        builder.setTitle("Oops");

        builder.setPositiveButton("Ok", (dialog, which) -> {
            startActivity(new Intent(getApplicationContext(), BioLoginActivity.class));
            finish();
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The answer field's border drawable is swapped to match the error line's visibility.
     */
    private void setErrorFields(Boolean error) {
        if (error) {
            errorLine.setVisibility(View.VISIBLE);
            answer.setBackgroundResource(R.drawable.edit_text_error_border);
        } else {
            errorLine.setVisibility(View.GONE);
            answer.setBackgroundResource(R.drawable.edit_text_dark_border);
        }
    }

    /**
     * Takes a string resource ID. It shows the message, marks the error state and hides the
     * spinner, and does nothing if either error view is missing from the layout.
     */
    private void setErrorMessage(int errorMessage) {
        if (errorLine != null && errorMessageText != null) {
            errorMessageText.setText(errorMessage);
            setErrorFields(true);
            setLoading(View.GONE);
        }
    }

    private void setLoading(int visibility) {
        if (loading != null) {
            loading.setVisibility(visibility);
        }
    }

    @Override
    public void onBackPressed(){
        // Back does not return to the previous screen; it opens a fresh BioLoginActivity and
        // closes this one, the same as cancelClick.
        Intent showLogin = new Intent(this, BioLoginActivity.class);
        startActivity(showLogin);
        finish();
    }

    public void cancelClick(View view){
        Intent showLogin = new Intent(SecurityQuestionActivity.this, BioLoginActivity.class);
        startActivity(showLogin);
        finish();
    }

    /**
     * Only called for one of the two matched prefixes, so exactly one drawable is applied. The
     * logo is then shrunk to 55% on both axes.
     */
    private void displayNonProdLogo(final String rootUri) {
        final ImageView logoImage = findViewById(R.id.toolbar_logo_image);
        if (rootUri.startsWith("https://customercenter-test.example/cp/")) {
            logoImage.setImageResource(R.drawable.aologo_test);
        } else if (rootUri.startsWith("https://customercenter-user.example/cp/")) {
            logoImage.setImageResource(R.drawable.aologo_user);
        }
        logoImage.setScaleX(0.55f);
        logoImage.setScaleY(0.55f);
    }

}
