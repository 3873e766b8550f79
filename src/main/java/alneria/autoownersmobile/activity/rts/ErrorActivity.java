/*
 * Shows the roadside-help error screen in one of two layouts, chosen by the encrypted RENEW_TOGGLE
 * preference. The renew layout uses an AoToolbar with its edit-profile button hidden. The older
 * layout gets a navigation drawer, plus a scaled test or user logo when the root URI starts with
 * either non-production prefix. Both layouts wire the help phone button to
 * GlobalVariables.callTowAoic. The back key and startMainActivity both return to MainActivity,
 * finish this screen and suppress the transition animation.
 */
package alneria.autoownersmobile.activity.rts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import alneria.autoownersmobile.activity.MainActivity;
import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.util.AoToolbar;
import alneria.autoownersmobile.util.EncryptedPreferencesUtility;
import alneria.autoownersmobile.util.ToolbarUtility;

import com.alneria.autoownersmobile.R;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ErrorActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Assigned only in setupDrawer, and only when the support action bar exists, so it stays null
	 * in the renew layout.
	 */
	DrawerLayout drawerLayout;
	ToolbarUtility toolbarUtility;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = EncryptedPreferencesUtility.getEncryptedPreferences(this);
		// A missing key reads as false, so the older drawer layout is the default.
		boolean isRenewToggle = prefs.getBoolean("RENEW_TOGGLE", false);
		if(isRenewToggle) {
			setContentView(R.layout.activity_error);

			AoToolbar toolbar = new AoToolbar(this, null);
			View edit = toolbar.getEditProfileButton();
			// INVISIBLE hides the button but keeps its space in the toolbar layout, unlike GONE.
			edit.setVisibility(View.INVISIBLE);

			setSupportActionBar(toolbar);
		} else {
			setContentView(R.layout.old_activity_error);
			setupDrawer();

			// display special logo for non-prod
			String rootUri = GlobalVariables.getRootUri(this);
			if (rootUri.startsWith("https://customercenter-test.example/cp/") || rootUri.startsWith("https://customercenter-user.example/cp/")) {
				displayNonProdLogo(rootUri);
			}
		}


		// This lookup runs after either setContentView call, so both layouts must contain
		// helpPhoneButton.
		Button helpButton = findViewById(R.id.helpPhoneButton);
		// The lambda passes this activity to callTowAoic as the context for the call.
		InstrumentationCallbacks.setOnClickListenerCalled( helpButton, view -> GlobalVariables.callTowAoic(ErrorActivity.this));
	}
	
	private void setupDrawer() {
		toolbarUtility = new ToolbarUtility();
		final NavigationView navigationView = findViewById(R.id.navigation_view);
		final Toolbar tb = findViewById(R.id.toolbar);

		// display special logo for non-prod
		String rootUri = GlobalVariables.getRootUri(this);
		if (rootUri.startsWith("https://customercenter-test.example/cp/") || rootUri.startsWith("https://customercenter-user.example/cp/")) {
			displayNonProdLogo(rootUri);
		}
		// The toolbar must be installed as the action bar before getSupportActionBar can return
		// it.
		setSupportActionBar(tb);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			drawerLayout = findViewById(R.id.drawer_layout);
			ActionBarDrawerToggle actionBarDrawerToggle;
			actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, tb, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					// Closing the drawer restores the navigation menu through resetMenu, and
					// invalidateOptionsMenu makes the toolbar rebuild its options menu.
					toolbarUtility.resetMenu(navigationView);
					invalidateOptionsMenu();
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					invalidateOptionsMenu();
				}
			};
			drawerLayout.addDrawerListener(actionBarDrawerToggle);
			toolbarUtility.navigationSetup(navigationView, this, findViewById(R.id.phone_image));
		} else {
			FirebaseCrashlytics.getInstance().log("Cannot find support action bar in ConfirmServiceDetailsActivity.setupDrawer");
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// The rts item is this screen's own feature, so choosing it only closes the drawer instead
		// of loading a page.
		if(item.getItemId() != R.id.rts) {
			toolbarUtility.loadPage(this, item.getItemId(), drawerLayout);
		} else {
			drawerLayout.closeDrawers();
		}
		// Returning true marks the item as handled.
		return true;
	}

	@Override
	public void onBackPressed() {
		startMainActivity(null);
	}
	
	/**
	 * Takes a View so a layout click can call it; onBackPressed passes null because the parameter
	 * is unused.
	 */
	public void startMainActivity(View view) {
		Intent intent = new Intent(ErrorActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
		// Passing zero for both animation resources shows no transition between the screens.
		overridePendingTransition(0, 0);
	}

	private void displayNonProdLogo(String rootUri) {
		ImageView logo = findViewById(R.id.toolbar_logo_image);
		if(rootUri.startsWith("https://customercenter-test.example/cp/")) {
			logo.setImageResource(R.drawable.aologo_test);
		} else if(rootUri.startsWith("https://customercenter-user.example/cp/")) {
			logo.setImageResource(R.drawable.aologo_user);
		}
		// The 0.55 scale applies to both non-production logos.
		logo.setScaleX(0.55f);
		logo.setScaleY(0.55f);
	}
}
