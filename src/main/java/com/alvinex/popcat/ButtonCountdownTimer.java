/*
 * Shows a live countdown on a button, relabeling it each tick with the stored text and the
 * remaining seconds, then calls the starter's helper to finish when time runs out.
 */
package com.alvinex.popcat;

import android.os.CountDownTimer;
import android.widget.Button;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class ButtonCountdownTimer extends CountDownTimer {
    final CountdownButtonStarter starter;
    final Button button;
    final CharSequence text;

    ButtonCountdownTimer(CountdownButtonStarter starter, long millisInFuture,
    long countDownInterval, Button button, CharSequence text) {
        super(millisInFuture, countDownInterval);
        this.starter = starter;
        this.button = button;
        this.text = text;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Seconds are truncated and then incremented, so 2500 ms left shows 3 and 400 ms shows 1,
        // never 0.
        button.setText(String.format(Locale.getDefault(),
                CountdownButtonHelper.lookupString(1677),
                text, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
    }

    @Override
    public void onFinish() {
        starter.helper.finish();
    }
}
