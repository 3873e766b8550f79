/*
 * Lists vehicle choices in a RecyclerView and forwards a tap to WhichVehicleActivity. Each row
 * shows either one line of text or a header with alternate text, plus an optional image. Tapping
 * the "Vehicle not listed" row calls otherVehicle, while any other row turns its vehicle details
 * into a query string passed to vehicleClick with the policy number. setVehicleActivity must be
 * called first, or taps do nothing.
 */
package alneria.autoownersmobile.util;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import alneria.autoownersmobile.activity.rts.WhichVehicleActivity;
import alneria.autoownersmobile.util.object.HelpMenuObject;
import alneria.autoownersmobile.util.object.VehicleDetailsObject;

import com.alneria.autoownersmobile.R;

import java.util.List;

public class WhichVehicleAdapter extends RecyclerView.Adapter<WhichVehicleAdapter.ViewHolder> {

    private WhichVehicleActivity vehicleActivity;
    public void setVehicleActivity(WhichVehicleActivity vehicleActivity){
        this.vehicleActivity = vehicleActivity;
    }

    /**
     * The list given to the constructor or setHelpMenuList is stored, not copied, so add and
     * remove change the caller's list and need it to be mutable. Positions must be within the
     * list's bounds.
     */
    public void add(int position, HelpMenuObject item) {
        values.add(position, item);
        notifyItemInserted(position);
    }
    public void remove(int position) {
        values.remove(position);
        notifyItemRemoved(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout relativeLayout;
        TextView menuText;
        TextView menuHeaderText;
        TextView menuAltText;
        ImageView menuImage;
        public View layout;
        String lastPressed;
        String baseURL;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            relativeLayout = v.findViewById(R.id.menuRelativeLayout);
            menuText = v.findViewById(R.id.menuText);
            menuHeaderText = v.findViewById(R.id.menuHeaderText);
            menuAltText = v.findViewById(R.id.menuAltText);
            menuImage = v.findViewById(R.id.menuImage);
            lastPressed =null;
        }
    }

    private List<HelpMenuObject> values;

    public WhichVehicleAdapter(List<HelpMenuObject> values) {
        this.values = values;
    }

    /**
     * Replaces the whole list and redraws every row, unlike add and remove, which animate single
     * rows.
     */
    public void setHelpMenuList(List<HelpMenuObject> values) {
        this.values = values;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_selection_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HelpMenuObject menu = values.get(position);

        // A null or empty alt text selects the single-line layout; otherwise menuText becomes the
        // header above the alt text. Hidden text views use INVISIBLE, so they keep their space in
        // the layout.
        if (menu.getMenuAltText() == null || menu.getMenuAltText().isEmpty()) {
            holder.menuText.setText(menu.getMenuText());
            holder.menuText.setVisibility(View.VISIBLE);
            holder.menuHeaderText.setVisibility(View.INVISIBLE);
            holder.menuAltText.setVisibility(View.INVISIBLE);
        } else {
            holder.menuHeaderText.setText(menu.getMenuText());
            holder.menuHeaderText.setVisibility(View.VISIBLE);
            holder.menuAltText.setText(menu.getMenuAltText());
            holder.menuAltText.setVisibility(View.VISIBLE);
            holder.menuText.setVisibility(View.INVISIBLE);
        }

        // -1 marks an item with no image. The image is then GONE, so unlike the text views it
        // takes no space.
        if (menu.menuImageId != -1) {
            holder.menuImage.setImageResource(menu.menuImageId);
            holder.menuImage.setVisibility(View.VISIBLE);
        } else {
            holder.menuImage.setVisibility(View.GONE);
        }

        // The listener is set on every bind and captures this position's item, so a recycled row
        // never acts on its old item. The match on "Vehicle not listed" is exact and
        // case-sensitive.
        holder.relativeLayout.setOnClickListener(v -> {
            if (menu.getMenuText().equals("Vehicle not listed")) {
                if (vehicleActivity != null)
                    vehicleActivity.otherVehicle(null);
            } else {
                startNewActivity(menu.getVehicleDetails());
            }
        });
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    private void startNewActivity(VehicleDetailsObject vehicle) {
        // Values are URI-encoded and start with "&", so this extends an existing query. For
        // example: "&vin=V1&make=M&model=X&color=Dark%20Red&year=2020". A null field appears as "null".
        String queryString = "&vin=" + Uri.encode(vehicle.getVin()) + "&make=" + Uri.encode(vehicle.getMake()) + "&model=" + Uri.encode(vehicle.getModel()) + "&color=" + Uri.encode(vehicle.getColor()) + "&year=" + vehicle.getYear();
        // The name pair is added only when both names are present; with just one, neither appears.
        // The year is appended without encoding.
        if (vehicle.getFirstName() != null && vehicle.getLastName() != null)
            queryString += "&fn=" + Uri.encode(vehicle.getFirstName()) + "&ln=" + Uri.encode(vehicle.getLastName());


        // With no activity set, the built query is discarded.
        if(vehicleActivity != null){
            vehicleActivity.vehicleClick(queryString, vehicle.getPolicyNumber());
        }
    }
}
