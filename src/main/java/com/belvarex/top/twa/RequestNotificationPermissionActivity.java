package com.belvarex.top.twa;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/** Trampoline: minta izin POST_NOTIFICATIONS, lalu tutup begitu dijawab. */
public class RequestNotificationPermissionActivity extends Activity {
    private static final int REQ_NOTIF = 3001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            finish();
            return;
        }
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_NOTIF);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
