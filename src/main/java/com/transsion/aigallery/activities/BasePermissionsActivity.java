/*
 * Drives the runtime permission flow shared by the gallery activities. Subclasses name the
 * permissions, call requestPermissions, and react through onAllPermissionActualGranted or
 * onPermissionActualDenied. PermissionHelper dispatches the system results back into the callbacks
 * here. A permanent denial shows a dialog that either opens the app's settings screen with request
 * code 259 or ends in denial, and the return from settings is checked again in onActivityResult. A
 * full grant then passes through the GDPR privacy prompt, whose refusal finishes the activity, as
 * the default denial handling also does.
 */
package com.transsion.aigallery.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.dialog.ConfirmDialogFragment;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.utils.PermissionHelper;
import com.transsion.gdpr.GdprManager;

import java.util.Arrays;
import java.util.List;

public abstract class BasePermissionsActivity extends BaseActivity implements PermissionHelper.PermissionCallbacks {
    /**
     * True from requestPermissions until a result or callback clears it. It stops a second system
     * request and makes onActivityResult ignore results while a request is pending.
     */
    private boolean permissionRequesting;
    /**
     * Holds at most one confirm dialog; each button handler resets it to null so a later denial
     * can show a new one.
     */
    protected ConfirmDialogFragment confirmDialog = null;

    protected abstract String[] getPermissions();

    protected void requestPermissions() {
        if (!permissionRequesting) {
            permissionRequesting = true;
            PermissionHelper.requestPermissions(this, 258, getPermissions());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (permissionRequesting) return;
        // PermissionHelper handles results first, for example a storage access grant, before the
        // settings-return check below.
        PermissionHelper.handleActivityResult(this, requestCode, resultCode, data);
        // returning from the app settings screen
        if (259 == requestCode) {
            // Back from settings, the permissions are checked again; a grant reuses the normal
            // granted callback with the full permission list.
            if (PermissionHelper.hasPermission(this, getPermissions())) {
                onPermissionsGranted(requestCode, Arrays.asList(getPermissions()));
            } else {
                onPermissionActualDenied(requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequesting = false;
        PermissionHelper.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (AppConfig.isDebug()) Log.d("AiGallery/BasePermAct", "<onPermissionsGranted>: " + perms);
        permissionRequesting = false;
        // When PermissionHelper reports that a storage access grant is still needed, the granted
        // path runs here only if no persisted URI permission is found. onStorageAccessGranted is
        // the other way into it.
        if (PermissionHelper.needsStorageAccessGrant(this, perms)) {
            if (!PermissionHelper.hasPersistedUriPermission(this)) {
                onAllPermissionActualGranted(requestCode);
            }
        } else {
            onAllPermissionActualGranted(requestCode);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        permissionRequesting = false;
        // A permanent denial cannot be asked again, so the user is offered the settings screen;
        // any other denial is final at once.
        if (PermissionHelper.somePermissionPermanentlyDenied(this, perms)) {
            // A dialog already on screen is dismissed and replaced, so the new one carries this
            // call's requestCode.
            if (confirmDialog != null && confirmDialog.getDialog() != null
                    && confirmDialog.getDialog().isShowing()) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
            if (confirmDialog == null) {
                confirmDialog = ConfirmDialogFragment.create()
                        .setMessage(getString(R.string.str_need_permission))
                        .setConfirmButton(R.string.str_go_setting,
                                (dialog, which) -> this.onSettingsClicked(dialog, which))
                        .setCancelButton(R.string.str_cancel,
                                (dialog, which) -> this.onCancelDeniedClicked(requestCode, dialog, which))
                        .setCancelable2(false);
                confirmDialog.showSafely(getSupportFragmentManager());
            }
        } else {
            onPermissionActualDenied(requestCode);
        }
    }

    private void onSettingsClicked(DialogInterface dialog, int which) {
        confirmDialog = null;
        openAppSettings();
    }

    private void onCancelDeniedClicked(int requestCode, DialogInterface dialog, int which) {
        confirmDialog = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            // In pinned lock-task mode the process is killed instead of taking the normal denial
            // path.
            if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED) {
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
        }
        onPermissionActualDenied(requestCode);
    }
    
    @Override
    public void onStorageAccessGranted(int requestCode, Intent data) {
        if (AppConfig.isDebug()) Log.d("AiGallery/BasePermAct", "<onSDPermissionGranted> requestCode=" + requestCode);
        onAllPermissionActualGranted(requestCode);
    }

    @Override
    public void onStorageAccessDenied(int requestCode) {
        // Skipped while another confirm dialog is held, so repeated denials do not stack dialogs.
        if (confirmDialog == null) {
            confirmDialog = ConfirmDialogFragment.create();
            confirmDialog.setMessage(getString(R.string.persisted_permission_denied))
                    .setConfirmButton(R.string.str_go_setting,
                            (dialog, which) -> this.onPersistedSettingsClicked(dialog, which))
                    .setCancelButton(R.string.str_cancel,
                            (dialog, which) -> this.onPersistedCancelClicked(requestCode, dialog, which))
                    .setCancelable2(false)
                    .showSafely(getSupportFragmentManager());
        }
    }

    private void onPersistedSettingsClicked(DialogInterface dialog, int which) {
        openAppSettings();
        confirmDialog = null;
    }

    private void onPersistedCancelClicked(int requestCode, DialogInterface dialog, int which) {
        onPermissionActualDenied(requestCode);
        confirmDialog = null;
    }

    protected void onPermissionActualDenied(int requestCode) {
        if (AppConfig.isDebug())
            Log.d("AiGallery/BasePermAct", "<onPermissionActualDenied> requestCode=" + requestCode);
        finish();
    }

    protected void onAllPermissionActualGranted(final int requestCode) {
        // The privacy answer arrives later through onPrivacyResult. Subclasses call super first
        // and continue their setup without waiting for it.
        GdprManager.showIfNeeded(this, this::onPrivacyResult);
    }

    private void onPrivacyResult(boolean result) {
        // Stored globally so other code can read whether the privacy terms were accepted.
        AppConfig.privacyAccepted = result;
        if (!result) {
            if (AppConfig.isDebug())
                Log.d("AiGallery/BasePermAct", "<onAllPermissionActualGranted> not accept");
            finish();
        }
    }

    protected void openAppSettings() {
        try {
            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", getPackageName(), null)), 259);
        } catch (Exception e) {
            // A failure to open the settings screen is only logged.
            e.printStackTrace();
        }
    }
}
