package alneria.autoownersmobile.util.documents;

/**
 * Agency of an offline document; a field stays null when its part of the JSON was missing.
 */
public class AgencyInfo {

    //region Private Properties
    private String name;
    private String phoneNumber;
    //endregion

    //region Accessors
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    //endregion
}
