package com.garrobex.shortcuts.target;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;

/**
 * An Activity toggling the flashlight of the device.
 */
public class FlashlightTarget extends Activity {

  private static final String LOG_TAG = FlashlightTarget.class.getSimpleName();

  // true when the torch was off before the last toggle
  public static boolean torchOff = false;

  private CameraManager cameraManager;
  private String cameraId;
  private TorchModeListener torchListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Registers a callback to be notified of changes in the flash module; the torch is toggled
    // from that callback. Registration only happens where LauncherUtils.atLeastApi23 holds.
    cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
    // Only a back-facing camera that reports a flash qualifies. The result is null if none exists
    // or if querying the cameras throws.
    cameraId = findFlashCameraId(cameraManager);

    if (cameraId != null) {
      registerTorchListener();
    } else {
      showUnavailableToast();
    }

    // The toggle happens later in the torch callback. onDestroy removes the listener, so it lives
    // only as long as this activity.
    finish();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregister here so no later torch callback reaches the finished activity.
    unregisterTorchListener();
  }

  private String findFlashCameraId(CameraManager cameraManager) {
    try {
      for(String cameraId : cameraManager.getCameraIdList()) {
        CameraCharacteristics cameraCharacteristics =
            cameraManager.getCameraCharacteristics(cameraId);

        Boolean hasFlash = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        // Both characteristics are boxed and may be null, so each is checked before unboxing.
        if(hasFlash != null && hasFlash && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
          return cameraId;
        }
      }
    } catch (Exception e) {
      Log.w(LOG_TAG, "Unable to get camera id: " + e);
    }

    return null;
  }

  /**
   * Callback used to toggle the torch once its current mode is reported, or to report that the
   * flash module is unavailable.
   */
  private class TorchModeListener extends CameraManager.TorchCallback {
    @Override
    public void onTorchModeChanged(String cameraId, boolean enabled) {
      // Callbacks arrive for every camera; only the flash camera chosen in onCreate is acted on.
      if(cameraId.equals(FlashlightTarget.this.cameraId)) {
        // Unregister before toggling so the change made by setTorchMode does not trigger another
        // toggle.
        unregisterTorchListener();

        // Record the state from before the toggle. torchOff is true when the torch was off and is
        // now being turned on.
        FlashlightTarget.torchOff = !enabled;
        // Toggle torch
        setTorchMode(FlashlightTarget.this.cameraId, !enabled);
      }
    }

    @Override
    public void onTorchModeUnavailable(String cameraId) {
      // Only the chosen camera counts, and unavailability is reported once before the listener is
      // removed.
      if(cameraId.equals(FlashlightTarget.this.cameraId)) {
        unregisterTorchListener();
        showUnavailableToast();
      }
    }
  }

  private void registerTorchListener() {
    // The null check stops a second listener from being registered. Below API 23 nothing is
    // registered, so no toggle happens.
    if(torchListener == null && LauncherUtils.atLeastApi23) {
      torchListener = new TorchModeListener();
      cameraManager.registerTorchCallback(torchListener, null);
    }
  }

  private void setTorchMode(String cameraId, boolean enabled) {
    // Attempt to set the torch mode
    try {
      Log.i(LOG_TAG, "Set torch mode: " + enabled);
      cameraManager.setTorchMode(cameraId, enabled);
    } catch(Exception e) {
      Log.w(LOG_TAG, "Unable to set torch mode: " + e);
      // Any exception is logged and reported to the user with the unavailable toast.
      showUnavailableToast();
    }
  }

  private void unregisterTorchListener() {
    // Clearing the field lets a later registerTorchListener call create a new listener.
    if(torchListener != null && LauncherUtils.atLeastApi23) {
      cameraManager.unregisterTorchCallback(torchListener);
      torchListener = null;
    }
  }

  private void showUnavailableToast() {
    Toast.makeText(this, getString(R.string.flashlight_unavailable), Toast.LENGTH_SHORT).show();
  }
}
