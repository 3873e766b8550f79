/*
 * Binds a list of NotificationObject items to RecyclerView rows inflated from
 * notification_list_item, showing each item's title and body. The adapter keeps the list reference
 * it is given, so add and remove change that list and notify only the affected position, while
 * setNotificationList swaps in a new list and redraws every row.
 */
package alneria.autoownersmobile.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import alneria.autoownersmobile.util.object.NotificationObject;

import com.alneria.autoownersmobile.R;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    /**
     * Must be non-null, because getItemCount and onBindViewHolder use it directly.
     */
    private List<NotificationObject> values;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View layout;
        RelativeLayout relativeLayout;
        TextView notificationTitle;
        TextView notificationBody;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            // Views are looked up once per holder so each bind skips the view-tree search.
            relativeLayout = v.findViewById(R.id.notificationRelativeLayout);
            notificationTitle = v.findViewById(R.id.notificationTitle);
            notificationBody = v.findViewById(R.id.notificationBody);
        }
    }

    /**
     * position may run from 0 to the current size; outside that range List.add throws before any
     * notification.
     */
    public void add(int position, NotificationObject item) {
        values.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(int position) {
        // Shifts later items down by one, and notifyItemRemoved lets the view animate just that
        // row.
        values.remove(position);
        notifyItemRemoved(position);
    }

    public NotificationAdapter(List<NotificationObject> values) {
        this.values = values;
    }

    public void setNotificationList(List<NotificationObject> notificationList) {
        values = notificationList;
        // The whole set is redrawn because the old and new lists have no positional relation.
        notifyDataSetChanged();
    }

    @Override
    public NotificationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_list_item, parent, false);
        // The row is inflated without attaching to parent, since RecyclerView attaches it itself.
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // position comes from RecyclerView and stays within getItemCount, which reads the same
        // list.
        final NotificationObject notificationObject = values.get(position);

        holder.notificationTitle.setText(notificationObject.getTitle());
        holder.notificationBody.setText(notificationObject.getBody());
        // Clicks on a notification do nothing yet
        InstrumentationCallbacks.setOnClickListenerCalled(holder.relativeLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public int getItemCount() {
        // Uses the list as it stands now, so external changes without a notify call can
        // desynchronize the view.
        return values.size();
    }
}
