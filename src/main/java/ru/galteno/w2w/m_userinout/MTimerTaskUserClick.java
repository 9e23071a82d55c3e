/*
 * Runs the inactivity countdown for the check-in screen once a Timer calls run(). run() starts a
 * one-thread scheduler whose task, 15 seconds later, clears the given preferences, shuts down
 * speech, stops the scheduler and relaunches MainActivity with the screen-saver extra. Meanwhile
 * showCounter and changeTextField post each other once a second on the main looper, lowering the
 * number in the timer text view until it reaches zero. The constructor needs an Activity context
 * and must run before run(), and stop() relies on run() having created the scheduler.
 */
package ru.galteno.w2w.m_userinout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.galteno.w2w.MainActivity;
import ru.galteno.w2w.R;
import ru.galteno.w2w.components.ATextToSpeech;

public class MTimerTaskUserClick extends TimerTask {
    private ScheduledExecutorService mScheduledExecutorService;
    private Context mContext;
    private TextView mTextViewTimerField;
    private SharedPreferences mPrf;
    private Handler mHandler;
    /**
     * Timeout in milliseconds: 15 * 1000 = 15000. It is used as the scheduler's first delay and
     * period, and 15000 / 1000 = 15 is the counter's starting text.
     */
    private long delay = 1000 * 15;
    /**
     * Set once the counter reaches zero; after that showCounter posts nothing more.
     */
    private boolean stop = false;

    /**
     * The context is cast to Activity to find textViewTimer, so a non-Activity context throws
     * ClassCastException.
     */
    MTimerTaskUserClick(Context context, SharedPreferences prf) {
        mContext = context;
        mPrf = prf;
        mTextViewTimerField = ((Activity) context).findViewById(R.id.textViewTimer);
        mTextViewTimerField.setText(Long.toString(delay/1000));
    }

    @Override
    public void run() {
        // The scheduler exists only after this line, so stop() and the timeout task must come
        // after run().
        mScheduledExecutorService = Executors.newScheduledThreadPool(1);
        startMainTimer();
        // run() is on the Timer's thread: the first tick goes to the UI thread like the others.
        showCounter(0);
    }

    private void startMainTimer() {
        Runnable mainTimerTask = new TimerTask() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = mPrf.edit();
                // clear() removes every entry in the preferences passed in, so the next screen
                // starts with no stored user.
                editor.clear();
                editor.apply();
                ATextToSpeech.shutdownMTTS();
                mHandler.removeMessages(0);
                stop();
                Intent intent = new Intent(mContext, MainActivity.class);
                // CLEAR_TASK only takes effect together with NEW_TASK; together they drop the
                // current task's activities, so this screen does not stay behind MainActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("screenSaver_switch_on", true);
                mContext.startActivity(intent);
            }
        };

        // The first run comes 15000 ms after this call. The task's own stop() shuts the scheduler,
        // and shutdown cancels pending periodic runs by default, so it fires once.
        mScheduledExecutorService.scheduleAtFixedRate(
                mainTimerTask, delay, delay, TimeUnit.MILLISECONDS
        );
    }

    private void changeTextField() {
        // The text view is the counter's only state: "15" is parsed and becomes 14, so the field
        // must always hold a plain integer.
        int fieldValue = Integer.parseInt(mTextViewTimerField.getText().toString()) - 1;
        mTextViewTimerField.setText(Integer.toString(fieldValue));
        if (fieldValue > 0) {
            showCounter(1000);
        } else {
            // This is reached after 15 one-second ticks, about when the timeout task fires.
            stop = true;
        }
    }

    private void showCounter(int millisecond) {
        // Ticks are posted to the main looper, so every text update runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        if (!stop) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeTextField();
                }
            }, millisecond);
        }
    }

    public void stop() {
        // shutdown() lets a task that is already running finish, but starts no new runs.
        mScheduledExecutorService.shutdown();
    }
}
