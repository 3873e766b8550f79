/*
 * Drives the side navigation drawer: it swaps the drawer between a main menu and submenus with
 * slide animations, and turns leaf menu selections into web pages loaded in a WebView. loadPage
 * handles a selected item. Submenu items go through createAutoTransition and setMenuTitle, while
 * leaf items append a path to the root URI and hand it to navigateToPage. The menuStatus field is
 * shared by setMenuTitle, resetMenu and the header listener from navigationSetup, so the header
 * only acts as a back button after setMenuTitle has run.
 */
package alneria.autoownersmobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.transition.AutoTransition;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import alneria.autoownersmobile.activity.BioLoginActivity;
import alneria.autoownersmobile.activity.MainActivity;
import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.global.GlobalWebView;

import com.alneria.autoownersmobile.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ToolbarUtility {

    /**
     * 0 while the main menu is shown, 1 after setMenuTitle has switched to a submenu. Only the
     * header click listener reads it, and it is per instance, so that listener and the loadPage
     * calls must go through the same ToolbarUtility.
     */
    private int menuStatus = 0;

    /**
     * Creates an AutoTransition container
     *
     * @param menuItem       the menu resource that will load after the transition is finished
     * @param navigationView the menu view so the transition can perform actions on the menu view
     * @return generated AutoTransition class with the listener class set
     */
    public AutoTransition createAutoTransition(int menuItem, NavigationView navigationView) {
        // Second phase of the swap: the new menu slides in from the end edge. It has no listener
        // and is only started from autoOut's end callback below.
        AutoTransition autoIn = new AutoTransition();
        autoIn.addTransition(new Slide(Gravity.END));
        autoIn.setDuration(50);
        autoIn.setStartDelay(0);

        // First phase and the only transition returned. Callers begin it around clearing the menu,
        // so the old items slide toward the start edge; each phase is set to 50 ms with no start
        // delay.
        AutoTransition autoOut = new AutoTransition();
        autoOut.addTransition(new Slide(Gravity.START));
        autoOut.setDuration(50);
        autoOut.setStartDelay(0);
        autoOut.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {
                // Clearing here too leaves the menu empty when the slide starts, whichever order a
                // caller uses for clearing and beginning the transition.
                navigationView.getMenu().clear();
            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                // The new menu is inflated only after the out-slide ends, under a fresh delayed
                // transition so its items animate in with autoIn. Each call builds its own pair,
                // so listeners never pile up on a shared transition.
                TransitionManager.beginDelayedTransition(navigationView, autoIn);
                navigationView.inflateMenu(menuItem);
            }

            @Override
            public void onTransitionCancel(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionPause(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionResume(@NonNull Transition transition) {

            }
        });

        return autoOut;
    }

    /**
     * Setup for the navigation view on each page. It sets the listener for all nav items as well as the header (back) click listener
     * and the phone numbers image click listener
     *
     * @param navigationView the menu view so the navigation view can work
     * @param listener       The listener tied to the navigationView so the menu items can be clicked
     * @param phoneNumbers   The pop up image for the phone numbers on the side navigation
     */
    public void navigationSetup(NavigationView navigationView, NavigationView.OnNavigationItemSelectedListener listener, ImageView phoneNumbers) {
        navigationView.setNavigationItemSelectedListener(listener);

        // Assumes the drawer has at least one header view; index 0 holds the back arrow and title.
        View headerView = navigationView.getHeaderView(0);
        ImageView backImage = headerView.findViewById(R.id.nav_back_image);
        TextView headerText = headerView.findViewById(R.id.nav_header_title);

        // On the main menu, header taps are ignored. From a submenu, going back animates to
        // nav_menu the same way loadPage opens submenus, then restores the home title, hides the
        // arrow and clears menuStatus.
        headerView.setOnClickListener(v -> {
            if (menuStatus == 1) {
                AutoTransition transition = createAutoTransition(R.menu.nav_menu, navigationView);
                navigationView.getMenu().clear();
                TransitionManager.beginDelayedTransition(navigationView, transition);
                headerText.setText(R.string.home_nav_header);
                backImage.setVisibility(View.INVISIBLE);
                menuStatus = 0;
            }
        });

        phoneNumbers.setOnClickListener(v -> {

            // Contact-us opens in place only when the tap comes from a MainActivity holding
            // mainWebView. Otherwise the shared global WebView is removed and MainActivity is
            // started with the page in the pageToLoad extra.
            WebView webView = null;
            if (v.getContext() instanceof MainActivity) {
                webView = ((MainActivity) v.getContext()).findViewById(R.id.mainWebView);
            }

            if (webView != null) {
                String webPage = GlobalVariables.getRootUri(v.getContext()) + "ui/contact-us";
                webView.loadUrl(webPage);
            } else {
                GlobalWebView.getInstance().removeWebView();

                Intent intent = new Intent(v.getContext(), MainActivity.class);
                intent.putExtra("pageToLoad", GlobalVariables.getRootUri(v.getContext()) + "ui/contact-us");
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Resets the nav menu to the main menu.
     *
     * @param navigationView the menu view so the navigation view can work
     */
    public void resetMenu(NavigationView navigationView) {
        // Unlike the header back action, this swaps the menu at once with no animation; the home
        // case in loadPage calls it just before navigating.
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.nav_menu);
        View headerView = navigationView.getHeaderView(0);
        ImageView backImage = headerView.findViewById(R.id.nav_back_image);
        backImage.setVisibility(View.INVISIBLE);
        TextView headerText = headerView.findViewById(R.id.nav_header_title);
        headerText.setText(R.string.home_nav_header);
        menuStatus = 0;
    }

    /**
     * Sets the header title with the provided text
     *
     * @param textResource   the text to set the title to
     * @param navigationView the menu view
     */
    public void setMenuTitle(int textResource, NavigationView navigationView) {
        View headerView = navigationView.getHeaderView(0);
        TextView headerText = headerView.findViewById(R.id.nav_header_title);
        headerText.setText(textResource);
        // The arrow is looked up from the whole navigation view and null-checked, so a missing
        // arrow only skips showing it. menuStatus is still set to 1, which turns on the header
        // back action.
        ImageView backImage = navigationView.findViewById(R.id.nav_back_image);
        if (backImage != null) {
            backImage.setVisibility(View.VISIBLE);
        }
        menuStatus = 1;
    }

    /**
     * Handles a nav menu selection: opens a sub menu or navigates to the matching page.
     */
    public void loadPage(Context context, int menuItemId, DrawerLayout drawerLayout) {
        NavigationView navigationView = drawerLayout.findViewById(R.id.navigation_view);
        // Leaf cases append a path to this. For example, the make-payment item yields the root URI
        // followed by ui/make-payment. Submenu cases never use it.
        String uri = GlobalVariables.getRootUri(context);
        switch (menuItemId) {
            case R.id.nav_home:
                drawerLayout.closeDrawers();
                resetMenu(navigationView);
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_sign_out:
                drawerLayout.closeDrawers();
                try {
                    // The drawer's context must be an Activity. If the cast fails, the error is
                    // only recorded to Crashlytics and the user stays put with the drawer closed.
                    // Otherwise the flags make the login screen the root of a new task, with the
                    // old task's activities cleared.
                    Activity activity = (Activity) drawerLayout.getContext();
                    Intent loginIntent = new Intent(activity, BioLoginActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    GlobalWebView.getInstance().removeWebView();
                    activity.startActivity(loginIntent);
                } catch (ClassCastException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            case R.id.nav_payments:
                // Submenu cases leave the drawer open. The menu is cleared and slides out, the new
                // menu comes in from the transition listener, and setMenuTitle shows the back
                // arrow and sets menuStatus to 1.
                AutoTransition transition = createAutoTransition(R.menu.payments_menu, navigationView);
                navigationView.getMenu().clear();
                TransitionManager.beginDelayedTransition(navigationView, transition);
                setMenuTitle(R.string.payment_nav_header, navigationView);
                break;
            case R.id.nav_profile:
                TransitionManager.beginDelayedTransition(navigationView, createAutoTransition(R.menu.profile_menu, navigationView));
                setMenuTitle(R.string.profile_nav_header, navigationView);
                navigationView.getMenu().clear();
                break;
            case R.id.nav_documents:
                TransitionManager.beginDelayedTransition(navigationView, createAutoTransition(R.menu.documents_menu, navigationView));
                setMenuTitle(R.string.documents_nav_header, navigationView);
                navigationView.getMenu().clear();
                break;
            case R.id.nav_claims:
                // The encrypted preference safelite chooses between the two claims menus, and it
                // counts as true when absent.
                TransitionManager.beginDelayedTransition(navigationView, EncryptedPreferencesUtility.getEncryptedPreferences(context).getBoolean("safelite", true) ?
                        createAutoTransition(R.menu.claims_menu, navigationView) : createAutoTransition(R.menu.claims_menu_no_safelite, navigationView));
                setMenuTitle(R.string.claims_nav_header, navigationView);
                navigationView.getMenu().clear();
                break;
            case R.id.nav_make_payment:
                // Each leaf case appends its path, closes the drawer, then navigates. The menu is
                // left as it is, so a submenu is still showing when the drawer reopens.
                uri += "ui/make-payment";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_claim_history:
                uri += "ui/claim-history";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_view_claim:
                uri += "ui/view-claim";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.glassClaim:
                uri += "ui/report-glass-claim";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_edit_profile:
                uri += "ui/edit-profile";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_payment_methods:
                uri += "ui/payment-methods";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_auto_pay:
                uri += "ui/automatic-payments";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_contact_us:
                uri += "ui/contact-us";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_forms_and_reports:
                uri += "ui/forms";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_billing_documents:
                uri += "ui/billing-documents";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_add_remove_policies:
                uri += "ui/manage-policies";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_policy_documents:
                uri += "ui/policy-documents";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_payment_history:
                uri += "ui/payment-history";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_paperless_options:
                uri += "ui/paperless-options";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            case R.id.nav_cancel_online_service:
                uri += "ui/cancel-online-service";
                drawerLayout.closeDrawers();
                navigateToPage(drawerLayout, uri);
                break;
            // Any other id does nothing, not even closing the drawer.
            default:
                break;
        }
    }

    /**
     * Searches the drawer's view tree, trying R.id.webView before R.id.mainWebView. When neither
     * exists, it starts MainActivity with the URL as pageToLoad; unlike the phone-number path, it
     * does not remove the shared global WebView first.
     */
    private void navigateToPage(View drawerLayout, String uri) {
        WebView webView = drawerLayout.findViewById(R.id.webView);
        WebView mainWebView = drawerLayout.findViewById(R.id.mainWebView);
        if (webView != null) {
            webView.loadUrl(uri);
        } else if (mainWebView != null) {
            mainWebView.loadUrl(uri);
        } else {
            Intent intent = new Intent(drawerLayout.getContext(), MainActivity.class);
            intent.putExtra("pageToLoad", uri);
            drawerLayout.getContext().startActivity(intent);
        }
    }
}
