package alneria.autoownersmobile.util;

import android.location.Address;

import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies only street number, route, city, state and postal code into an Address; other component
 * types are ignored and their fields stay null.
 */
public class AddressComponentMapper {

    /**
     * Maps AddressComponents to an android Address
     * @param components the new API's address components
     * @return an android address with mapped address values
     */
    public static Address getAddress(AddressComponents components) {
        // Always US locale, whatever the device locale is.
        final Address address = new Address(Locale.US);

        for (AddressComponent component : components.asList()) {
            // Setting i to the list size after a match ends the type loop, so each component fills
            // at most one field even if it lists several handled types.
            for (int i = 0; i < component.getTypes().size(); i++) {

                switch (component.getTypes().get(i)) {

                    case "street_address":
                    case "route":
                        // Add the route to the existing line 1
                        address.setAddressLine(0, (address.getAddressLine(0) != null ? address.getAddressLine(0) + " " : "") + component.getName());
                        i = component.getTypes().size();
                        break;
                    case "street_number":
                        // Put the street number at the beginning of line 1
                        address.setAddressLine(0, component.getName() + (address.getAddressLine(0) != null ? " " + address.getAddressLine(0) : ""));
                        i = component.getTypes().size();
                        break;
                    // If several components carry this type, the last one wins.
                    case "locality":
                        // Put the locality/city in the address city field
                        address.setLocality(component.getName());
                        i = component.getTypes().size();
                        break;
                    case "administrative_area_level_1":
                        // Put the administrative area into the state field
                        address.setAdminArea(component.getName());
                        i = component.getTypes().size();
                        break;
                    case "postal_code":
                        // Put the postal code in the appropriate field
                        address.setPostalCode(component.getName());
                        i = component.getTypes().size();
                        break;
                }
            }
        }
        return address;
    }

    /**
     * Maps a JSON array of address components to an android Address
     *
     * @param components the address components as JSON
     * @return an android address with mapped address values
     */
    public static Address getAddress(JSONArray components) {
        // Same mapping as above, read from JSON objects that hold "types" and "long_name".
        final Address address = new Address(Locale.US);
        try {
            JSONObject component;
            JSONArray types;
            for (int i = 0; i < components.length(); i++) {
                component = components.getJSONObject(i);
                if (component != null) {
                    // A component without "types" or "long_name" throws JSONException, which stops
                    // mapping for every component after it.
                    types = component.getJSONArray("types");
                    if (types != null) {
                        String type;
                        for (int k = 0; k < types.length(); k++) {
                            type = types.getString(k);
                            if (type != null) {
                                switch (type) {
                                    case "street_address":
                                    case "route":
                                        // Add the route to the existing line 1
                                        address.setAddressLine(0, (address.getAddressLine(0) != null ? address.getAddressLine(0) + " " : "") + component.getString("long_name"));
                                        k = types.length();
                                        break;
                                    case "street_number":
                                        // Put the street number at the beginning of line 1
                                        address.setAddressLine(0, component.getString("long_name") + (address.getAddressLine(0) != null ? " " + address.getAddressLine(0) : ""));
                                        k = types.length();
                                        break;
                                    case "locality":
                                        // Put the locality/city in the address city field
                                        address.setLocality(component.getString("long_name"));
                                        k = types.length();
                                        break;
                                    case "administrative_area_level_1":
                                        // Put the administrative area into the state field
                                        address.setAdminArea(component.getString("long_name"));
                                        k = types.length();
                                        break;
                                    case "postal_code":
                                        // Put the postal code in the appropriate field
                                        address.setPostalCode(component.getString("long_name"));
                                        k = types.length();
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        } catch(JSONException err) {
            // Unable to map address, leave as best guess
        }

        // Fields set before an exception are kept; the rest stay null.
        return address;
    }
}
