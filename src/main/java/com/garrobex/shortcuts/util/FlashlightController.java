/*
 * Single shared instance that follows the camera torch state through a
 * CameraManager.TorchCallback, registered only on API 23 or later. The listener records every
 * torch change in torchOn. It reports changes for the first back-facing camera with a flash to
 * FlashlightStateChangeReceiver, and shows a toast if the torch was on when it becomes
 * unavailable. register must run before isTorchOn can return anything but false; unregister drops
 * the callback so that register can add it again.
 */
package com.garrobex.shortcuts.util;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.LauncherApplication;
import com.garrobex.shortcuts.receiver.FlashlightStateChangeReceiver;
import com.garrobex.shortcuts.target.FlashlightTarget;

/**
 * Tracks the torch state of the camera flash.
 */
public class FlashlightController {
    private TorchListener torchCallback;
    /**
     * Found on the first torch callback and cached; while it stays null, the search runs again on
     * each callback.
     */
    String flashCameraId = null;

    private static final String LOG_TAG = FlashlightTarget.class.getSimpleName();
    private static FlashlightController instance;
    /**
     * Updated from the torch callback for any camera, not only the flash camera.
     */
    boolean torchOn = false;

    private FlashlightController() {

    }

    public static FlashlightController getInstance() {
        if (instance == null)
            instance = new FlashlightController();

        return instance;
    }

    public void register() {
        // Checking the field first keeps repeated calls from registering twice; below API 23
        // nothing is registered and torchOn stays false.
        if (torchCallback == null && LauncherUtils.atLeastApi23) {
            torchCallback = new TorchListener();
            CameraManager cameraManager = (CameraManager) LauncherApplication.getAppContext()
                    .getSystemService(Context.CAMERA_SERVICE);
            // A null handler delivers the callbacks on the calling thread's looper.
            cameraManager.registerTorchCallback(torchCallback, null);
        }
    }

    public void unregister() {
        if (torchCallback != null && LauncherUtils.atLeastApi23) {
            CameraManager cameraManager = (CameraManager) LauncherApplication.getAppContext()
                    .getSystemService(Context.CAMERA_SERVICE);
            cameraManager.unregisterTorchCallback(torchCallback);
            torchCallback = null;
        }
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    private class TorchListener extends CameraManager.TorchCallback {

        /**
         * Returns the first camera ID reporting an available flash and a back-facing lens. Any
         * exception is logged and gives null.
         */
        private String findFlashCameraId(CameraManager cameraManager) {
            String result = null;
            try {
                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics cameraCharacteristics
                            = cameraManager.getCameraCharacteristics(id);
                    Boolean available = cameraCharacteristics.get(
                            CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer lens = cameraCharacteristics.get(
                            CameraCharacteristics.LENS_FACING);

                    if (available != null && available
                            && lens != null && lens == CameraCharacteristics.LENS_FACING_BACK) {
                        result = id;
                        break;
                    }
                }
            } catch (Exception ex) {
                Log.w(LOG_TAG, "Unable to get camera id: " + ex);
            }

            return result;
        }

        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            Context context = LauncherApplication.getAppContext();
            FlashlightController.this.torchOn = enabled;

            if (flashCameraId == null) {
                CameraManager cameraManager = (CameraManager) context.getSystemService(
                        Context.CAMERA_SERVICE);
                flashCameraId = findFlashCameraId(cameraManager);
            }

            // If no flash camera was found, flashCameraId is null, the comparison fails and no
            // change is reported.
            if (cameraId.equals(flashCameraId)) {
                FlashlightStateChangeReceiver.notifyStateChanged(LauncherApplication.getAppContext(), enabled);
            }
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            Context context = LauncherApplication.getInstance().getCurrentActivity();
            if (cameraId.equals(flashCameraId)) {
                FlashlightStateChangeReceiver.notifyStateChanged(LauncherApplication.getAppContext(), false);
                // The toast appears only if the torch was on and an activity is current; torchOn
                // is reset afterwards in either case.
                if (context != null && torchOn) {
                    Toast.makeText(context, context.getString(R.string.flashlight_unavailable),
                            Toast.LENGTH_SHORT).show();
                }
                torchOn = false;
            }
        }
    }
}
