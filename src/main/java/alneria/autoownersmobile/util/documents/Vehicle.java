package alneria.autoownersmobile.util.documents;

import java.util.List;

/**
 * Vehicle of an offline document; a field stays null when its part of the JSON was missing.
 */
public class Vehicle {

    //region Private Properties
    private String make;
    private String year;
    private String model;
    private String vin;
    private List<NamedInsured> namedInsureds;
    //endregion

    //region Accessors
    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public List<NamedInsured> getNamedInsureds() {
        return namedInsureds;
    }

    public void setNamedInsureds(List<NamedInsured> namedInsureds) {
        this.namedInsureds = namedInsureds;
    }
    //endregion
}
