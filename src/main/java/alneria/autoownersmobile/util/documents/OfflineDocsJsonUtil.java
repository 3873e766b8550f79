package alneria.autoownersmobile.util.documents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import alneria.autoownersmobile.util.EncryptedPreferencesUtility;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Miscellaneous utility class which handles all JSON-Parsing for {@link OfflineDocument}
 * objects used in offline mode.
 * </p>
 * Behaviors:
 * <ul>
 *     <li>Exposes a method which assembles the persisted JSON array into a {@link List} of {@link OfflineDocument} objects.</li>
 *     <li>Exposes a method which assembles the persisted JSON into a single {@link OfflineDocument} object.</li>
 *     <li>Exposes a method which stores the JSON recieved by the Offline Documents HTTP request
 *     into a {@link SharedPreferences} resource.</li>
 * </ul>
 */
public class OfflineDocsJsonUtil {

    //region Public Methods
    /**
     * This method loads the offline documents JSON array string that was written to the encrypted SharedPreferences instance
     * and assembles the resource into a {@link List} of {@link OfflineDocument} objects.
     *
     * @return The {@link List} of {@link OfflineDocument} objects, or null if nothing has been stored.
     */
    public List<OfflineDocument> loadDocs(Context appContext) {
        // Uses the same "offlineDocs" key that storeDocsJson writes and readOfflineDocument reads.
        // A key change has to be made in all three places.
        SharedPreferences mainSharedPrefs = EncryptedPreferencesUtility.getEncryptedPreferences(appContext);
        String offlineDocsJsonString = mainSharedPrefs.getString("offlineDocs", null);

        if (offlineDocsJsonString != null) {
            // assembleObjects never returns null. Once a value is stored, this method returns a
            // list, which is empty if the stored text is not a JSON array. Null means only that
            // nothing was ever stored.
            return assembleObjects(offlineDocsJsonString);
        } else {
            return null;
        }
    }

    /**
     * This method loads the offline documents JSON array string that was written to the encrypted SharedPreferences instance
     * and converts the JSON resource of the given index to a {@link OfflineDocument} object.
     * JSON errors are reported to Firebase Analytics.
     *
     * @return The {@link OfflineDocument} object for the given index; empty or partially filled if nothing could be read.
     */
    public OfflineDocument readOfflineDocument(int positionID, Context appContext) {
        SharedPreferences mainSharedPrefs = EncryptedPreferencesUtility.getEncryptedPreferences(appContext);
        String offlineDocsJsonString = mainSharedPrefs.getString("offlineDocs", null);
        OfflineDocument document = new OfflineDocument();

        if (offlineDocsJsonString != null) {
            try {
                JSONArray jsonArray = new JSONArray(offlineDocsJsonString);
                // positionID is an index into the stored array, in the same order as the list from
                // loadDocs. An index out of range throws JSONException. That exception is logged
                // below, and an empty document is returned.
                JSONObject jsonObject = jsonArray.getJSONObject(positionID);

                // A missing key makes getString/getJSONObject throw and ends the try. Fields set
                // earlier are kept and later ones stay unset, so the order of these four steps
                // decides what survives. The parse steps here match assembleObjects and must be
                // kept in step with it.
                if (jsonObject.getString("mostRecentCertificateOfInsurance") != null)
                    document.setMostRecentCertificateOfInsurance(jsonObject.getString("mostRecentCertificateOfInsurance").getBytes());

                if (jsonObject.getJSONObject("vehicle")!= null)
                    document.setVehicle(parseVehicleJSON(jsonObject.getJSONObject("vehicle")));

                if (jsonObject.getJSONObject("policyProduct") != null)
                    document.setPolicyProduct(parsePolicyProductJSON(jsonObject.getJSONObject("policyProduct")));

                if (jsonObject.getJSONObject("agencyInfo") != null)
                    document.setAgencyInfo(parseAgencyInfoJSON(jsonObject.getJSONObject("agencyInfo")));

            } catch (JSONException jsonException) {
                // Only the exception message is logged, under event "JSONError" with parameter
                // "JsonError". The caller still gets a document.
                Bundle errorBundle = new Bundle();
                errorBundle.putString("JsonError", jsonException.getLocalizedMessage());
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
                firebaseAnalytics.logEvent("JSONError", errorBundle);
            }
        }

        // Never null. When nothing is stored, the document has no fields set.
        return document;
    }

    /**
     * This method takes the JSON response from the Offline Documents HTTP request and writes
     * it to the SharedPreferences resource for use as per the instruction contained
     * in the methods above.
     *
     * @param jsonResponse   The JSON response from the Offline Documents HTTP request in the format of a String value.
     */
    public void storeDocsJson(String jsonResponse, Context appContext) {
        SharedPreferences mainSharedPrefs = EncryptedPreferencesUtility.getEncryptedPreferences(appContext);
        SharedPreferences.Editor editor = mainSharedPrefs.edit();
        // The whole response replaces any previously stored array. It is neither merged nor
        // checked to be valid JSON, so bad text surfaces later as an empty list or empty document.
        editor.putString("offlineDocs", jsonResponse);
        // commit() writes synchronously before returning, so a load right after this sees the new
        // value. The boolean result is not checked.
        editor.commit();
    }
    //endregion

    //region Private Methods
    private List<OfflineDocument> assembleObjects(String docsJsonString) {
        List<OfflineDocument> offlineDocs = new ArrayList<>();

        try {
            // If the stored text is not a JSON array, the result is an empty list.
            JSONArray jsonArray = new JSONArray(docsJsonString);

            // A top-level error in any entry ends the loop. The entry being built and all later
            // entries are dropped.
            for (int i = 0; i < jsonArray.length(); i++) {
                OfflineDocument offlineDocument = new OfflineDocument();
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                if (jsonObject.getString("mostRecentCertificateOfInsurance") != null)
                    offlineDocument.setMostRecentCertificateOfInsurance(jsonObject.getString("mostRecentCertificateOfInsurance").getBytes());

                if (jsonObject.getJSONObject("vehicle") != null)
                    offlineDocument.setVehicle(parseVehicleJSON(jsonObject.getJSONObject("vehicle")));

                if (jsonObject.getJSONObject("policyProduct") != null)
                    offlineDocument.setPolicyProduct(parsePolicyProductJSON(jsonObject.getJSONObject("policyProduct")));

                if (jsonObject.getJSONObject("agencyInfo") != null)
                    offlineDocument.setAgencyInfo(parseAgencyInfoJSON(jsonObject.getJSONObject("agencyInfo")));

                offlineDocs.add(offlineDocument);
            }
        } catch (JSONException jsonException) {
            // Documents parsed before the error are still returned.
        }

        return offlineDocs;
    }

    private Vehicle parseVehicleJSON(JSONObject vehicleJSON) {
        Vehicle offlineVehicle = new Vehicle();

        try {
            offlineVehicle.setMake(vehicleJSON.getString("make"));
            offlineVehicle.setYear(vehicleJSON.getString("year"));
            offlineVehicle.setModel(vehicleJSON.getString("model"));
            offlineVehicle.setVin(vehicleJSON.getString("vin"));
            // A missing "namedInsureds" leaves that setter uncalled, but make, year, model and vin
            // are already set.
            offlineVehicle.setNamedInsureds(parseNamedInsuredArrayJson(vehicleJSON.getJSONArray("namedInsureds")));
        } catch (JSONException jsonException) {
            // Fields parsed before the error are kept.
        }

        return offlineVehicle;
    }

    private List<NamedInsured> parseNamedInsuredArrayJson(JSONArray namedInsuredJsonArray) {
        List<NamedInsured> namedInsuredList = new ArrayList<>();

        // Each entry has its own try. A bad entry becomes an empty NamedInsured, and the list
        // length always equals the array length; an empty array gives an empty list.
        for (int i = 0; i < namedInsuredJsonArray.length(); i++) {
            NamedInsured namedInsured = new NamedInsured();

            try {
                JSONObject namedInsuredObject = namedInsuredJsonArray.getJSONObject(i);
                namedInsured.setFirstName(namedInsuredObject.getString("firstName"));
                namedInsured.setLastName(namedInsuredObject.getString("lastName"));
            } catch (JSONException jsonException) {
                // The entry is still added with whatever was parsed.
            }

            namedInsuredList.add(namedInsured);
        }

        return namedInsuredList;
    }

    private PolicyProduct parsePolicyProductJSON(JSONObject policyProductJSON) {
        PolicyProduct offlinePolicyProduct = new PolicyProduct();

        try {
            // Errors stay inside this method and never reach the caller's catch. The method
            // returns an object even when no field could be read.
            offlinePolicyProduct.setEffectiveDate(policyProductJSON.getString("effectiveDate"));
            offlinePolicyProduct.setExpirationDate(policyProductJSON.getString("expirationDate"));
            offlinePolicyProduct.setFormattedPolicyNumber(policyProductJSON.getString("formattedPolicyNumber"));
            offlinePolicyProduct.setLobDescription(policyProductJSON.getString("lobDescription"));
            offlinePolicyProduct.setPolicyNumber(policyProductJSON.getString("policyNumber"));
        } catch (JSONException jsonException) {
            // Fields parsed before the error are kept.
        }

        return offlinePolicyProduct;
    }

    private AgencyInfo parseAgencyInfoJSON(JSONObject agencyInfoJSON) {
        AgencyInfo agencyInfo = new AgencyInfo();

        try {
            // A missing "name" also leaves phoneNumber unset, because it is read after the name.
            agencyInfo.setName(agencyInfoJSON.getString("name"));
            agencyInfo.setPhoneNumber(agencyInfoJSON.getString("phoneNumber"));
        } catch (JSONException jsonException) {
            // Fields parsed before the error are kept.
        }

        return agencyInfo;
    }
    //endregion
}
