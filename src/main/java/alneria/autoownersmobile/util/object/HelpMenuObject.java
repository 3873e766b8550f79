/*
 * Holds one help menu entry: its text, optional alternate text, an image id and optional vehicle
 * details. The shorter constructors leave the parts they do not take as null and the image id as
 * -1.
 */
package alneria.autoownersmobile.util.object;

/**
 * Menu item object that contains text and a menu item image id
 */
public class HelpMenuObject {

    //region Properties & Constructors
    private String menuText;
    private String menuAltText;
    /**
     * Public, so callers can write it directly as well as through setMenuImageId; both change the
     * same value.
     */
    public int menuImageId;
    private VehicleDetailsObject vehicleDetailsObject;

    public HelpMenuObject(String menuText) {
        this.menuText = menuText;
        this.menuAltText = null;
        this.menuImageId = -1;
        this.vehicleDetailsObject = null;
    }

    public HelpMenuObject(String menuText, String menuAltText) {
        this.menuText = menuText;
        this.menuAltText = menuAltText;
        this.menuImageId = -1;
        this.vehicleDetailsObject = null;
    }

    public HelpMenuObject(String menuText, int menuImageId) {
        this.menuText = menuText;
        this.menuAltText = null;
        this.menuImageId = menuImageId;
        this.vehicleDetailsObject = null;
    }

    /**
     * The only constructor that sets every field. Passing null and -1 here gives the same defaults
     * as the shorter constructors.
     */
    public HelpMenuObject(String menuText, VehicleDetailsObject vehicleDetailsObject, String menuAltText, int menuImageId) {
        this.menuText = menuText;
        this.vehicleDetailsObject = vehicleDetailsObject;
        this.menuAltText = menuAltText;
        this.menuImageId = menuImageId;
    }
    //endregion

    public String getMenuText() { return this.menuText; }

    public String getMenuAltText() { return this.menuAltText; }

    /**
     * Returns -1 when the object was built by a constructor that takes no image id and the id was
     * not set later.
     */
    public int getMenuImageId() { return this.menuImageId; }

    /**
     * Null unless the four-argument constructor or setVehicleDetails supplied an object.
     */
    public VehicleDetailsObject getVehicleDetails() { return  this.vehicleDetailsObject; }

    public void setMenuText(String menuText) { this.menuText = menuText; }

    public void setMenuAltText(String menuAltText) { this.menuAltText = menuAltText; }

    public void setMenuImageId(int menuImageId) { this.menuImageId = menuImageId; }

    public void setVehicleDetails(VehicleDetailsObject vehicleDetailsObject) { this.vehicleDetailsObject = vehicleDetailsObject; }
}
