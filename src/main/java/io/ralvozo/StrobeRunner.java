/*
 * Blinks the camera torch according to a timing pattern on whichever thread runs it, with one
 * instance shared through getInstance. The caller sets pattern beforehand. doRun then opens the
 * camera, starts a preview on a throwaway texture, asks the main thread to trigger autofocus after
 * 300 ms, waits a second, and switches the torch on and off for each pair of pattern entries. The
 * volatile flags are shared between threads: requestStop ends the loop after its current step,
 * isRunning makes a second call return while one is active, and errorMessage reports a flash
 * failure. The camera is released and the flags reset when the loop ends.
 */
package io.ralvozo;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class StrobeRunner implements Runnable {
    /**
     * Created by getInstance on its first call and then returned to every caller.
     */
    private static StrobeRunner instance = null;
    Camera camera;
    Camera.Parameters params;
    private boolean isFlashOn;
    private boolean hasFlash;
    /**
     * Timings in milliseconds, read from index 1 on: odd indexes are torch-on durations and the
     * entry after each is the off duration, while index 0 is never read. It must be set, with at
     * least two entries, before doRun.
     */
    long[] pattern;

    public volatile boolean requestStop = false;
    public volatile boolean isRunning = false;
    /**
     * delay and delayoff are overwritten each step with the current pattern pair, so their initial
     * values only matter before the first run.
     */
    public volatile int delay = 50;
    public volatile int loops = 10;
    public volatile int delayoff = 50;
    public volatile String errorMessage = "";

    protected StrobeRunner() {
        // Exists only to defeat instantiation.
    }

    public static StrobeRunner getInstance() {
        if(instance == null) {
            instance = new StrobeRunner();
        }
        return instance;
    }

    @Override
    public void run() {
        doRun();
    }

    public void doRun() {
        // The pattern has to be a long array, even if it's only 2 long (off then on)
        // the odd numbers (1,3,5) are the on duration, with
        // even numbers (2, 4, 6) are the off duration

        if (!isRunning) {
            // Clearing requestStop before starting means a stop requested while no run was active
            // does not cut the new run short.
            requestStop = false;
            isRunning = true;
            getCamera();
            if (camera == null) {
                isRunning = false;
                return;
            }
            // Two separate parameter sets are fetched so that each step only has to apply one or
            // the other; the strings match the torch and off flash modes.
            Camera.Parameters pon = camera.getParameters();
            Camera.Parameters poff = camera.getParameters();
            pon.setFlashMode("torch");
            poff.setFlashMode("off");

            // a dummy preview texture is needed to start the preview
            SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
            try {
                camera.setPreviewTexture(mPreviewTexture);
            } catch (IOException ex) {
                // Ignore
            }
            camera.startPreview();

            // Read here on this thread, so the main-thread timer below only has to check the list.
            List<String> focusModes = pon.getSupportedFocusModes();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new CountDownTimer(300, 100) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                                camera.autoFocus(new Camera.AutoFocusCallback() {

                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                }
                            });
                        }
                    }.start();
                }
            });

            try {
                // Gives the 300 ms timer on the main looper time to fire and request autofocus
                // before the torch starts switching.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            int count = 1;
            while (!requestStop) {
                // Example: pattern {0, 100, 50, 200} gives 100 ms on and 50 ms off at count 1. At
                // count 3 it gives 200 ms on, and with no entry after it the off time is 0. Count
                // then becomes 5, past the last index 3, and the loop stops.
                delay = (int) pattern[count];
                if (pattern.length > (count + 1)) {
                    delayoff = (int) pattern[count + 1];
                } else {
                    delayoff = 0;       // minimum just to switch off the flash
                }

                try {
                    camera.setParameters(pon);
                    Thread.sleep(delay);
                    camera.setParameters(poff);
                    Thread.sleep(delayoff);
                } catch (InterruptedException ex) {
                    // continue with the next step of the pattern
                } catch (RuntimeException exr) {
                    // A failing setParameters ends the loop and leaves a message for callers to
                    // show; an interrupt during either sleep only skips the rest of that step.
                    requestStop = true;
                    errorMessage = "Error setting camera flash status. Your device may be unsupported.";
                }

                count+=2;
                if (count > pattern.length -1) {
                    requestStop = true;
                }
            }

            // release the camera
            camera.release();
            // Clearing the field lets getCamera open the camera again on the next run, since it
            // only opens one when camera is null.
            camera = null;
            isRunning = false;
            requestStop = false;
        }
    }

    // Get the camera
    private void getCamera() {
        // If opening fails, camera stays null and the run ends without blinking.
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                // camera unavailable; camera stays null
            }
        }
    }

    // Turn ON the Flash
    private void turnOnFlash() {
        // Keeps isFlashOn in step with the torch and does nothing when the torch is already in the
        // requested state; getCamera must have set camera and params first.
        if (!isFlashOn) {
            if (camera == null || params == null) {
                return;
            }

            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
            isFlashOn = true;
        }
    }

    // Turn OFF Flash
    private void turnOffFlash() {
        // Stops the preview as well as switching the flash off, undoing the startPreview in
        // turnOnFlash.
        if (isFlashOn) {
            if (camera == null || params == null) {
                return;
            }

            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
            isFlashOn = false;
        }
    }
}
