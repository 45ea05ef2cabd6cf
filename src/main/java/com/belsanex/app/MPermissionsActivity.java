/*
 * Base activity for runtime permissions. It requests only the permissions not yet granted. Once
 * all are granted, it calls permissionSuccess with the request code, either at once or from the
 * system's answer. Subclasses override permissionSuccess, which does nothing here.
 */
package com.belsanex.app;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Asks for runtime permissions; permissionSuccess(requestCode) runs once all of them are granted.
 */
public class MPermissionsActivity extends AppCompatActivity {

    public void requestPermission(String[] permissions, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When every permission is already granted, or the array is empty, success runs at once
        // with no system prompt.
        if (missing.isEmpty()) {
            permissionSuccess(requestCode);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied result skips permissionSuccess. No other callback reports the refusal.
        // With an empty result array the loop finds no denial, so success runs.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        permissionSuccess(requestCode);
    }

    public void permissionSuccess(int requestCode) {
    }
}
