/*
 * A launch step that opens BioLoginActivity and finishes at once, so back from login does not
 * return here.
 */
package alneria.autoownersmobile.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, BioLoginActivity.class);
        startActivity(intent);
        finish();
    }
}
