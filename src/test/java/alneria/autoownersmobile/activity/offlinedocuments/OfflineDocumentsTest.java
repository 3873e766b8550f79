package alneria.autoownersmobile.activity.offlinedocuments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import alneria.autoownersmobile.AppTest;
import alneria.autoownersmobile.util.JWTAuthenticationService;
import alneria.autoownersmobile.util.documents.OfflineDocsJsonUtil;
import alneria.autoownersmobile.util.documents.OfflineDocument;
import alneria.autoownersmobile.util.documents.OfflineDocumentsHttpClient;

import com.alneria.autoownersmobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OfflineDocumentsTest extends AppTest {

    private void fetchDocuments() throws Exception {
        prefs().edit().putString("AO_EMAIL", "pat.driver@example.com").putString("AO_PASS", "Roadtrip42").commit();
        new JWTAuthenticationService().getNewToken(context);
        waitFor(() -> prefs().contains("JWT_TOKEN"));
        OfflineDocumentsHttpClient.getOfflineDocuments(context);
        waitFor(() -> prefs().contains("offlineDocs"));
    }

    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void storedDocumentsAreListedAndARowOpensItsDetail() throws Exception {
        fetchDocuments();
        OfflineDocumentsActivity list = Robolectric.buildActivity(OfflineDocumentsActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.offlineDocumentsRecyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals(2, rows.getChildCount());
        android.view.View second = rows.getChildAt(1);
        assertEquals("2022 Norvik Sprite", text(second, R.id.vehicle));
        assertEquals("Personal Auto", text(second, R.id.lobDescription));
        assertEquals("(47-123-456-00)", text(second, R.id.policyNumber));
        second.performClick();
        Intent detail = shadowOf(context.getApplicationContext() instanceof android.app.Application ? (android.app.Application) context : null).getNextStartedActivity();
        assertEquals(DocumentDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("documentId", -1));
    }

    @Test
    public void proofOfInsuranceShowsTheDocumentAndOpensItsPdf() throws Exception {
        fetchDocuments();
        DocumentDetailActivity detail = launch(new Intent(context, DocumentDetailActivity.class).putExtra("documentId", 1));
        android.view.View root = detail.getWindow().getDecorView();
        assertEquals("2022 Norvik Sprite", text(root, R.id.vehicle));
        assertEquals("2022 Norvik", text(root, R.id.year_make_val));
        assertEquals("2NV8SPR22N0005678", text(root, R.id.vin_val));
        assertEquals("47-123-456-00", text(root, R.id.policy_number_val));
        assertEquals("01/15/2025 - 07/15/2025", text(root, R.id.effective_val));
        assertEquals("Lakeside Insurance Agency", text(root, R.id.agency_name));
        assertEquals("555-555-0142", text(root, R.id.agency_phone));
        LinearLayout names = detail.findViewById(R.id.named_insured_container);
        assertEquals("Sam Driver", ((TextView) names.getChildAt(names.getChildCount() - 1)).getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        detail.findViewById(R.id.view_id_card).performClick();
        assertEquals("Please install a PDF viewer to view documents", ShadowToast.getTextOfLatestToast());
        Intent view = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, new android.content.pm.ResolveInfo());
        detail.findViewById(R.id.view_id_card).performClick();
        Intent opened = next(detail);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        assertEquals("com.alneria.autoownersmobile.fileprovider", opened.getData().getAuthority());
        try (java.io.InputStream in = context.getContentResolver().openInputStream(opened.getData())) {
            assertTrue(new String(in.readAllBytes()).startsWith("%PDF"));
        }
    }
}
