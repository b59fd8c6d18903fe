/*
 * Runs a repeating callback on a background java.util.Timer thread: startTimer wraps the current
 * OnScheduleListener in a TimerTask fired after delayTime and then every intervalTime
 * milliseconds, and exit cancels both.
 */
package melo.com.androidsocket.utils;

import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatTimer {

    private Timer timer;

    private TimerTask task;

    private OnScheduleListener mListener;

    public HeartbeatTimer() {
        timer = new Timer();
    }

    public void startTimer(long delayTime, long intervalTime) {
        task = new TimerTask() {
            public void run() {
                if (null != mListener) {
                    mListener.onSchedule();
                }
            }
        };
        timer.schedule(task, delayTime, intervalTime);
    }

    /**
     * The Timer is cancelled too, so startTimer on this instance afterwards throws
     * IllegalStateException.
     */
    public void exit() {
        if (task != null) {
            task.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    public void setOnScheduleListener(OnScheduleListener listener) {
        mListener = listener;
    }

    public interface OnScheduleListener {

        void onSchedule();
    }
}
