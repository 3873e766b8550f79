/*
 * Lists the offline proof-of-insurance documents and controls how that list is left. onCreate logs
 * the device's network capabilities to Firebase Analytics, loads the documents through
 * OfflineDocsJsonUtil and hands them to OfflineDocumentsAdapter in a vertical RecyclerView, where
 * tapping a row opens DocumentDetailActivity. Back only leaves when NetworkConnectionUtils reports
 * a valid connection; otherwise an alert says a network is required.
 */
package alneria.autoownersmobile.activity.offlinedocuments;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alneria.autoownersmobile.activity.BioLoginActivity;
import alneria.autoownersmobile.listener.DialogClickListener;
import alneria.autoownersmobile.util.NetworkConnectionUtils;
import alneria.autoownersmobile.util.documents.OfflineDocsJsonUtil;
import alneria.autoownersmobile.util.documents.OfflineDocument;

import com.alneria.autoownersmobile.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class OfflineDocumentsActivity extends AppCompatActivity {
    /**
     * Kept as a field because onBackPressed checks the connection again.
     */
    private NetworkConnectionUtils networkConnectionUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_documents);

        networkConnectionUtils = new NetworkConnectionUtils(this);

        // Log info about network connection of the device for troubleshooting
        Bundle analytics = new Bundle();
        // Each capability is logged as the string NetworkConnectionUtils returns, under ODA_ keys
        // in the Offline_Docs_Start event.
        analytics.putString("ODA_not_vpn", networkConnectionUtils.hasNotVpnCapability());
        analytics.putString("ODA_internet", networkConnectionUtils.hasInternetCapability());
        analytics.putString("ODA_validated", networkConnectionUtils.hasValidatedCapability());
        FirebaseAnalytics.getInstance(this).logEvent("Offline_Docs_Start", analytics);

        OfflineDocsJsonUtil offlineDocsJsonUtil = new OfflineDocsJsonUtil();
        List<OfflineDocument> offlineDocuments = offlineDocsJsonUtil.loadDocs(this);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Offline Documents");

        final RecyclerView offlineDocumentsRecyclerView = findViewById(R.id.offlineDocumentsRecyclerView);
        // Fixed size lets the list skip re-measuring itself when item contents change.
        offlineDocumentsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        offlineDocumentsRecyclerView.setLayoutManager(layoutManager);
        // The application context is passed rather than the activity, which is why the adapter
        // adds FLAG_ACTIVITY_NEW_TASK when starting the detail screen.
        RecyclerView.Adapter documentsAdapter = new OfflineDocumentsAdapter(offlineDocuments, this.getApplicationContext());
        offlineDocumentsRecyclerView.setAdapter(documentsAdapter);
    }

    @Override
    public void onBackPressed() {
        // Without a valid connection the screen stays open and only an alert is shown.
        if (networkConnectionUtils.isConnectionValid()) {
            // With no fragments on the back stack, BioLoginActivity is started before closing.
            // Otherwise the top fragment is popped. In both cases the activity then finishes.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
                Intent intent = new Intent(this, BioLoginActivity.class);
                startActivity(intent);
            } else {
                super.onBackPressed();
            }
            finish();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            alertDialog.setTitle("No Network Connection");
            alertDialog.setMessage("A network connection is required to use this app. Please ensure one is present and try again.");
            alertDialog.setNeutralButton("OK", new DialogClickListener());
            alertDialog.create().show();
        }
    }
}
