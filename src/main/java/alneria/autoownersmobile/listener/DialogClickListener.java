package alneria.autoownersmobile.listener;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.common.base.Preconditions;

/**
 * Class for handling dialog button clicks with extra data
 */
public class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Null only when built with the no-argument constructor; onClick then just closes the dialog.
     */
    private AppCompatActivity activity;

    private int requestCode;

    /**
     * Constructor for storing params
     *
     * @param activity    the activity to access resources
     * @param requestCode the code to be used in the request
     */
    public DialogClickListener(AppCompatActivity activity, int requestCode) {
        this.activity = Preconditions.checkNotNull(activity);
        this.requestCode = Preconditions.checkNotNull(requestCode);
    }

    /**
     * default constructor
     */
    public DialogClickListener() {
        this.activity = null;
        this.requestCode = 0;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With an activity, the button asks the system for storage write permission, and the
        // answer reaches the activity's onRequestPermissionsResult with requestCode.
        if (activity != null) {
            // If an activity was provided, then request permission
            String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {

            dialog.dismiss();
        }
    }
}
