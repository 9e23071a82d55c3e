/*
 * Check-in and check-out screen for a card holder. onCreate needs a cardId in the "user_details"
 * preferences; without one, a dialog sends the user back to MainActivity. With a card, it requests
 * permissions, creates the folders, starts the inactivity countdown, builds the photo name with a
 * {DIRECTION} placeholder, and waits for the TextureView surface to open camera 1. userIn and
 * userOut take a photo or create an empty file, wait for it, replace the placeholder with IN or
 * OUT so the uploader will pick the file up, play a sound and log out. onResume starts a
 * background thread whose handler is passed to each camera; onPause closes the cameras, stops that
 * thread and cancels the timer.
 */
package ru.galteno.w2w.m_userinout;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;

import ru.galteno.w2w.MainActivity;
import ru.galteno.w2w.R;
import ru.galteno.w2w.SettingsDirectories;
import ru.galteno.w2w.components.ATextToSpeech;
import ru.galteno.w2w.components.AlertCommand;
import ru.galteno.w2w.components.CameraService;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.ErrorController;

public class UserinoutActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {
    /**
     * Indexes into myCameras, which match the numeric camera ids parsed in
     * onSurfaceTextureAvailable.
     */
    private final int CAMERA_BACK = 0;
    private final int CAMERA_FRONT = 1;
    private File errorFile;
    /**
     * Defaults to false, so on the no-card path onPause skips all camera cleanup.
     */
    boolean cameraPermissionGranted;
    private Button userInButton;
    private Button userOutButton;

    /**
     * Built once per onCreate and shared by every CameraService, createEmptyFile and renameFile,
     * so capture, waiting and renaming all target the same file.
     */
    private String fileName;
    /**
     * Stays null until the surface becomes available; makePhotoOrCreateEmptyFile and onPause both
     * check for that.
     */
    CameraService[] myCameras = null;
    private CameraManager mCameraManager = null;
    private HandlerThread mBackgroundThread;
    private TextureView mTextureView = null;
    private ImageView mUserinoutPhoto = null;
    private SharedPreferences prf;

    /**
     * mTimer and mTimerTask are created only on the card path; onPause checks mTimerTask for null.
     */
    Timer mTimer;
    MTimerTaskUserClick mTimerTask;

    /**
     * Dims a pressed button from full opacity to 80% as feedback.
     */
    private AlphaAnimation buttonAnimation = new AlphaAnimation(1F, 0.8F);

    /**
     * The same folder that TimerTaskSendPics lists for uploads.
     */
    private String modulePath = SettingsDirectories.appPath + "/UserInOut";

    /**
     * Set in onResume and cleared in onPause, so it holds whatever handler exists when the surface
     * appears.
     */
    private Handler mBackgroundHandler= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinout_activity);
        // requireNonNull throws if the theme provides no support action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        mTextureView = findViewById(R.id.userinoutTextureView);
        prf = getSharedPreferences("user_details", MODE_PRIVATE);


        if (prf.getString("cardId", null) == null) {
            // This runs from the dialog and returns to the main screen in screen-saver mode,
            // ending this activity.
            AlertCommand alertCommand = () -> {
                Intent i = new Intent(UserinoutActivity.this, MainActivity.class);
                i.putExtra("screenSaver_switch_on", true);
                startActivity(i);
                finish();
            };

            DialogMessages.alertDialogMessageWithPauseUntilPushOk(
                    UserinoutActivity.this, "\u041a\u0430\u0440\u0442\u0430 \u043d\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0430", "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435",
                    alertCommand);
        } else {

            userInButton = findViewById(R.id.button3);
            userOutButton = findViewById(R.id.button4);
            // Starts true, and checkCameraPermission() clears it when either permission is
            // missing, until the user grants both. onPause then skips camera cleanup.
            cameraPermissionGranted = true;//check camera availability
            checkCameraPermission();
            // The folders are made before createErrorFile, because errors.txt lives inside the
            // module folder.
            mkDirUserInOut();
            createTimer();
            // This needs the cardId checked above, and it must run before the surface listener is
            // set, because onSurfaceTextureAvailable passes fileName to each camera.
            createFileName();
            createErrorFile();
            mTextureView.setSurfaceTextureListener(this);
            setDateTextView();
            setImageInvisbile();
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Camera ids are parsed and used as array indexes, which assumes numeric ids 0 to n-1;
            // ids 0 and 1 always fit, also on a device with one camera. A non-numeric id throws
            // NumberFormatException.
            myCameras = new CameraService[Math.max(2, mCameraManager.getCameraIdList().length)];
            for (String cameraID : mCameraManager.getCameraIdList()) {
                int id = Integer.parseInt(cameraID);
                // Every camera gets the same folder, file name and 480 by 640 size, and the
                // background handler that exists at this moment.
                myCameras[id] = new CameraService(
                        mCameraManager, cameraID, UserinoutActivity.this, mBackgroundHandler, mTextureView, 480, 640, modulePath, fileName);
            }
        } catch (CameraAccessException e) {
            Log.e("AsyncHttpClient", e.getMessage());
            e.printStackTrace();
            // On an access error no camera is opened, so the buttons will create an empty file
            // instead of a photo.
            return;
        }

        // Only camera 1 is opened for the preview. Either camera may be missing.
        if (myCameras[CAMERA_BACK] != null && myCameras[CAMERA_BACK].isOpen()) {
            myCameras[CAMERA_BACK].closeCamera();
        }

        if (myCameras[CAMERA_FRONT] != null) {
            // Below API 23 nothing opens camera 1, so makePhotoOrCreateEmptyFile falls back to an
            // empty file.
            if (!myCameras[CAMERA_FRONT].isOpen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                myCameras[CAMERA_FRONT].openCamera();
            }

        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    private void createFileName() {
        // The name becomes <yyyyMMdd_HHmmss>_<ANDROID_ID>_<cardId>_{DIRECTION}.jpg. The
        // placeholder keeps the uploader off the file until renameFile replaces it.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        fileName = timeStamp + "_" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + "_" + prf.getString("cardId", null) + "_{DIRECTION}.jpg";
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Cameras are released only when permissions were granted, in onCreate or on request. The
        // background thread onResume started is always stopped.
        if (cameraPermissionGranted) {
            if (myCameras != null) {
                if (myCameras[CAMERA_FRONT] != null && myCameras[CAMERA_FRONT].isOpen()) {
                    myCameras[CAMERA_FRONT].closeCamera();
                }

                if (myCameras[CAMERA_BACK] != null && myCameras[CAMERA_BACK].isOpen()) {
                    myCameras[CAMERA_BACK].closeCamera();
                }
            } else {
                // This branch runs when permissions were granted but no cameras were created; it
                // swaps the preview for the still image view.
                mTextureView.setVisibility(View.GONE);
                mUserinoutPhoto.setVisibility(View.VISIBLE);
            }
        }
        // This assumes onResume already started the thread. quitSafely plus join waits for
        // already-due work on it to finish.
        stopBackgroundThread();

        // the timer only exists when a card was found in onCreate
        if (mTimerTask != null) {
            // stop() shuts the countdown's scheduler, cancel() ends the Timer, and purge() drops
            // its cancelled tasks.
            mTimerTask.stop();
            mTimer.cancel();
            mTimer.purge();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread is started on each resume, paired with the one stopped in onPause.
        startBackgroundThread();
    }

    private void setImageInvisbile() {
        mUserinoutPhoto = findViewById(R.id.userinoutPhoto);
        mUserinoutPhoto.setVisibility(View.GONE);
    }

    private void setDateTextView() {
        // Keys follow Date.getDay() numbering, 1 for Monday through 6 for Saturday, and 7 stands
        // in for Sunday's 0.
        HashMap<Integer, String> weekdays = new HashMap<>();
        weekdays.put(1, "\u041f\u043e\u043d\u0435\u0434\u0435\u043b\u044c\u043d\u0438\u043a");
        weekdays.put(2, "\u0412\u0442\u043e\u0440\u043d\u0438\u043a");
        weekdays.put(3, "\u0421\u0440\u0435\u0434\u0430");
        weekdays.put(4, "\u0427\u0435\u0442\u0432\u0435\u0440\u0433");
        weekdays.put(5, "\u041f\u044f\u0442\u043d\u0438\u0446\u0430");
        weekdays.put(6, "\u0421\u0443\u0431\u0431\u043e\u0442\u0430");
        weekdays.put(7, "\u0412\u043e\u0441\u043a\u0440\u0435\u0441\u0435\u043d\u044c\u0435");
        TextView userinoutDate = findViewById(R.id.userinoutDate);
        String d = new SimpleDateFormat("dd/MM").format(new Date());
        // Date.getDay() returns 0 for Sunday
        int dayOfWeek = new Date().getDay();
        String dayweek = weekdays.get(dayOfWeek == 0 ? 7 : dayOfWeek);
        String dateTime = new SimpleDateFormat("HH:mm").format(new Date());
        // The text reads "<day name> dd/MM HH:mm". It is set once in onCreate and not refreshed.
        userinoutDate.setText(dayweek + " " + d + " " + dateTime);
    }

    /**
     * Check user's permission for camera use
     */
    private void checkCameraPermission() {
        // If either permission is missing, both are requested under request code 1, and the flag
        // stays false until onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionGranted = false;
            requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted now: the camera that opens once the surface appears is released on pause too.
        cameraPermissionGranted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void createTimer() {
        mTimerTask = new MTimerTaskUserClick(this, prf);
        // A daemon Timer does not keep the process alive. A delay of 0 runs the task's run() at
        // once on the Timer's thread.
        mTimer = new Timer(true);
        mTimer.schedule(mTimerTask, 0);
    }


    /**
     * Create directory for photo
     */
    private void mkDirUserInOut() {
        File mediaStorageDir = new File(modulePath);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
            }
        }
        // Uploaded photos are moved into this folder by TimerTaskSendPics.
        File mediaSendedStorageDir = new File(modulePath + "/sended");
        if (!mediaSendedStorageDir.exists()) {
            if (!mediaSendedStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
            }
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        // The handler posts work onto the new thread's looper.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored card, stops speech and the Timer, and relaunches MainActivity in a fresh
     * task. The countdown's scheduler is stopped in onPause as this activity leaves.
     */
    public void logout() {
        // очистка
        prf = getSharedPreferences("user_details", MODE_PRIVATE);
        SharedPreferences.Editor editor = prf.edit();
        editor.clear();
        editor.apply();
        ATextToSpeech.shutdownMTTS();
        mTimer.cancel();
        mTimer.purge();
        Intent intent = new Intent(UserinoutActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("screenSaver_switch_on", true);
        startActivity(intent);
    }

    public void userIn(View view) {
        view.startAnimation(buttonAnimation);
        // Disabling the button stops a second tap from starting another capture.
        view.setEnabled(false);
        makePhotoOrCreateEmptyFile("IN");
        // The capture request comes first, so renameFile can wait for the file it produces.
        renameFile("IN");
        playAudio("in");
        logout();
    }

    private void pause(int totalTime, int stepTime) {
        // Sleeps totalTime in steps of stepTime. pause(1000, 500) sleeps twice, about one second,
        // and blocks the calling thread.
        for (int i = 0; i < totalTime; i += stepTime) {
            try {
                Thread.sleep(stepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void renameFile(String direction) {
        File photoFile = new File(modulePath + "/" + fileName);
        int counter = 1;
        while (!photoFile.exists()) {
            if (counter < 10) {
                // Each pause sleeps about one second. counter rises from 1 to 10 over nine pauses,
                // so the wait lasts at most about 9 s, on the click handler's thread.
                pause(1000, 500);
                counter++;
            } else {
                break;
            }
        }
        System.out.println("RENAME");
        if (photoFile.exists()) {
            // For example, "..._{DIRECTION}.jpg" becomes "..._IN.jpg", which the uploader then
            // accepts. The rename result is ignored.
            File renamedFile = new File(modulePath + "/" + fileName.replace("{DIRECTION}", direction));
            photoFile.renameTo(renamedFile);
        } else {
            // The file keeps its placeholder name, so the uploader skips it.
            ErrorController.append(errorFile, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c \u0444\u0430\u0439\u043b " + fileName);
        }

    }

    private void makePhotoOrCreateEmptyFile(String direction) {
        // A photo is taken only when camera 1 exists and is open. Otherwise an empty file still
        // records the event and is found at once by renameFile.
        if (myCameras != null && myCameras[CAMERA_FRONT] != null && myCameras[CAMERA_FRONT].isOpen()) {
            myCameras[CAMERA_FRONT].makePhoto(direction);
        } else {
            createEmptyFile();
        }
    }

    private void createEmptyFile() {
        File photoFile = new File(modulePath + "/" + fileName);
        try {
            // createNewFile returns false when the file already exists. An IOException is only
            // printed, and renameFile then waits and logs the failure.
            photoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void userOut(View view) {
        view.startAnimation(buttonAnimation);
        view.setEnabled(false);
        makePhotoOrCreateEmptyFile("OUT");
        renameFile("OUT");
        drawFile();
        playAudio("out");
        logout();
    }

    private void playAudio(String direction) {
        MediaPlayer mp;
        // "in" plays welcome, "out" plays bye, and any other value plays unknown.
        if (direction.equals("in")) {
            mp = MediaPlayer.create(getApplicationContext(), R.raw.welcome);
        } else if (direction.equals("out")) {
            mp = MediaPlayer.create(getApplicationContext(), R.raw.bye);
        } else {
            mp = MediaPlayer.create(getApplicationContext(), R.raw.unknown);
        }
        // The player is released once its clip ends, because the activity keeps no reference to
        // it.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    private void drawFile() {

    }

    /**
     * Uses the same errors.txt path as TimerTaskSendPics, so both append to one file.
     */
    private void createErrorFile() {
        errorFile = new File(modulePath + "/errors.txt");
        if (!errorFile.exists()) {
            try {
                errorFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!errorFile.canWrite()) {
            errorFile.setWritable(true);
        }
    }
}
