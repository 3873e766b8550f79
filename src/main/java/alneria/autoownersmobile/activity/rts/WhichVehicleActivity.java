/*
 * Lets the customer pick which insured vehicle needs roadside help, then opens the roadside-help
 * web page for it. onCreate picks a layout from RENEW_TOGGLE, sends the user to ErrorActivity when
 * RTS_TOGGLE is off, and otherwise requests policy info with populateVehicles as the response
 * listener. That listener fills two index-matched lists, which createVehicleHelperList merges into
 * HelpMenuObject rows for WhichVehicleAdapter. A vehicle choice goes through vehicleClick or
 * otherVehicle to getRtsUrl; urlResponse stores honkURL and shows a dimmed popup. From the popup,
 * navigateToHonk opens honkURL in WebOnlyActivity, and dismiss closes it. Both routes clear the
 * dim through removeDim.
 */
package alneria.autoownersmobile.activity.rts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alneria.autoownersmobile.activity.MainActivity;
import alneria.autoownersmobile.activity.WebOnlyActivity;
import alneria.autoownersmobile.global.GlobalVariables;
import alneria.autoownersmobile.util.AoToolbar;
import alneria.autoownersmobile.util.EncryptedPreferencesUtility;
import alneria.autoownersmobile.util.RTSWebServices;
import alneria.autoownersmobile.util.ToolbarUtility;
import alneria.autoownersmobile.util.WhichVehicleAdapter;
import alneria.autoownersmobile.util.object.HelpMenuObject;
import alneria.autoownersmobile.util.object.VehicleDetailsObject;

import com.android.volley.Response;
import com.alneria.autoownersmobile.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc View for Which vehicle the customer needs roadside help for.
 */
public class WhichVehicleActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Label of the trailing row that createVehicleHelperList adds in the renew layout.
	 */
	public static final String VEHICLE_NOT_LISTED = "Vehicle not listed";
	/**
	 * Written only by urlResponse and read by navigateToHonk, so it is null until a URL response
	 * has been parsed.
	 */
	private String honkURL;
	private RecyclerView recyclerView;
	private PopupWindow popupWindow;
	/**
	 * Display labels; index i matches the entry at index i in vehicleDetails, because both lists
	 * are appended once per vehicle in the same loop.
	 */
	private ArrayList<String> vehiclesList;
	private ArrayList<VehicleDetailsObject> vehicleDetails;
	private RTSWebServices rtsWebServices;
	private ToolbarUtility toolbarUtility;
	private DrawerLayout drawerLayout;
    /**
     * Found only in the older layout. It stays null in the renew layout, and populateVehicles
     * touches it only when RENEW_TOGGLE is off.
     */
    private Button notListed;
    /**
     * Set in onCreate before the policy request is sent, so the response listener can read it when
     * choosing rows and buttons.
     */
    private Boolean isRenewToggle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = EncryptedPreferencesUtility.getEncryptedPreferences(this);
		isRenewToggle = prefs.getBoolean("RENEW_TOGGLE", false);
		if(isRenewToggle) {
			setContentView(R.layout.activity_which_vehicle);
			AoToolbar toolbar = new AoToolbar(this, null);


			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} else {
			setContentView(R.layout.old_activity_which_vehicle);
			setupDrawer();

			notListed = findViewById(R.id.vehicleNotListedButton);
			// Hidden while loading; populateVehicles shows it again after the list is filled.
			notListed.setVisibility(View.INVISIBLE);
		}


		// A missing RTS_TOGGLE reads as true. When it is off, onCreate stops here and sends no
		// policy request.
		if (!prefs.getBoolean("RTS_TOGGLE", true)) {
			Intent intent = new Intent(this, ErrorActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			return;
		}

		recyclerView = findViewById(R.id.whichVehicleRecyclerView);
		// Kept hidden until populateVehicles fills it, while the loading indicator shows.
		recyclerView.setVisibility(View.INVISIBLE);
		recyclerView.setHasFixedSize(false);

		rtsWebServices = new RTSWebServices();
		rtsWebServices.context = this.getApplicationContext();
		// populateVehicles() only builds the listener here; its body runs when the policy response
		// arrives.
		rtsWebServices.getPolicyInfo(populateVehicles());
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

		setSupportActionBar(tb);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		drawerLayout = findViewById(R.id.which_vehicle_drawer_layout);
		ActionBarDrawerToggle actionBarDrawerToggle;
		actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, tb, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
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
	}

	/**
	 * Stores the raw response under AUTO_DATA with a synchronous commit and reads it back. It then
	 * builds two lists that match by index: display labels and details. On JSON or null errors it
	 * logs and opens ErrorActivity, as when nothing was stored.
	 */
	private Response.Listener<String> populateVehicles() {
		return response -> {
			SharedPreferences encPrefs = EncryptedPreferencesUtility.getEncryptedPreferences(WhichVehicleActivity.this);
			SharedPreferences.Editor editor = encPrefs.edit();
			editor.putString("AUTO_DATA", response);
			// commit writes synchronously, so the getString just below reads back this same
			// response.
			editor.commit();
			// Fresh lists on each response, so a repeated response replaces the rows instead of
			// adding to them.
			vehiclesList = new ArrayList<>();
			vehicleDetails = new ArrayList<>();
			VehicleDetailsObject vehicle;
			try {
				String stringPreference = encPrefs.getString("AUTO_DATA", null);
				if(stringPreference != null) {
					JSONObject obj = new JSONObject(stringPreference);
					JSONArray vehicleList = obj.getJSONArray("vehicles");
					for (int i = 0; i < vehicleList.length(); i++) {
						JSONObject auto = vehicleList.getJSONObject(i);
						// year stays 0 when the year string is not an integer, while the label
						// below still shows the raw string.
						int year = 0;
						String firstName = null, lastName = null;
						try {
							year = Integer.parseInt(auto.getString("year"));
						} catch (NumberFormatException e) {
							FirebaseCrashlytics.getInstance().log("Error parsing year" + e.getLocalizedMessage());
						}
						vehiclesList.add(auto.getString("year") + " " + auto.getString("make") + " " + auto.getString("model"));

						// Get holder name from namedInsureds if there is only one insured
						JSONArray namedInsuredArray = auto.getJSONArray("namedInsureds");
						// With zero or several named insureds, firstName and lastName stay null.
						if(namedInsuredArray.length() == 1) {
							firstName= namedInsuredArray.getJSONObject(0).getString("firstName");
							lastName= namedInsuredArray.getJSONObject(0).getString("lastName");
						}

						vehicle = new VehicleDetailsObject(
								auto.getString("make"),
								auto.getString("model"),
								year,
								auto.getString("vin"),
								firstName,
								lastName,
								auto.getString("policyNumber")
						);
						vehicleDetails.add(vehicle);
					}
					RecyclerView.LayoutManager recyclerLayout = new LinearLayoutManager(WhichVehicleActivity.this);
					recyclerView.setLayoutManager(recyclerLayout);
					// The adapter gets the merged rows, and setVehicleActivity hands it this
					// activity.
					WhichVehicleAdapter adapter = new WhichVehicleAdapter(createVehicleHelperList(isRenewToggle));
					adapter.setVehicleActivity(WhichVehicleActivity.this);
					recyclerView.setAdapter(adapter);
					if(!isRenewToggle) {
						notListed.setVisibility(View.VISIBLE);
					}
					recyclerView.setVisibility(View.VISIBLE);
					// The loading indicator is hidden only on success; every failure path leaves
					// for ErrorActivity instead.
					findViewById(R.id.loadingIndicator).setVisibility(View.INVISIBLE);
				} else {
					FirebaseCrashlytics.getInstance().log("Could not obtain auto data from secure preferences");
					Intent intent = new Intent(WhichVehicleActivity.this, ErrorActivity.class);
					startActivity(intent);
					finish();
				}
			}  catch (JSONException | NullPointerException e) {
				FirebaseCrashlytics.getInstance().log("Error parsing JSON vehicles 2 :: " + e);
				startActivity(new Intent(WhichVehicleActivity.this, ErrorActivity.class));
				finish();
			}
		};
	}
	
	private ArrayList<HelpMenuObject> createVehicleHelperList(boolean isRenewToggle) {
		String vin;
		ArrayList<HelpMenuObject> vehicleHelper = new ArrayList<>();
		if (vehiclesList != null) {
			// Indexing vehicleDetails by i works because it has the same length as vehiclesList.
			for (int i = 0; i < vehiclesList.size(); i++) {
				vin = vehicleDetails.get(i).getVin();
				String vinDescription = null;
				if (StringUtils.isNotBlank(vin)) {
					// Keeps the last four characters, so "ABCDEFG1234" becomes "VIN ending in
					// 1234". A VIN of four or fewer characters is kept whole, and a blank VIN
					// leaves the description null.
					if(vin.length() > 4) {
						vin = vin.substring(vin.length() - 4);
					}

					vinDescription = "VIN ending in " + vin;
				}
				vehicleHelper.add(new HelpMenuObject(vehiclesList.get(i), vehicleDetails.get(i), vinDescription, R.drawable.ic_car_solid));
			}
			// Only the renew layout gets a "Vehicle not listed" row; the older layout shows the
			// notListed button instead.
			if (isRenewToggle)
				vehicleHelper.add(new HelpMenuObject(VEHICLE_NOT_LISTED, R.drawable.ic_car_solid));
		}

		return vehicleHelper;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		if(item.getItemId() != R.id.rts) {
			toolbarUtility.loadPage(this, item.getItemId(), drawerLayout);
		} else {
			drawerLayout.closeDrawers();
		}
		return true;
	}
	
	private void showPopup() {
		View layout = findViewById(R.id.whichVehicleConstraint);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.hurt_safe_popup, null);

		Drawable dim = new ColorDrawable(getResources().getColor(R.color.ao_blue_dark, getTheme()));
		dim.setBounds(0, 0, layout.getWidth(), layout.getHeight());
		// Alpha 168 of 255 makes the blue overlay about two-thirds opaque.
		dim.setAlpha(168);
		layout.getOverlay().add(dim);
		View navHeader = findViewById(R.id.nav_header);
		// The navigation header exists only in the drawer layout, so it is dimmed only when found;
		// the same drawable goes into both overlays.
		if ( navHeader != null) {
			navHeader.getOverlay().add(dim);
		}

		// The final true makes the popup focusable, so it takes focus while it is shown.
		popupWindow = new PopupWindow(
				popupView,
				ConstraintLayout.LayoutParams.WRAP_CONTENT,
				ConstraintLayout.LayoutParams.WRAP_CONTENT,
				true
		);

		// Showing a window for an activity that is finishing can fail with a bad window token, so
		// the popup is skipped then.
		if(!this.isFinishing()) {
			popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
		}

		// Any dismissal runs removeDim, which clears the overlays that this method added.
		popupWindow.setOnDismissListener(this::removeDim);
	}
	
	public void removeDim() {
		View layout = findViewById(R.id.whichVehicleConstraint);
		if( layout != null ) {
			if(layout.getOverlay() != null)  {
				// clear removes every overlay drawable on the layout, not only the dim added by
				// showPopup.
				layout.getOverlay().clear();
				View navHeader = findViewById(R.id.nav_header);
				if ( navHeader != null ) {
					navHeader.getOverlay().clear();
				}
			}
		}
		// Relies on showPopup having created popupWindow before any route into this method.
		popupWindow.dismiss();
	}
	
	/**
	 * @desc Navigates directly to the Honk related webpage.
	 * @param view View which was clicked
	 */
	public void navigateToHonk(View view){
		removeDim();
		Intent navigateToHonk = new Intent(this, WebOnlyActivity.class);
		// honkURL was set by urlResponse before the popup holding this button appeared.
		navigateToHonk.putExtra("pageToLoad", honkURL);
		startActivity(navigateToHonk);
		finish();
	}
	
	/**
	 * @desc Intake for the clicking of a vehicle.
	 * @param vin VIN of vehicle
	 * @param policyNumber policyNumber of vehicle
	 */
	public void vehicleClick(String vin, String policyNumber) {
		// A null VIN sends no request; the policy number selects the policy and the VIN is
		// appended to the returned URL.
		if (vin != null)
			rtsWebServices.getRtsUrl(WhichVehicleActivity.this, policyNumber, urlResponse(WhichVehicleActivity.this, vin));
	}

	/**
	 * @desc Builds honkURL for specific vehicle and shows the popup.
	 * @param appActivity Activity
	 * @param vin VIN for vehicle
	 * @return Listener with the URL for Honk
	 */
	private Response.Listener<String> urlResponse(final WhichVehicleActivity appActivity, final String vin) {
		return urlResponse -> {
			// A null response does nothing, so no popup appears.
			if(urlResponse != null) {
				try {
					JSONObject jsonObject = new JSONObject(urlResponse);
					// The VIN is appended with no separator; otherVehicle passes "", so the URL is
					// then sdkUrl unchanged.
					honkURL = jsonObject.getString("sdkUrl") + vin;
					appActivity.showPopup();
				} catch (JSONException e) {
					Bundle bundle = new Bundle();
					bundle.putString("Error", e.getLocalizedMessage());
					FirebaseAnalytics.getInstance(WhichVehicleActivity.this).logEvent("json", bundle);
					Intent intent = new Intent(WhichVehicleActivity.this, ErrorActivity.class);
					startActivity(intent);
					finish();
				}
			}
		};
	}
	
	@Override
	public void onBackPressed() {
		// Back always returns to MainActivity and finishes this screen, with no transition
		// animation.
		Intent startMainActivity = new Intent(WhichVehicleActivity.this, MainActivity.class);
		startActivity(startMainActivity);
		finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * @desc Close popup.
	 * @param view View which was clicked
	 */
	public void dismiss(View view){
		removeDim();
	}
	
	/**
	 * @desc Requests the Honk URL without a specific vehicle and shows the popup.
	 * @param view View which was clicked
	 */
	public void otherVehicle(View view){
		// Uses the getRtsUrl form without a policy number and an empty VIN.
		rtsWebServices.getRtsUrl(WhichVehicleActivity.this, urlResponse(WhichVehicleActivity.this, ""));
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
