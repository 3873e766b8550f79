/*
 * Carries a request's general details (reason, accident flag, tire count, name, phone, text
 * permission, policy number) together with vehicle and pickup/dropoff location details, so they
 * can pass between Android components as a Parcelable. writeToParcel flattens every field into a
 * fixed sequence, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same sequence. A parcel carries no field names, so both methods must change together; one
 * mismatched read shifts every later value.
 */
package alneria.autoownersmobile.util.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class RTSParcelable implements Parcelable {

    //region Private Properties
    private String reason;
    /**
     * Goes through the parcel as the string "true" or "false" rather than as a number.
     */
    private boolean accident;
    private int tires;
    private String phone;
    private String name;
    /**
     * Boxed Boolean. The first constructor starts it at false, and the parcel carries it as a
     * string, like accident.
     */
    private Boolean textPermission;
    private String policyNumber;
    private VehicleDetailsObject vehicleDetailsObject;
    private LocationDetailsObject locationDetailsObject;
    //endregion

    //region Constructors
    public RTSParcelable(String reason, boolean accident, int tires) {
        // Name, phone and policy number are left null here; text permission starts at false.
        this.reason = reason;
        this.accident = accident;
        this.tires = tires;
        this.textPermission = false;

        // Instantiate POJO's
        this.vehicleDetailsObject = new VehicleDetailsObject();
        // Both detail objects are created empty because writeToParcel calls their getters without
        // null checks.
        this.locationDetailsObject = new LocationDetailsObject();
    }

    /**
     * Reads in exactly the order writeToParcel writes: general fields, then vehicle, then pickup
     * and dropoff location.
     */
    public RTSParcelable(Parcel in) {
        this.reason = in.readString();
        // parseBoolean returns true only for "true", ignoring case, so a null or any other string
        // reads back as false.
        this.accident = Boolean.parseBoolean(in.readString());
        this.tires = in.readInt();
        this.name = in.readString();
        this.phone = in.readString();
        this.textPermission = Boolean.parseBoolean(in.readString());
        this.policyNumber = in.readString();

        // Vehicle Details
        this.vehicleDetailsObject = new VehicleDetailsObject();
        this.vehicleDetailsObject.setMake(in.readString());
        this.vehicleDetailsObject.setModel(in.readString());
        this.vehicleDetailsObject.setYear(in.readInt());
        vehicleDetailsObject.setColor(in.readString());
        vehicleDetailsObject.setDrivetrain(in.readString());

        // Location Details
        this.locationDetailsObject = new LocationDetailsObject();
        this.locationDetailsObject.setPickupName(in.readString());
        this.locationDetailsObject.setPickupAddress(in.readString());
        this.locationDetailsObject.setPickupCity(in.readString());
        this.locationDetailsObject.setPickupState(in.readString());
        this.locationDetailsObject.setPickupZip(in.readString());
        // Java evaluates arguments left to right, so the first double read is the latitude and the
        // second the longitude, matching the write order. A point written as null comes back as
        // LatLng(0, 0), not null.
        this.locationDetailsObject.setPickupLatLng(new LatLng(in.readDouble(), in.readDouble()));
        this.locationDetailsObject.setDropoffName(in.readString());
        this.locationDetailsObject.setDropoffAddress(in.readString());
        this.locationDetailsObject.setDropoffCity(in.readString());
        this.locationDetailsObject.setDropoffState(in.readString());
        this.locationDetailsObject.setDropoffZip(in.readString());
        this.locationDetailsObject.setDropoffLatLng(new LatLng(in.readDouble(), in.readDouble()));
    }
    //endregion

    //region Parcelable Overridden Methods
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each write below pairs with a read of the same type at the same position in the Parcel
        // constructor; the Booleans go as strings, and tires and year as ints.
        parcel.writeString(this.reason);
        parcel.writeString(Boolean.toString(this.accident));
        parcel.writeInt(this.tires);
        parcel.writeString(this.name);
        parcel.writeString(this.phone);
        parcel.writeString(Boolean.toString(this.textPermission));
        parcel.writeString(this.policyNumber);

        // Vehicle Details
        parcel.writeString(this.vehicleDetailsObject.getMake());
        parcel.writeString(this.vehicleDetailsObject.getModel());
        parcel.writeInt(this.vehicleDetailsObject.getYear());
        parcel.writeString(this.vehicleDetailsObject.getColor());
        parcel.writeString(this.getVehicleDetailsObject().getDrivetrain());

        // Location Details
        parcel.writeString(this.locationDetailsObject.getPickupName());
        parcel.writeString(this.locationDetailsObject.getPickupAddress());
        parcel.writeString(this.locationDetailsObject.getPickupCity());
        parcel.writeString(this.locationDetailsObject.getPickupState());
        parcel.writeString(this.locationDetailsObject.getPickupZip());

        if (this.locationDetailsObject.getPickupLatLng() != null) {
            parcel.writeDouble(this.locationDetailsObject.getPickupLatLng().latitude);
            parcel.writeDouble(this.locationDetailsObject.getPickupLatLng().longitude);
        } else {
            // A missing pickup point is still written as two doubles so the reader stays aligned.
            // For example, a null point is written as 0, 0 and cannot be told apart from a real
            // point at latitude 0, longitude 0.
            parcel.writeDouble(0);
            parcel.writeDouble(0);
        }

        parcel.writeString(this.locationDetailsObject.getDropoffName());
        parcel.writeString(this.locationDetailsObject.getDropoffAddress());
        parcel.writeString(this.locationDetailsObject.getDropoffCity());
        parcel.writeString(this.locationDetailsObject.getDropoffState());
        parcel.writeString(this.locationDetailsObject.getDropoffZip());

        if (this.locationDetailsObject.getDropoffLatLng() !=null) {
            parcel.writeDouble(this.locationDetailsObject.getDropoffLatLng().latitude);
            parcel.writeDouble(this.locationDetailsObject.getDropoffLatLng().longitude);
        } else {
            parcel.writeDouble(0);
            parcel.writeDouble(0);
        }
    }

    /**
     * Android uses CREATOR to rebuild instances. createFromParcel delegates to the Parcel
     * constructor, and newArray returns an empty typed array of the requested size.
     */
    public static final Parcelable.Creator<RTSParcelable> CREATOR
            = new Parcelable.Creator<RTSParcelable>() {
        @Override
        public RTSParcelable createFromParcel(Parcel in) {
            return new RTSParcelable(in);
        }

        @Override
        public RTSParcelable[] newArray(int size) {
            return new RTSParcelable[size];
        }
    };
    //endregion

    //region Public Methods

    //General Details
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isAccident() {
        return accident;
    }

    public void setAccident(boolean accident) {
        this.accident = accident;
    }

    public int getTires() {
        return tires;
    }

    public void setTires(int tires) {
        this.tires = tires;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null only if setTextPermission(null) stored it; both constructors give a non-null value.
     */
    public Boolean getTextPermission() {
        return textPermission;
    }

    public void setTextPermission(Boolean textPermission) {
        this.textPermission = textPermission;
    }

    //Vehicle Details
    public VehicleDetailsObject getVehicleDetailsObject() {
        return vehicleDetailsObject;
    }

    /**
     * Stores the reference as given, so later changes the caller makes to that object also change
     * what gets parcelled.
     */
    public void setVehicleDetailsObject(VehicleDetailsObject vehicleDetailsObject) {
        this.vehicleDetailsObject = vehicleDetailsObject;
    }

    //Location Details
    public LocationDetailsObject getLocationDetailsObject() { return locationDetailsObject; }

    public void setLocationDetailsObject(LocationDetailsObject locationDetailsObject) { this.locationDetailsObject = locationDetailsObject; }

    //Policy details
    public String getPolicyNumber() {
        return policyNumber;
    }

    /**
     * Parcelled as a plain string; writeString and readString carry a null value through as null.
     */
    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }
    //endregion
}
