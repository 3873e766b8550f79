/*
 * Holds two places, a pickup and a drop-off, each as a name, street address, city, state, zip and
 * map point. Every field is a bare getter and setter pair with no checks, so any field may be null
 * until it is set, and the text fields need not agree with the coordinates.
 */
package alneria.autoownersmobile.util.object;

import com.google.android.gms.maps.model.LatLng;

/**
 * Pickup and drop-off places for roadside help.
 */
public class LocationDetailsObject {

    //region Properties
    private String pickupName;
    private String pickupAddress;
    private String pickupCity;
    private String pickupState;
    /**
     * Zip is a String, which keeps a leading zero that a number would drop, so 02134 stays 02134
     * rather than becoming 2134.
     */
    private String pickupZip;
    /**
     * Map point of the pickup; LatLng is immutable, so changing the point means setting a new
     * LatLng.
     */
    private LatLng pickupLatLng;
    /**
     * The drop-off fields repeat the pickup set field for field, and the two groups are
     * independent: setting one never touches the other.
     */
    private String dropoffName;
    private String dropoffAddress;
    private String dropoffCity;
    private String dropoffState;
    private String dropoffZip;
    private LatLng dropoffLatLng;
    //endregion

    //region Pickup
    public String getPickupName() { return this.pickupName; }

    public void setPickupName(String pickupName) { this.pickupName = pickupName; }

    public String getPickupAddress() { return this.pickupAddress; }

    public void setPickupAddress(String pickupAddress) { this.pickupAddress = pickupAddress; }

    public String getPickupCity() { return this.pickupCity; }

    public void setPickupCity(String pickupCity) { this.pickupCity = pickupCity; }

    public String getPickupState() { return this.pickupState; }

    public void setPickupState(String pickupState) { this.pickupState = pickupState; }

    public String getPickupZip() { return this.pickupZip; }

    public void setPickupZip(String pickupZip) { this.pickupZip = pickupZip; }

    public LatLng getPickupLatLng() { return this.pickupLatLng; }

    public void setPickupLatLng(LatLng pickupLatLng) { this.pickupLatLng = pickupLatLng; }
    //endregion

    //region Dropoff
    public String getDropoffName() { return this.dropoffName; }

    public void setDropoffName(String dropoffName) { this.dropoffName = dropoffName; }

    public String getDropoffAddress() { return this.dropoffAddress; }

    public void setDropoffAddress(String dropoffAddress) { this.dropoffAddress = dropoffAddress; }

    public String getDropoffCity() { return this.dropoffCity; }

    public void setDropoffCity(String dropoffCity) { this.dropoffCity = dropoffCity; }

    public String getDropoffState() { return this.dropoffState; }

    public void setDropoffState(String dropoffState) { this.dropoffState = dropoffState; }

    public String getDropoffZip() { return this.dropoffZip; }

    public void setDropoffZip(String dropoffZip) { this.dropoffZip = dropoffZip; }

    public LatLng getDropoffLatLng() { return this.dropoffLatLng; }

    public void setDropoffLatLng(LatLng dropoffLatLng) { this.dropoffLatLng = dropoffLatLng; }
    //endregion
}
