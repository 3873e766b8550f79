/*
 * Opens an encrypted shared-preferences file named "encrypted_preferences" whose keys use
 * AES256-SIV and whose values use AES256-GCM, under a master key built from a GCM spec with the
 * default alias. The constructor opens it once and caches it for the instance getter; the static
 * getter repeats the whole setup on every call. After opening, both paths write the boolean
 * "Working" as true. On GeneralSecurityException or IOException, the error message is logged as a
 * "master_key" analytics event and null is left in place, so callers must handle a null result.
 */
package alneria.autoownersmobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Simple utility class for accessing the encrypted shared preferences file
 */
public class EncryptedPreferencesUtility {
    /**
     * Stays null when the constructor's key or file setup fails.
     */
    SharedPreferences sharedPreferences;

    public EncryptedPreferencesUtility(Context context) {
        // Fetched before the try block because it is needed only on the failure path.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // GCM mode requires no padding, so ENCRYPTION_PADDING_NONE is paired with BLOCK_MODE_GCM;
        // the key size is the library's default for its AES-GCM master key.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                MasterKey.DEFAULT_MASTER_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(MasterKey.DEFAULT_AES_GCM_MASTER_KEY_SIZE).build();

        MasterKey masterKey = null;
        try {
            masterKey = new MasterKey.Builder(context).setKeyGenParameterSpec(keyGenParameterSpec).build();

            // Set the encrypted shared preferences object to the encrypted_preferences file with AES256_SIV key and AES256_GCM value encryption
            sharedPreferences = EncryptedSharedPreferences
                    .create(
                            context,
                            "encrypted_preferences",
                            masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );

            // The write is asynchronous through apply(), and it runs only if both the key and the
            // file were created.
            sharedPreferences.edit().putBoolean("Working", true).apply();
        } catch (GeneralSecurityException | IOException e) {
            Bundle bundle = new Bundle();
            // The exception message can be null, in which case the event carries a null "Error"
            // value.
            bundle.putString("Error", e.getMessage());
            firebaseAnalytics.logEvent("master_key", bundle);
        }
    }

    /**
     * Builds a fresh master key and a fresh preferences instance on each call, without using or
     * updating any instance's cached field; it returns null on failure.
     */
    public static SharedPreferences getEncryptedPreferences(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        SharedPreferences sharedPreferences = null;

        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                MasterKey.DEFAULT_MASTER_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(MasterKey.DEFAULT_AES_GCM_MASTER_KEY_SIZE).build();

        MasterKey masterKey;
        try {
            masterKey = new MasterKey.Builder(context).setKeyGenParameterSpec(keyGenParameterSpec).build();

            // Set the encrypted shared preferences object to the encrypted_preferences file with AES256_SIV key and AES256_GCM value encryption
            sharedPreferences = EncryptedSharedPreferences
                    .create(
                            context,
                            "encrypted_preferences",
                            masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );

            sharedPreferences.edit().putBoolean("Working", true).apply();
        } catch (GeneralSecurityException | IOException e) {
            Bundle bundle = new Bundle();
            bundle.putString("Error", e.getMessage());
            firebaseAnalytics.logEvent("master_key", bundle);
        }

        return sharedPreferences;
    }

    /**
     * Returns the instance opened in the constructor, or null if that setup failed.
     */
    public SharedPreferences getEncryptedPreferences() {
        return sharedPreferences;
    }
}
