package alneria.autoownersmobile.util.documents;

/**
 * A named insured of an offline document's vehicle.
 */
public class NamedInsured {

    //region Private Properties
    private String firstName;
    private String lastName;
    //endregion

    //region Accessors
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    //endregion
}
