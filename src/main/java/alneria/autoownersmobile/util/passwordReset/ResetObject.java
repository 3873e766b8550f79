/*
 * Moves a reset token, a profile id and a security answer between screens as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the three fields in the same order (token,
 * profile id, answer), because a Parcel is read back by position.
 */
package alneria.autoownersmobile.util.passwordReset;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one password reset, handed from the security question screen to the new password screen.
 */
public class ResetObject implements Parcelable {

    //region Private Properties
    private String token;
    /**
     * As an int, an unset profile id is 0, not null.
     */
    private int profileID;
    private String securityAnswer;
    //endregion

    //region Constructors
    public ResetObject() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Swapping two reads would put the wrong value
     * into a field.
     */
    protected ResetObject(Parcel in) {
        this.token = in.readString();
        this.profileID = in.readInt();
        this.securityAnswer = in.readString();
    }
    //endregion

    //region Parcelable Overridden Methods
    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.token);
        parcel.writeInt(this.profileID);
        parcel.writeString(this.securityAnswer);
    }

    /**
     * Android looks up this static CREATOR to rebuild the object on the receiving side; newArray
     * only makes an empty typed array of the given size.
     */
    public static final Parcelable.Creator<ResetObject> CREATOR = new Parcelable.Creator<ResetObject>() {
        @Override
        public ResetObject createFromParcel(Parcel in) {
            return new ResetObject(in);
        }

        @Override
        public ResetObject[] newArray(int size) {
            return new ResetObject[size];
        }
    };
    //endregion

    //region Accessors
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getProfileID() {
        return profileID;
    }

    public void setProfileID(int profileID) {
        this.profileID = profileID;
    }

    public String getSecurityAnswer() {
        return securityAnswer;
    }

    public void setSecurityAnswer(String securityAnswer) {
        this.securityAnswer = securityAnswer;
    }
    //endregion
}
