/*
 * Holds one offline document's policy, vehicle, agency and certificate parts. OfflineDocsJsonUtil
 * creates one per stored JSON array entry and fills it through the setters, so any part not
 * reached before a JSON error stays null.
 */
package alneria.autoownersmobile.util.documents;

public class OfflineDocument {

    //region Private Properties
    private PolicyProduct policyProduct;
    private Vehicle vehicle;
    private AgencyInfo agencyInfo;
    /**
     * Set from the certificate JSON string's getBytes(), so it holds that string's bytes in the
     * platform default charset, not decoded content.
     */
    private byte[] mostRecentCertificateOfInsurance;
    //endregion

    //region Accessors
    public PolicyProduct getPolicyProduct() {
        return policyProduct;
    }

    public void setPolicyProduct(PolicyProduct policyProduct) {
        this.policyProduct = policyProduct;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public AgencyInfo getAgencyInfo() {
        return agencyInfo;
    }

    public void setAgencyInfo(AgencyInfo agencyInfo) {
        this.agencyInfo = agencyInfo;
    }

    public byte[] getMostRecentCertificateOfInsurance() {
        return mostRecentCertificateOfInsurance;
    }

    public void setMostRecentCertificateOfInsurance(byte[] mostRecentCertificateOfInsurance) {
        this.mostRecentCertificateOfInsurance = mostRecentCertificateOfInsurance;
    }
    //endregion
}
