package com.bradanex.vvroom;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;

/**
 * A screen built in three steps: onCreate calls setContentView(), then initView(), then
 * initListener().
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        initView();
        initListener();
    }

    protected abstract void setContentView();

    protected abstract void initView();

    protected abstract void initListener();

    /**
     * Turns the screen on and lifts the keyguard, so the screen shows even on a locked device.
     */
    protected void wakeUpAndUnlock() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
            keyguardLock.disableKeyguard();
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP lights the screen when the lock is taken; it is let go at once.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "vvroom:bright");
            wakeLock.acquire();
            wakeLock.release();
        }
    }
}
