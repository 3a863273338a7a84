/*
 * Dialog drawn as a system alert window that counts down seven seconds in one-second ticks through
 * ScreenOffCountdownTimer. The keep-screen-on button cancels the timer and dismisses the dialog.
 */
package com.teltario.linkrim;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class ScreenOffCountdown extends AlertDialog implements View.OnClickListener {

    Context mContext;
    private CountDownTimer countDownTimer;

    public ScreenOffCountdown(Context context) {
        super(context, THEME_DEVICE_DEFAULT_LIGHT);
        mContext = context;
    }

    /**
     * Cancel countDownTimer and close this dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.keep_screen_on:
                 // countDownTimer is set in onCreate(), the same place this listener is attached,
                 // so it is never null here.
                 countDownTimer.cancel();
                 dismiss();
                 break;
            default:
                 break;
        }
    }

    /**
     * Show countdown dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A system-alert window type lets the dialog show without an activity; it needs the
        // overlay permission.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        setContentView(R.layout.screen_off_countdown);
        Button keepScreenOn = (Button)findViewById(R.id.keep_screen_on);
        keepScreenOn.setOnClickListener(this);
        TextView countdownText = (TextView)findViewById(R.id.countdown_text);
        // The 7 in the text matches the 7000 ms passed to the timer, so both must change together.
        countdownText.setText(mContext.getString(R.string.screen_off_countdown_text, 7));
        countDownTimer = new ScreenOffCountdownTimer(this, 7000L, 1000L, countdownText).start();
    }
}
