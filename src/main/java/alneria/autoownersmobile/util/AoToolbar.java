/*
 * Builds the toolbar used on native screens. The constructor looks up the back, edit-profile and
 * sign-out buttons and the logo in the hosting activity's layout. When the root URI starts with a
 * non-production prefix, it swaps in a smaller non-production logo. It then shows exactly one of
 * the two profile buttons, depending on whether the web view's current URL contains "profile", and
 * binds the click handlers. The edit-profile and logo handlers load a page in the web view, or
 * start MainActivity with that page in the "pageToLoad" extra when no web view was supplied. Every
 * handler keeps edit-profile and sign-out in opposite visibility states.
 */
package alneria.autoownersmobile.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import alneria.autoownersmobile.activity.MainActivity;
import alneria.autoownersmobile.global.GlobalVariables;

import com.alneria.autoownersmobile.R;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

/**
 * Utility class for getting the toolbar to display on the native UI elements
 */
public class AoToolbar extends Toolbar {

    private final AppCompatActivity contextActivity;

    private final WebView webView;

    private final View backButton;
    private final View editProfileButton;
    private final View signOutButton;

    private final ImageView logoImage;

    public AoToolbar(Context context, WebView webView) {
        super(context, null, R.id.toolbar);
        // The context must be an AppCompatActivity; any other Context makes this cast throw
        // ClassCastException.
        this.contextActivity = ((AppCompatActivity) context);
        this.webView = webView;

        // These views are searched for in the activity's layout, not inside this toolbar, so that
        // layout must contain them; a missing id gives null, and the setVisibility calls below
        // would then throw.
        this.backButton = contextActivity.findViewById(R.id.back_button);
        this.editProfileButton = contextActivity.findViewById(R.id.edit_profile_button);
        this.signOutButton = contextActivity.findViewById(R.id.sign_out_button);
        this.logoImage = contextActivity.findViewById(R.id.toolbar_logo_image);

        String rootUri = GlobalVariables.getRootUri(context);

        // Check if on a nonProd page
        if(rootUri.startsWith("https://customercenter-test.example/cp/") || rootUri.startsWith("https://customercenter-user.example/cp/")) {
            // Change the logo to the nonProd icon
            displayNonProdLogo(rootUri);
        }

        // The web view may be null on screens that have none, and then the edit-profile state is
        // shown.
        if(this.webView != null && this.webView.getUrl() != null && this.webView.getUrl().contains("profile")) {
            this.editProfileButton.setVisibility(View.INVISIBLE);
            this.signOutButton.setVisibility(View.VISIBLE);
        } else {
            this.editProfileButton.setVisibility(View.VISIBLE);
            this.signOutButton.setVisibility(View.INVISIBLE);
        }

        // Listeners are bound only after every view field is assigned, since each handler reads
        // the fields.
        startOnClickListeners();
    }

    public View getBackButton() {
        return backButton;
    }

    public View getEditProfileButton() {
        return editProfileButton;
    }

    public View getSignOutButton() {
        return signOutButton;
    }

    /**
     * Binds click listeners to the toolbar icons
     */
    private void startOnClickListeners() {
        InstrumentationCallbacks.setOnClickListenerCalled(backButton, view -> {
            // The non-profile button state is restored only when leaving a profile URL that has
            // history to go back to; otherwise the buttons are left as they are before the
            // activity handles the back press.
            if(webView != null && webView.getUrl() != null && webView.getUrl().contains("profile")) {
                if (webView.canGoBack()) {
                    editProfileButton.setVisibility(View.VISIBLE);
                    signOutButton.setVisibility(View.INVISIBLE);
                }
            }
            contextActivity.onBackPressed();
        });

        InstrumentationCallbacks.setOnClickListenerCalled(signOutButton, view -> {
            if(webView != null) {
                // Sign-out is delegated to the page's script by dispatching a 'signOut' event; the
                // null callback discards any result, and without a web view the click does
                // nothing.
                webView.evaluateJavascript("dispatchEvent(new CustomEvent('signOut'));", null);
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(editProfileButton, view -> {
            // Plain concatenation, so the root URI is expected to end with a path separator for
            // "profile" to form a separate path segment.
            String url = GlobalVariables.getRootUri(contextActivity) + "profile";

            if (webView != null) {

                editProfileButton.setVisibility(View.INVISIBLE);
                signOutButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);

                // The instrumentation hook is told about the load just before it is issued.
                InstrumentationCallbacks.loadUrlCalled(webView);
                webView.loadUrl(url);
            } else {
                // Without a web view, a new MainActivity opens the profile page with no transition
                // animation, and the current activity stays on the back stack.
                Intent myIntent = new Intent(view.getContext(), MainActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.putExtra("pageToLoad", url);
                contextActivity.startActivity(myIntent);
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(logoImage, view -> {
            // The logo returns to the "my-account" page, resetting to the non-profile state and
            // hiding the back button.
            String url = GlobalVariables.getRootUri(contextActivity) + "my-account";

            if (webView != null) {

                editProfileButton.setVisibility(View.VISIBLE);
                signOutButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);

                InstrumentationCallbacks.loadUrlCalled(webView);
                webView.loadUrl(url);
            } else {
                Intent myIntent = new Intent(view.getContext(), MainActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.putExtra("pageToLoad", url);
                contextActivity.startActivity(myIntent);

                // Unlike the edit-profile path, the current screen is finished here, so back does
                // not return to it.
                contextActivity.finish();
            }
        });
    }

    /**
     * Sets the logo to the nonProd image
     */
    private void displayNonProdLogo(String rootUri) {
        // Set the proper non prod logo image
        if(rootUri.startsWith("https://customercenter-test.example/cp/"))
            logoImage.setImageResource(R.drawable.aologo_test);
        else if(rootUri.startsWith("https://customercenter-user.example/cp/"))
            logoImage.setImageResource(R.drawable.aologo_user);

        // Shrink the image to fit in the toolbar
        logoImage.setScaleX(0.55F);
        logoImage.setScaleY(0.55F);
    }
}
