/*
 * RecyclerView adapter that turns each OfflineDocument into a row showing vehicle,
 * line-of-business description and policy number, and opens DocumentDetailActivity for a tapped
 * row. Rows are recycled, so onBindViewHolder clears every field and the click listener before
 * filling them. A row whose document or vehicle is null therefore stays blank and unclickable.
 */
package alneria.autoownersmobile.activity.offlinedocuments;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import alneria.autoownersmobile.util.documents.OfflineDocument;
import alneria.autoownersmobile.util.documents.Vehicle;

import com.alneria.autoownersmobile.R;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.util.List;

public class OfflineDocumentsAdapter extends RecyclerView.Adapter<OfflineDocumentsAdapter.ViewHolder> {
    private List<OfflineDocument> offlineDocuments;
    /**
     * The application context from OfflineDocumentsActivity, used only to start the detail screen.
     */
    private Context context;

    OfflineDocumentsAdapter(List<OfflineDocument> documentsList, Context context) {
        offlineDocuments = documentsList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offline_documents_row_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        OfflineDocument document = offlineDocuments.get(position);

        // Without this reset, a recycled holder would keep the previous document's text and still
        // open that document's detail.
        holder.vehicle.setText(null);
        holder.lobDescription.setText(null);
        holder.policyNumber.setText(null);
        holder.view.setOnClickListener(null);
        if (document != null) {
            Vehicle vehicle = offlineDocuments.get(position).getVehicle();
            if (vehicle != null) {
                holder.vehicle.setText(String.format("%s %s %s",
                        vehicle.getYear(), vehicle.getMake(), vehicle.getModel()));
                // Relies on the policy product being non-null whenever the vehicle is set.
                holder.lobDescription.setText(offlineDocuments.get(position).getPolicyProduct().getLobDescription());
                // The formatted policy number is wrapped in parentheses, so "X" shows as "(X)".
                holder.policyNumber.setText(String.format("(%s)",
                        offlineDocuments.get(position).getPolicyProduct().getFormattedPolicyNumber()));
                // This position becomes the detail screen's documentId, so the list order must
                // match the index readOfflineDocument uses.
                holder.bind(offlineDocuments.get(position), context, holder.getAdapterPosition());
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        if (offlineDocuments != null) {
            return offlineDocuments.size();
        } else {
            return 0;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView vehicle;
        TextView lobDescription;
        TextView policyNumber;

        ViewHolder(View ui) {
            super(ui);
            view = ui;
            vehicle = ui.findViewById(R.id.vehicle);
            lobDescription = ui.findViewById(R.id.lobDescription);
            policyNumber = ui.findViewById(R.id.policyNumber);
        }

        void bind(final OfflineDocument document, final Context context, final int position) {
            InstrumentationCallbacks.setOnClickListenerCalled(view, clickedView -> {
                Intent intent = new Intent(context, DocumentDetailActivity.class);
                intent.putExtra("documentId", position);
                // NEW_TASK is needed because the stored context is the application context, not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            });
        }
    }
}
