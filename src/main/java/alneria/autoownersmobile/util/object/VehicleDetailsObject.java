/*
 * Carries one vehicle together with its insured's name and policy number. The make, model and year
 * can be set by setters. The VIN, the names and the policy number come only through the
 * seven-argument constructor. Color and drivetrain are filled only afterwards, by their setters.
 */
package alneria.autoownersmobile.util.object;

/**
 * Details of one insured vehicle for roadside help.
 */
public class VehicleDetailsObject {

    //region Properties & Constructors
    private String make;
    private String model;
    /**
     * The year is an int, so an object built by the empty constructor reports 0 rather than null.
     */
    private int year;
    private String vin;
    private String firstName;
    private String lastName;
    private String policyNumber;
    private String color;
    private String drivetrain;

    /**
     * Leaves every String null and the year 0; the VIN, names and policy number then stay null,
     * since they have no setters.
     */
    public VehicleDetailsObject() {
    }

    /**
     * Color and drivetrain are not parameters here, so they stay null until their setters are
     * called.
     */
    public VehicleDetailsObject(String make, String model, int year, String vin, String firstName, String lastName, String policyNumber) {
        this.make = make;
        this.model = model;
        this.year = year;
        this.vin = vin;
        this.firstName = firstName;
        this.lastName = lastName;
        this.policyNumber = policyNumber;
    }
    //endregion

    public String getMake() { return this.make; }

    public String getModel() { return this.model; }

    public int getYear() { return this.year; }

    public String getVin() { return this.vin; }

    public String getFirstName() { return this.firstName; }

    public String getLastName() { return this.lastName; }

    public String getPolicyNumber() { return this.policyNumber; }

    public String getColor() { return this.color; }

    public String getDrivetrain() { return this.drivetrain; }

    public void setMake(String make) { this.make = make; }

    public void setModel(String model) { this.model = model; }

    public void setYear(int year) { this.year = year; }

    public void setColor(String color) { this.color = color; }

    public void setDrivetrain(String drivetrain) { this.drivetrain = drivetrain; }
}
