/*
 * Holds the policy part of an offline document as plain strings, filled one setter at a time.
 * Nothing here parses or checks the dates or numbers, so each value reads back exactly as it was
 * set, null included.
 */
package alneria.autoownersmobile.util.documents;

/**
 * Policy of an offline document; a field stays null when its part of the JSON was missing.
 */
public class PolicyProduct {

    //region Private Properties
    private String effectiveDate;
    /**
     * Dates stay the text they were set with, so a caller that compares them as dates has to parse
     * them first.
     */
    private String expirationDate;
    /**
     * The formatted number is set apart from policyNumber, so either one can be null while the
     * other is set.
     */
    private String formattedPolicyNumber;
    private String lobDescription;
    private String policyNumber;
    //endregion

    //region Accessors
    public String getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getFormattedPolicyNumber() {
        return formattedPolicyNumber;
    }

    public void setFormattedPolicyNumber(String formattedPolicyNumber) {
        this.formattedPolicyNumber = formattedPolicyNumber;
    }

    public String getLobDescription() {
        return lobDescription;
    }

    public void setLobDescription(String lobDescription) {
        this.lobDescription = lobDescription;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }
    //endregion
}
