/*
 * Wraps one camera2 device for preview on a TextureView and still JPEG shots written to one file.
 * The calls go in order: openCamera, then asynchronously onOpened, createCameraPreviewSession and
 * onConfigured, which starts the repeating preview; only after that does makePhoto take a shot.
 * Each shot passes through a single-image ImageReader, whose listener copies the JPEG bytes and
 * overwrites mPath/mFileName on the background handler. closeCamera releases session, device and
 * reader.
 */
package ru.galteno.w2w.components;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Одна камера (camera2): просмотр на TextureView и снимок JPEG в файл path/fileName.
 */
public class CameraService {
    private static final String TAG = "CameraService";

    private CameraManager mCameraManager;
    private String mCameraID;
    private Context mContext;
    /**
     * Camera state callbacks, the session callbacks, capture results and the image listener all
     * run on this handler's thread.
     */
    private Handler mBackgroundHandler;
    private TextureView mTextureView;
    /**
     * mWidth and mHeight size both the ImageReader and the preview buffer, so preview and photo
     * share one resolution.
     */
    private int mWidth;
    private int mHeight;
    private String mPath;
    private String mFileName;

    private CameraDevice mCameraDevice = null;
    private CameraCaptureSession mCaptureSession = null;
    private ImageReader mImageReader = null;

    public CameraService(CameraManager cameraManager, String cameraID, Context context, Handler backgroundHandler,
                         TextureView textureView, int width, int height, String path, String fileName) {
        mCameraManager = cameraManager;
        mCameraID = cameraID;
        mContext = context;
        mBackgroundHandler = backgroundHandler;
        mTextureView = textureView;
        mWidth = width;
        mHeight = height;
        mPath = path;
        mFileName = fileName;
    }

    /**
     * Turns true as soon as the device opens, which is before the capture session is configured.
     */
    public boolean isOpen() {
        return mCameraDevice != null;
    }

    public void openCamera() {
        try {
            // Without camera permission the open is skipped with no callback, so isOpen stays
            // false.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                mCameraManager.openCamera(mCameraID, mCameraCallback, mBackgroundHandler);
            }
        } catch (CameraAccessException e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Each part is closed and nulled only if present, so a repeated call or a call before opening
     * does nothing extra.
     */
    public void closeCamera() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Снимок в файл path/fileName. Файл пишется в фоновом потоке, когда кадр готов.
     */
    public void makePhoto(String direction) {
        // direction is only logged; every shot goes to the same file whatever its value.
        Log.d(TAG, "makePhoto " + direction);
        // Returns without a shot until onConfigured has stored the session, so a call right after
        // openCamera takes no photo.
        if (mCameraDevice == null || mCaptureSession == null) return;
        try {
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the reader surface is a target, so the still frame goes to the file listener
            // and not to the preview.
            captureBuilder.addTarget(mImageReader.getSurface());
            mCaptureSession.capture(captureBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private final CameraDevice.StateCallback mCameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            Log.i(TAG, "Open camera with id:" + mCameraDevice.getId());
            // The session is built as soon as the device opens; makePhoto depends on this chain
            // having finished.
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.i(TAG, "error! camera id:" + camera.getId() + " error:" + error);
            camera.close();
            mCameraDevice = null;
        }
    };

    private void createCameraPreviewSession() {
        // maxImages 1 holds one JPEG at a time; the listener closes each image right after copying
        // it, which frees the slot for the next shot.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, ImageFormat.JPEG, 1);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

        // Needs the TextureView to have its SurfaceTexture already, so openCamera must come after
        // the texture is available.
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        texture.setDefaultBufferSize(mWidth, mHeight);
        Surface surface = new Surface(texture);

        try {
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);

            // A capture can only target surfaces the session was created with, which is why the
            // reader surface is listed here next to the preview.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            mCaptureSession = session;
                            try {
                                mCaptureSession.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            image.close();
            try {
                // FileOutputStream without append replaces any earlier photo of the same name.
                FileOutputStream output = new FileOutputStream(new File(mPath, mFileName));
                output.write(bytes);
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
}
