package net.taldatec.wet.easyapartment.util;

import android.os.Handler;

/**
 * 一秒内再按一次返回键退出
 */
public class Exit {
    private boolean isExit = false;
    private Handler handler = new Handler();
    private Runnable task = new Runnable() {
        @Override
        public void run() {
            isExit = false;
        }
    };

    public boolean isExit() {
        return isExit;
    }

    /**
     * Each press restarts the one-second window by cancelling the pending reset before posting a
     * new one.
     */
    public void doExitInOneSecond() {
        isExit = true;
        handler.removeCallbacks(task);
        handler.postDelayed(task, 1000);
    }
}
