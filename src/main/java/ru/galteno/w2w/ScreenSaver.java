/*
 * Turns an activity's login layout into a clock. The constructor marks the activity's intent,
 * swaps the login layout for the screenSaver text view, and then starts a thread that once a
 * second posts an update of that view to the UI thread. The context must be an Activity, since
 * every step casts it. The thread stops when interrupted or once the activity is destroyed.
 */
package ru.galteno.w2w;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

public class ScreenSaver {
    private Context mContext;

    /**
     * The extra is written into the intent the activity holds, so later getIntent reads in that
     * same activity see the flag.
     */
    public ScreenSaver(Context context) {
        mContext = context;
        ((Activity) context).getIntent().putExtra("screenSaver_was_switched_on", true);
        makeBackground();
        createThread();
    }

    private void createThread() {
        Runnable runnable = new CountDownRunner();
        Thread myThread = new Thread(runnable);
        myThread.start();
    }

    private void makeBackground() {
        ((Activity)mContext).findViewById(R.id.screenSaver).setVisibility(View.VISIBLE);
        ((Activity)mContext).findViewById(R.id.loginConstraintLayout).setVisibility(View.GONE);
    }

    private class CountDownRunner implements Runnable {
        @Override
        public void run() {
            // Ticks once per second until interrupted or until the activity is destroyed, so the
            // thread does not hold it. The catch restores the interrupt flag so the loop condition
            // ends the thread.
            while (!Thread.currentThread().isInterrupted() && !((Activity) mContext).isDestroyed()) {
                try {
                    createTimer();
                    Thread.sleep(1000); // Pause of 1 Second
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    private void createTimer() {

        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView txtCurrentTime = (TextView) ((Activity)mContext).findViewById(R.id.screenSaver);
                    Date dt = new Date();
                    int hours = dt.getHours();
                    int minutes = dt.getMinutes();
                    int seconds = dt.getSeconds();
                    // Each part below 10 gets a leading zero, so at 9:05:30 the text is 09, 05 and
                    // 30 on three lines.
                    String curTime = (hours < 10 ? "0"+hours : hours).toString() + "\n" + (minutes < 10 ? "0" + minutes : minutes).toString() + "\n" + (seconds < 10 ? "0" + seconds : seconds).toString();
                    txtCurrentTime.setText(curTime);

                } catch (Exception e) {}
            }
        });
    }
}
