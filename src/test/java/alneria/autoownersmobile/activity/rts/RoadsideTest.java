/*
 * Robolectric tests of the roadside flow that starts in WhichVehicleActivity. open() stores
 * credentials and the RENEW_TOGGLE choice, gets a JWT, builds the activity and waits until the
 * vehicle list is visible before laying it out. continueFromPopup waits for the safety popup and
 * presses its continue button, then returns the pageToLoad extra of the WebOnlyActivity it starts.
 * Together they cover a picked vehicle, both forms of "vehicle not listed", the error screen
 * reached when the toggle is off or the server's data lacks a URL or VIN, and the error screen's
 * own buttons.
 */
package alneria.autoownersmobile.activity.rts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import alneria.autoownersmobile.AppTest;
import alneria.autoownersmobile.StubServer;
import alneria.autoownersmobile.activity.MainActivity;
import alneria.autoownersmobile.activity.WebOnlyActivity;
import alneria.autoownersmobile.util.JWTAuthenticationService;
import alneria.autoownersmobile.util.WhichVehicleAdapter;
import alneria.autoownersmobile.util.object.HelpMenuObject;

import com.alneria.autoownersmobile.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RoadsideTest extends AppTest {
    /**
     * Must match the URL string in stubs/server/data.json exactly, because one test replaces its
     * quoted form there with null.
     */
    private static final String SDK = "https://roadside.example/assist?partner=customer-center";

    private WhichVehicleActivity open(boolean renew) throws Exception {
        // RENEW_TOGGLE picks the layout: false keeps a separate vehicleNotListedButton, while true
        // adds "vehicle not listed" as an extra list row after the vehicles.
        prefs().edit().putString("AO_EMAIL", "pat.driver@example.com").putString("AO_PASS", "Roadtrip42")
                .putBoolean("RENEW_TOGGLE", renew).commit();
        new JWTAuthenticationService().getNewToken(context);
        waitFor(() -> prefs().contains("JWT_TOKEN"));
        WhichVehicleActivity activity = Robolectric.buildActivity(WhichVehicleActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.whichVehicleRecyclerView);
        // The vehicles arrive after setup, and the list is shown only then, so laying it out
        // earlier would yield no rows.
        waitFor(() -> rows.getVisibility() == View.VISIBLE);
        rows.measure(0, 0);
        // A 3000-pixel height leaves room for two vehicle rows plus the extra row that appears
        // when renew is on.
        rows.layout(0, 0, 1000, 3000);
        return activity;
    }

    private static View row(WhichVehicleActivity activity, int index) {
        return ((RecyclerView) activity.findViewById(R.id.whichVehicleRecyclerView)).getChildAt(index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Answers the "Is everyone safe?" popup and returns the page the roadside screen opens. */
    private String continueFromPopup(WhichVehicleActivity activity) throws Exception {
        Application app = (Application) context;
        // The popup appears after the tap, so the wait checks that it exists and that it is
        // showing before reading it.
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text containing the phrase, case-insensitively. If nothing
        // matches, get(0) throws IndexOutOfBoundsException.
        popup.getContentView().findViewsWithText(found, "Everyone is safe, continue", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent page = next(activity);
        assertEquals(WebOnlyActivity.class.getName(), page.getComponent().getClassName());
        return page.getStringExtra("pageToLoad");
    }

    @Test
    public void pickedVehicleOpensRoadsidePageForIt() throws Exception {
        WhichVehicleActivity activity = open(false);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.whichVehicleRecyclerView)).getChildCount());
        assertEquals("2019 Calder Voyager", text(row(activity, 0), R.id.menuHeaderText));
        // The alt text keeps the VIN's last four characters: 1CA4VOY19K0001234 gives "1234".
        assertEquals("VIN ending in 1234", text(row(activity, 0), R.id.menuAltText));
        row(activity, 0).performClick();
        // The page is the base URL with policy, vin, make, model, color, year and the driver's
        // first and last name appended. This vehicle has no color, so the literal text "null" is
        // sent.
        assertEquals(SDK + "&policy=4712345600&vin=1CA4VOY19K0001234&make=Calder&model=Voyager&color=null&year=2019&fn=Pat&ln=Driver",
                continueFromPopup(activity));
        // The server's recorded state shows that the policy number was sent during the flow.
        assertTrue(StubServer.state().contains("\"policyNumber\": \"4712345600\""));

        // A row holder reused from a row without an image shows the next row's image.
        RecyclerView rows = activity.findViewById(R.id.whichVehicleRecyclerView);
        WhichVehicleAdapter adapter = (WhichVehicleAdapter) rows.getAdapter();
        // The first pass binds the only row with image -1. The second pass rebinds that same
        // holder with a real drawable, and the image must then show again.
        for (int image : new int[] {-1, R.drawable.ic_car_solid}) {
            adapter.setHelpMenuList(Collections.singletonList(new HelpMenuObject("Call for help", image)));
            rows.measure(0, 0);
            rows.layout(0, 0, 1000, 3000);
        }
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.menuImage).getVisibility());
    }

    @Test
    public void vehicleNotListedOpensRoadsidePageWithoutVehicle() throws Exception {
        WhichVehicleActivity classic = open(false);
        classic.findViewById(R.id.vehicleNotListedButton).performClick();
        assertEquals(SDK, continueFromPopup(classic));

        WhichVehicleActivity renewed = open(true);
        // With renew on and two vehicles, the "not listed" row is index 2.
        assertEquals(WhichVehicleActivity.VEHICLE_NOT_LISTED, text(row(renewed, 2), R.id.menuText));
        row(renewed, 2).performClick();
        assertEquals(SDK, continueFromPopup(renewed));
    }

    @Test
    public void roadsideToggleOffOrAnswerWithoutUrlShowsErrorScreen() throws Exception {
        prefs().edit().putBoolean("RTS_TOGGLE", false).commit();
        // With the toggle off, the activity sends the user straight to ErrorActivity and finishes,
        // without any login.
        WhichVehicleActivity off = Robolectric.buildActivity(WhichVehicleActivity.class).setup().get();
        assertEquals(ErrorActivity.class.getName(), next(off).getComponent().getClassName());
        assertTrue(off.isFinishing());

        prefs().edit().putBoolean("RTS_TOGGLE", true).commit();
        // The roadside URL becomes JSON null, so the answer to "not listed" has no page to open.
        // The error arrives asynchronously, hence the wait before reading the intent.
        StubServer.replaceData(new String(Files.readAllBytes(Paths.get("stubs/server/data.json"))).replace("\"" + SDK + "\"", "null"));
        WhichVehicleActivity bad = open(false);
        bad.findViewById(R.id.vehicleNotListedButton).performClick();
        waitFor(() -> shadowOf(bad).peekNextStartedActivity() != null);
        assertEquals(ErrorActivity.class.getName(), next(bad).getComponent().getClassName());

        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json"))));
        data.getJSONArray("accounts").getJSONObject(0).getJSONArray("vehicles").getJSONObject(0).remove("vin");
        StubServer.replaceData(data.toString());
        // Built directly, reusing the token stored by open() above, because no list is expected. A
        // first vehicle without a VIN sends the user to the error screen without any tap.
        WhichVehicleActivity noVin = Robolectric.buildActivity(WhichVehicleActivity.class).setup().get();
        waitFor(() -> shadowOf(noVin).peekNextStartedActivity() != null);
        assertEquals(ErrorActivity.class.getName(), next(noVin).getComponent().getClassName());
    }

    @Test
    public void errorScreenDialsTowLineAndBackGoesHome() throws Exception {
        // Built with no intent extras, so the screen needs none to show its buttons.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        error.findViewById(R.id.helpPhoneButton).performClick();
        Intent dial = next(error);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only fills in the dialer, so no call permission is involved.
        assertEquals("tel:1-555-555-0100", dial.getDataString());
        error.onBackPressed();
        // Back goes to MainActivity and finishes the error screen, rather than returning to the
        // roadside screens.
        assertEquals(MainActivity.class.getName(), next(error).getComponent().getClassName());
        assertTrue(error.isFinishing());
    }
}
