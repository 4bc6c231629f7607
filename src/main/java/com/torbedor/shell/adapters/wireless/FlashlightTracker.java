/*
 * Drives the camera flash in torch mode as an on/off toggle, reporting 0 (off), 1 (on) or 2
 * (switching) through a Notifier. switchWirelessState opens or releases the Camera and reports the
 * new state at once. It then reports 2 and posts a CheckStateRunnable on the main looper, which
 * clears inTransition and reports again once the camera's flash mode matches. While inTransition
 * is set, getState returns 2 without reading the camera. The camera field is the shared state:
 * startFlashlight opens it lazily, and stopFlashlight and onPause release and null it, after which
 * getRealState reads 0.
 */
package com.torbedor.shell.adapters.wireless;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.shell.ShellContext;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.util.Arrays;
import java.util.List;

class FlashlightTracker extends WirelessTrackerBase {
    private static Logger logger = Loggers.getLogger(FlashlightTracker.class);

    /**
     * Milliseconds between starting a switch and the single state check made by
     * CheckStateRunnable.
     */
    private static final int DELAY = 400;

    /**
     * Held open only while the torch is on; null is read as off by getRealState and
     * stopFlashlight.
     */
    private Camera camera;

    /**
     * Set by switchWirelessState and cleared by CheckStateRunnable on the main thread; volatile so
     * that getState called on another thread sees the latest value.
     */
    private volatile boolean inTransition = false;
    private Handler handler;

    /**
     * Build.BOARD and Build.DEVICE values for which isSupported reports false, even when
     * permission and flash hardware are present.
     */
    public static final List<String> UNSUPPORTED_BOARDS = Arrays.asList("tuna", "atlas40", "herring");
    public static final List<String> UNSUPPORTED_DEVICES = Arrays.asList("endeavoru");

    public FlashlightTracker(Context context, Notifier notifier) {
        super(context, notifier);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean isSupported() {
        PackageManager packageManager = context.getPackageManager();
        boolean hasCameraPermission = packageManager.checkPermission(android.Manifest.permission.CAMERA, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean hasCameraFlashFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        boolean isSupportedBoard = !UNSUPPORTED_BOARDS.contains(Build.BOARD);
        boolean isSupportedHardware = !UNSUPPORTED_DEVICES.contains(Build.DEVICE);
        boolean isMotorola2x = "motorola".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
        boolean isTablet = ShellContext.getInstance().getScreenType() != ShellContext.SCREEN_TYPE_PHONE;
        // Every condition must hold: camera permission granted, flash feature present, board and
        // device not excluded, not a Motorola build below Honeycomb, and a phone screen type from
        // ShellContext.
        return hasCameraPermission &&
                hasCameraFlashFeature &&
                isSupportedBoard &&
                isSupportedHardware &&
                !isMotorola2x &&
                !isTablet;
    }

    /**
     * {@inheritDoc}
     * Returns promptly. The state is reported as 2 (turning) until a delayed check confirms the expected state.
     *
     * @param newState 0 to turn the flashlight off, 1 to turn it on
     * @return true if the state is supported and the switch was started
     */
    @Override
    public boolean switchWirelessState(int newState) {
        // Starting or stopping comes first, so its immediate 1 or 0 notification precedes the 2
        // below; any other value is rejected without touching the camera or inTransition.
        switch (newState) {
            case 1:
                startFlashlight();
                break;
            case 0:
                stopFlashlight();
                break;
            default:
                logger.w("wireless state=" + newState + " is not supported by flashlight");
                return false;
        }
        CheckStateRunnable runnable = new CheckStateRunnable(newState);
        // The flag is set before notifying 2, so a getState call prompted by that notification
        // also returns 2. The runnable checks only once after DELAY and clears the flag only on a
        // match; otherwise getState keeps returning 2. Example for newState 1: the notifier sees
        // 1, then 2, then 1 after 400 ms.
        inTransition = true;
        notifier.notifyChange(2);
        handler.postDelayed(runnable, DELAY);
        return true;
    }

    private void startFlashlight() {
        // Reuses a camera that is already open, so repeated on requests do not call Camera.open
        // again.
        if (camera == null) {
            camera = Camera.open();
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.startPreview();

        logger.i("MODE TORCH MODE TORCH MODE TORCH");
        notifier.notifyChange(1);
    }

    private void stopFlashlight() {
        // With no open camera the flash is already off, so it only reports 0 and skips the camera
        // calls.
        if (camera == null) {
            notifier.notifyChange(0);
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        camera.stopPreview();

        logger.i("MODE OFF MODE OFF MODE OFF");
        // Releasing and clearing the field makes getRealState report 0 and makes the next
        // startFlashlight open a fresh camera.
        camera.release();
        camera = null;

        notifier.notifyChange(0);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Pushes the current state after resume; this is 2 if a switch is still pending.
        int state = getState();
        notifier.notifyChange(state);
        logger.i("RESUME RESUME RESUME");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while paused, so after this getRealState reports 0 and the torch is
        // not turned back on by onResume.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        logger.i("PAUSE PAUSE PAUSE");
    }

    /**
     * Reads the flash mode from the open camera: torch gives 1, while off, any other mode or no
     * camera gives 0.
     */
    public int getRealState() {
        int result = 0;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            String flashMode = parameters.getFlashMode();
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                logger.i("MY CURRENT STATE IS TORCH");
                result = 1;
            } else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                logger.i("MY CURRENT STATE IS OFF");
            }
        }
        return result;
    }

    @Override
    public int getState() {
        return inTransition ? 2 : getRealState();
    }

    /**
     * Created once per switch; after DELAY it compares the real state with the requested one.
     */
    private class CheckStateRunnable implements Runnable {
        final int expectedResult;

        private CheckStateRunnable(int expectedState) {
            this.expectedResult = expectedState;
        }

        public void run() {

            int cur = getRealState();
            logger.i("we entered run, real state - " + cur + " and expected - " + expectedResult);
            if (cur == expectedResult) {
                logger.i("real state equals to expected");
                inTransition = false;
                notifier.notifyChange(expectedResult);
            }
        }
    }
}
