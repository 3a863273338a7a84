/*
 * Countdown that shows the seconds left in a label. When it runs out, it broadcasts the screen-off
 * action and dismisses the countdown.
 */
package com.teltario.linkrim;

import android.content.Intent;
import android.os.CountDownTimer;
import android.widget.TextView;

class ScreenOffCountdownTimer extends CountDownTimer {
    final ScreenOffCountdown countdown;
    final TextView label;

    ScreenOffCountdownTimer(ScreenOffCountdown countdown, long millisInFuture, long countDownInterval, TextView label) {
        super(millisInFuture, countDownInterval);
        this.countdown = countdown;
        this.label = label;
    }

    @Override
    public void onFinish() {
        countdown.mContext.sendBroadcast(new Intent("com.teltario.linkrim.action.TURN_OFF_SCREEN"));
        countdown.dismiss();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 4999 ms left shows as 4 seconds.
        label.setText(countdown.mContext.getString(R.string.screen_off_countdown_text, millisUntilFinished/1000));
    }
}
