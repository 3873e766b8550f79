/*
 * Shows one saved proof-of-insurance record and opens its stored PDF. onCreate loads the record
 * through OfflineDocsJsonUtil using the "documentId" extra, which OfflineDocumentsAdapter sets to
 * the tapped row's position. It then fills the text fields and wires the view-ID-card button. That
 * button decodes the newest certificate, writes it to the external cache and hands it to a PDF
 * viewer through FileProvider. A toast appears instead when there is no certificate, no mounted
 * storage, no viewer, or an IO error.
 */
package alneria.autoownersmobile.activity.offlinedocuments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import alneria.autoownersmobile.util.documents.AgencyInfo;
import alneria.autoownersmobile.util.documents.NamedInsured;
import alneria.autoownersmobile.util.documents.OfflineDocsJsonUtil;
import alneria.autoownersmobile.util.documents.OfflineDocument;
import alneria.autoownersmobile.util.documents.PolicyProduct;
import alneria.autoownersmobile.util.documents.Vehicle;

import com.alneria.autoownersmobile.R;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DocumentDetailActivity extends AppCompatActivity {
    /**
     * Set once in onCreate; populateTextFields and the button handler both read it, so it must be
     * loaded before either runs.
     */
    private OfflineDocument document;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_detail);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Proof of Insurance");
        // With no extra the index defaults to 0, which opens the first stored document.
        document = new OfflineDocsJsonUtil().readOfflineDocument(getIntent().getIntExtra("documentId", 0), this);
        populateTextFields();

        Button button = findViewById(R.id.view_id_card);
        // The listener is registered through the AppDynamics agent so taps are recorded as well as
        // handled.
        InstrumentationCallbacks.setOnClickListenerCalled(button, view -> {
            if (document.getMostRecentCertificateOfInsurance() != null) {
                try {
                    // Checked before writing because the PDF is written under the external cache
                    // directory.
                    if (isExternalStorageWritable()) {
                        // A false result means no installed activity accepts application/pdf.
                        if (!openPdf(document.getMostRecentCertificateOfInsurance())) {
                            Toast.makeText(DocumentDetailActivity.this, "Please install a PDF viewer to view documents",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(DocumentDetailActivity.this, "Device external storage is not accessible.",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (IOException e) {
                    Toast.makeText(DocumentDetailActivity.this, "An error occurred opening the PDF.",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(DocumentDetailActivity.this, "The PDF document is not available for this policy.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void populateTextFields() {
        Vehicle vehicle = document.getVehicle();
        PolicyProduct policyProduct = document.getPolicyProduct();
        AgencyInfo agencyInfo = document.getAgencyInfo();

        TextView vehicleTextView = findViewById(R.id.vehicle);
        // The title joins year, make and model with spaces, so year 2019 gives "2019 <make>
        // <model>". The field below repeats only year and make.
        vehicleTextView.setText(String.format("%s %s %s", vehicle.getYear(), vehicle.getMake(), vehicle.getModel()));

        TextView yearMake = findViewById(R.id.year_make_val);
        yearMake.setText(String.format("%s %s", vehicle.getYear(), vehicle.getMake()));

        TextView vin = findViewById(R.id.vin_val);
        vin.setText(vehicle.getVin());

        TextView policyNumber = findViewById(R.id.policy_number_val);
        policyNumber.setText(policyProduct.getFormattedPolicyNumber());

        TextView effectiveDate = findViewById(R.id.effective_val);
        // Shows the coverage span as "effective - expiration", using the dates exactly as stored.
        effectiveDate.setText(String.format("%s - %s",
                policyProduct.getEffectiveDate(), policyProduct.getExpirationDate()));

        TextView agencyName = findViewById(R.id.agency_name);
        agencyName.setText(agencyInfo.getName());

        TextView agencyPhone = findViewById(R.id.agency_phone);
        agencyPhone.setText(agencyInfo.getPhoneNumber());

        LinearLayout namedInsureds = findViewById(R.id.named_insured_container);
        // Each named insured gets one bold, 20sp, charcoal line appended to the container; an
        // empty list leaves the container empty.
        for (NamedInsured namedInsured : vehicle.getNamedInsureds()) {
            TextView name = new TextView(this);
            name.setText(String.format("%s %s", namedInsured.getFirstName(), namedInsured.getLastName()));
            name.setTextSize(20);
            name.setTypeface(name.getTypeface(), Typeface.BOLD);
            name.setTextColor(ContextCompat.getColor(this, R.color.ao_charcoal));

            namedInsureds.addView(name);
        }
    }

    /**
     * The stored bytes are base64 text, not raw PDF.
     */
    private boolean openPdf(byte[] pdfBytes) throws IOException, ActivityNotFoundException {
        // Decode base64 byte array
        byte[] sourceBytes = Base64.decode(pdfBytes, Base64.DEFAULT);

        // Written under the external cache dir so the "<package>.fileprovider" authority can share
        // it. Each view overwrites the same file, since deleteOnExit only runs on a normal JVM shutdown.
        File pdfFile = new File(getExternalCacheDir(), "document.pdf");
        pdfFile.deleteOnExit();
        Files.write(sourceBytes, pdfFile);

        // The authority is the package name plus ".fileprovider". FileProvider throws
        // IllegalArgumentException if the file lies outside its configured paths.
        Uri pdfUri = FileProvider.getUriForFile(
                this, getApplicationContext().getPackageName() + ".fileprovider", pdfFile) ;

        // The read grant lets the viewer open the content URI, and NO_HISTORY keeps the viewer out
        // of the back stack once the user leaves it.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(pdfUri, "application/pdf")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        PackageManager manager = getPackageManager();
        // Matching activities are queried first, so a missing viewer returns false instead of
        // startActivity throwing ActivityNotFoundException.
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (!infos.isEmpty()) {
            startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; a read-only mount or missing storage returns
        // false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
