/*
 * Tests of small utilities. They check that AddressComponentMapper gives the same Address fields
 * from Geocoding-style JSON and from Places AddressComponents built from one table. They check
 * that an RTSParcelable keeps every field through a Parcel round trip, and they check
 * RedirectHelper's URL rules and NetworkConnectionUtils before and after the connection is
 * switched off.
 */
package alneria.autoownersmobile.util;

import static org.junit.Assert.*;

import android.location.Address;
import android.os.Parcel;

import alneria.autoownersmobile.AppTest;
import alneria.autoownersmobile.util.object.LocationDetailsObject;
import alneria.autoownersmobile.util.object.RTSParcelable;
import alneria.autoownersmobile.util.object.VehicleDetailsObject;
import alneria.autoownersmobile.util.passwordReset.PasswordService;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class LibraryTest extends AppTest {
    /**
     * Each row holds a name followed by its types. "Lansing" has two types, so the mapper must
     * find locality among several, and the country row has no match, which leaves getCountryName
     * null.
     */
    private static final String[][] PARTS = {{"Main St", "route"}, {"12", "street_number"},
            {"Lansing", "political", "locality"}, {"MI", "administrative_area_level_1"}, {"48933", "postal_code"}, {"US", "country"}};

    private static void assertMapped(Address address) {
        // The street number and route are joined in that order even though the route comes first
        // in PARTS, so the mapper picks parts by type, not by position.
        assertEquals("12 Main St", address.getAddressLine(0));
        assertEquals("Lansing", address.getLocality());
        assertEquals("MI", address.getAdminArea());
        assertEquals("48933", address.getPostalCode());
        assertNull(address.getCountryName());
    }

    @Test
    public void addressFieldsAreMappedFromJsonAndPlacesComponents() throws Exception {
        JSONArray json = new JSONArray();
        List<AddressComponent> places = new ArrayList<>();
        for (String[] part : PARTS) {
            List<String> types = Arrays.asList(part).subList(1, part.length);
            json.put(new org.json.JSONObject().put("long_name", part[0]).put("types", new JSONArray(types)));
            // Each Places component gets its short name equal to its long name, so both inputs
            // carry the same strings.
            places.add(AddressComponent.builder(part[0], types).setShortName(part[0]).build());
        }
        assertMapped(AddressComponentMapper.getAddress(json));
        assertMapped(AddressComponentMapper.getAddress(AddressComponents.newInstance(places)));
    }

    private static String describe(RTSParcelable r) {
        VehicleDetailsObject v = r.getVehicleDetailsObject();
        LocationDetailsObject l = r.getLocationDetailsObject();
        // Joins every field with "|" so one assertEquals compares them all. Null strings and
        // LatLng values become "null", so a field lost in both objects would still compare equal.
        return String.join("|", r.getReason(), "" + r.isAccident(), "" + r.getTires(), r.getName(), r.getPhone(),
                "" + r.getTextPermission(), r.getPolicyNumber(), v.getMake(), v.getModel(), "" + v.getYear(), v.getColor(),
                v.getDrivetrain(), l.getPickupName(), l.getPickupAddress(), l.getPickupCity(), l.getPickupState(),
                l.getPickupZip(), "" + l.getPickupLatLng(), l.getDropoffName(), l.getDropoffAddress(), l.getDropoffCity(),
                l.getDropoffState(), l.getDropoffZip(), "" + l.getDropoffLatLng());
    }

    @Test
    public void roadsideParcelRoundTripKeepsEveryField() {
        RTSParcelable sent = new RTSParcelable("Flat tire", true, 2);
        sent.setName("Pat Driver");
        sent.setPhone("555-555-0199");
        sent.setTextPermission(true);
        sent.setPolicyNumber("4712345600");
        VehicleDetailsObject v = sent.getVehicleDetailsObject();
        v.setMake("Calder");
        v.setModel("Voyager");
        v.setYear(2019);
        v.setColor("Red");
        v.setDrivetrain("AWD");
        LocationDetailsObject l = sent.getLocationDetailsObject();
        l.setPickupName("Home");
        l.setPickupAddress("12 Main St");
        l.setPickupCity("Lansing");
        l.setPickupState("MI");
        l.setPickupZip("48933");
        l.setPickupLatLng(new LatLng(42.73, -84.55));
        l.setDropoffName("Shop");
        l.setDropoffAddress("9 Elm Ave");
        l.setDropoffCity("Okemos");
        l.setDropoffState("OH");
        l.setDropoffZip("48864");
        l.setDropoffLatLng(new LatLng(42.71, -84.42));
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Reading starts at the current position, which is the end after writing, so it is reset
        // to 0 first.
        parcel.setDataPosition(0);
        assertEquals(describe(sent), describe(RTSParcelable.CREATOR.createFromParcel(parcel)));
    }

    @Test
    public void urlAndConnectionChecks() {
        assertTrue(RedirectHelper.isValidUrl("https://customercenter.example/cp/ui/home", context));
        assertFalse(RedirectHelper.isValidUrl("https://elsewhere.example/cp/", context));
        // A null URL gives false rather than an exception.
        assertFalse(RedirectHelper.isValidUrl(null, context));
        assertEquals(PasswordService.class, RedirectHelper.classToRedirect("https://x.example/RTS"));
        // The path match is case-sensitive: "/RTS" maps to PasswordService, but "/rts" maps to
        // nothing.
        assertNull(RedirectHelper.classToRedirect("https://x.example/rts"));

        NetworkConnectionUtils network = new NetworkConnectionUtils(context);
        assertTrue(network.isConnectionValid());
        setOnline(false);
        assertFalse(network.isConnectionValid());
        // hasValidatedCapability returns its answer as the string "false", not as a boolean.
        assertEquals("false", network.hasValidatedCapability());
    }
}
