/*
 * Robolectric tests of the offline documents screens, driven through the same calls the app makes.
 * The helper stores login credentials, gets a JWT and fetches the documents. Each of these steps
 * waits for its preference key, so each one runs only after the one before it has stored its
 * result. The helper then builds the list activity, lays its RecyclerView out by hand, checks the
 * second row and taps it, handing the started intent to the tests. Those tests follow the intent
 * into the detail screen and its PDF, read partly filled document JSON through
 * OfflineDocsJsonUtil, and compare back-button handling with and without a network.
 */
package alneria.autoownersmobile.activity.offlinedocuments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import alneria.autoownersmobile.AppTest;
import alneria.autoownersmobile.activity.BioLoginActivity;
import alneria.autoownersmobile.util.JWTAuthenticationService;
import alneria.autoownersmobile.util.documents.OfflineDocsJsonUtil;
import alneria.autoownersmobile.util.documents.OfflineDocument;
import alneria.autoownersmobile.util.documents.OfflineDocumentsHttpClient;

import com.alneria.autoownersmobile.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OfflineDocumentsTest extends AppTest {

    /**
     * Casts the found view to TextView, so an id that is missing or not a text view fails with a
     * NullPointerException or ClassCastException rather than a failed assertion.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Stores the server's documents as the app does, lists them and taps the second row. */
    private Intent tapSecondStoredDocument() throws Exception {
        // commit() writes synchronously, so the credentials are in preferences before the token
        // request below is made.
        prefs().edit().putString("AO_EMAIL", "pat.driver@example.com").putString("AO_PASS", "Roadtrip42").commit();
        new JWTAuthenticationService().getNewToken(context);
        // The token lands in preferences later, so the fetch is started only once the JWT_TOKEN
        // key exists.
        waitFor(() -> prefs().contains("JWT_TOKEN"));
        OfflineDocumentsHttpClient.getOfflineDocuments(context);
        // The activity is built only after the fetched documents are stored under offlineDocs, so
        // the list reads stored data and not a live answer.
        waitFor(() -> prefs().contains("offlineDocs"));
        RecyclerView rows = Robolectric.buildActivity(OfflineDocumentsActivity.class).setup().get()
                .findViewById(R.id.offlineDocumentsRecyclerView);
        // Robolectric gives the RecyclerView no layout pass of its own, and children exist only
        // after one. The 2000-pixel height must be tall enough for both rows, or getChildCount
        // below would count fewer.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals(2, rows.getChildCount());
        View row = rows.getChildAt(1);
        assertEquals("2022 Norvik Sprite", text(row, R.id.vehicle));
        assertEquals("Personal Auto", text(row, R.id.lobDescription));
        // The list shows the policy number in parentheses, while the detail screen shows it bare.
        assertEquals("(47-123-456-00)", text(row, R.id.policyNumber));
        row.performClick();
        // getNextStartedActivity removes the intent from the application's queue, so each started
        // activity can be read only once.
        return shadowOf((Application) context).getNextStartedActivity();
    }

    @Test
    public void storedDocumentsAreListedAndARowOpensItsDetail() throws Exception {
        Intent detail = tapSecondStoredDocument();
        assertEquals(DocumentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The tapped row is index 1, and the intent carries documentId 1, which
        // readOfflineDocument later uses to find the same entry.
        assertEquals(1, detail.getIntExtra("documentId", -1));
    }

    @Test
    public void proofOfInsuranceShowsTheDocumentAndOpensItsPdf() throws Exception {
        DocumentDetailActivity detail = launch(tapSecondStoredDocument());
        View root = detail.getWindow().getDecorView();
        assertEquals("2022 Norvik Sprite", text(root, R.id.vehicle));
        assertEquals("2022 Norvik", text(root, R.id.year_make_val));
        assertEquals("2NV8SPR22N0005678", text(root, R.id.vin_val));
        assertEquals("47-123-456-00", text(root, R.id.policy_number_val));
        assertEquals("01/15/2025 - 07/15/2025", text(root, R.id.effective_val));
        assertEquals("Lakeside Insurance Agency", text(root, R.id.agency_name));
        assertEquals("555-555-0142", text(root, R.id.agency_phone));
        LinearLayout names = detail.findViewById(R.id.named_insured_container);
        // Only the last child of the named-insured container is checked, so any views placed
        // before the names do not affect this assertion.
        assertEquals("Sam Driver", ((TextView) names.getChildAt(names.getChildCount() - 1)).getText().toString());

        // The PDF is written under the external cache directory (see the File built below), so
        // storage is reported as mounted before the first tap.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        detail.findViewById(R.id.view_id_card).performClick();
        // No activity yet handles PDFs, so the first tap only shows this toast and starts nothing.
        assertEquals("Please install a PDF viewer to view documents", ShadowToast.getTextOfLatestToast());
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        // Implicit intents sent with startActivity resolve only to filters that include
        // CATEGORY_DEFAULT, so without it the registered viewer would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        detail.findViewById(R.id.view_id_card).performClick();
        Intent opened = next(detail);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        // The PDF is handed out through the app's FileProvider authority, and its file name is the
        // URI's last path segment, which locates the copy on disk.
        assertEquals("com.alneria.autoownersmobile.fileprovider", opened.getData().getAuthority());
        File pdf = new File(detail.getExternalCacheDir(), opened.getData().getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).contains("VIN: 2NV8SPR22N0005678"));
    }

    @Test
    public void documentsWithMissingPartsAreReadAsFarAsTheyGo() {
        OfflineDocsJsonUtil util = new OfflineDocsJsonUtil();
        // Both documents share this prefix and are written with single quotes, which are swapped
        // for double quotes just before storing. The first adds a vehicle without named insureds
        // plus an agency, and the second adds only an empty vehicle.
        String doc = "{'mostRecentCertificateOfInsurance':'JVBE','policyProduct':{'effectiveDate':'01/15/2025'},";
        util.storeDocsJson(("[" + doc + "'vehicle':{'make':'Calder','year':'2019','model':'Voyager','vin':'V1'},"
                + "'agencyInfo':{'name':'Lakeside'}}," + doc + "'vehicle':{}}]").replace('\'', '"'), context);
        List<OfflineDocument> docs = util.loadDocs(context);
        // loadDocs lists only the first document, leaving out the one with an empty vehicle, yet
        // readOfflineDocument(1) below still reads that second entry by index.
        assertEquals(1, docs.size());
        assertEquals("V1", docs.get(0).getVehicle().getVin());
        assertNull(docs.get(0).getVehicle().getNamedInsureds());
        assertEquals("Lakeside", docs.get(0).getAgencyInfo().getName());
        OfflineDocument second = util.readOfflineDocument(1, context);
        assertEquals("01/15/2025", second.getPolicyProduct().getEffectiveDate());
        assertNull(second.getAgencyInfo());
        // An index past the last document still returns an object, only with a null vehicle, so
        // callers get no exception here.
        assertNull(util.readOfflineDocument(2, context).getVehicle());
        // A JSON object instead of an array gives an empty list rather than an exception.
        util.storeDocsJson("{\"documents\":[]}", context);
        assertTrue(util.loadDocs(context).isEmpty());
    }

    @Test
    public void backWithoutConnectionStaysWithNoNetworkDialog() throws Exception {
        OfflineDocumentsActivity online = Robolectric.buildActivity(OfflineDocumentsActivity.class).setup().get();
        online.onBackPressed();
        // While online, back leaves for BioLoginActivity.
        assertEquals(BioLoginActivity.class.getName(), next(online).getComponent().getClassName());

        setOnline(false);
        OfflineDocumentsActivity offline = Robolectric.buildActivity(OfflineDocumentsActivity.class).setup().get();
        offline.onBackPressed();
        assertFalse(offline.isFinishing());
        // When offline, back neither finishes the activity nor starts another one, and it only
        // shows the dialog checked below.
        assertNull(next(offline));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is looked up by the AppCompat alertTitle id, so the dialog must be an
        // AppCompat AlertDialog for this lookup to work.
        assertEquals("No Network Connection", text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
    }
}
