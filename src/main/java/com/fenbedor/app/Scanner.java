package com.fenbedor.app;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

/**
 * Streams the back camera's preview frames (NV21, luma first) to native code. Runs on the UI
 * thread.
 */
public class Scanner implements Camera.PreviewCallback {

    private Camera camera = null;
    private SurfaceTexture previewTexture = null;
    private Camera.Size previewSize = null;
    public boolean isRunning = false;
    public boolean paused = false;

    private static Scanner instance;

    private Scanner() {
    }

    public static Scanner getInstance() {
        if (instance == null) {
            instance = new Scanner();
        }
        return instance;
    }

    public void start() {
        if (isRunning) {
            Log.d("SecureNet", "java startScanning already ...");
            return;
        }
        try {
            camera = Camera.open();
            // The size is fixed while the preview runs, so each frame need not ask the camera.
            previewSize = camera.getParameters().getPreviewSize();
            // The preview needs a target even though nothing is shown.
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
            camera.setPreviewCallback(this);
            camera.startPreview();
            isRunning = true;
        } catch (Exception e) {
            Log.d("SecureNet", "java startScanning failed: " + e);
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    public void stop() {
        if (!isRunning) {
            Log.d("SecureNet", "java stopScanning not running ...");
            return;
        }
        isRunning = false;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        previewTexture.release();
        previewTexture = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        MobileActivity.nativeSendImageData(previewSize.width, previewSize.height, data,
                isBlank(data, previewSize.width * previewSize.height));
    }

    /**
     * A frame is blank when every luma byte is the same, as from a covered lens or a camera that
     * is not ready.
     */
    private static boolean isBlank(byte[] data, int lumaLength) {
        for (int i = 1; i < lumaLength && i < data.length; i++) {
            if (data[i] != data[0]) {
                return false;
            }
        }
        return true;
    }
}
