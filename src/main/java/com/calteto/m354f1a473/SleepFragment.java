/*
 * Lets the user pick hours and minutes for a sleep timer and hands the total to ConfigSingleton,
 * which owns the real timer. A local CountDownTimer only shows the remaining time on screen. One
 * button toggles between Start and Stop, with hidePickers and showPickers swapping the pickers for
 * the countdown text. When the view is recreated while ConfigSingleton still holds a timer, the
 * display picks up again from getCountDownRemains.
 */
package com.calteto.m354f1a473;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment{
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    View rootView;
    Button timerBtn;
    /**
     * Display-only countdown; set to null when it finishes.
     */
    CountDownTimer countDownTimer;
    ConfigSingleton config;

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);
        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);
        // Ranges 0 to 23 and 0 to 59 with no wrapping, so the longest timer is 23 h 59 min.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();
        if(config.getCountDownTimer() !=null){
            hidePickers();
            startTimer(config.getCountDownRemains());
        }
        else{
            showPickers();
        }
        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The button label is the only record of the state: "Stop" means a countdown is
                // running.
                if(timerBtn.getText().toString().equals("Stop")){
                    //Stop Countdown
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                }
                else{
                    hidePickers();
                    showMsg();
                    // Example: 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms. With 0 h 0
                    // min it is 0 ms, and the display timer calls onFinish at once, bringing the
                    // pickers back.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue())+TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue())+TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });
        return rootView;
    }
    private void startTimer(long timeMilli){
        countDownTimer = new CountDownTimer(timeMilli, 1000) {
            @Override public void onTick(long l) {
                // Each field is the remainder after the larger unit. For l = 3,725,000 this is 1
                // h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so it shows "01:02:05".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(l),
                    TimeUnit.MILLISECONDS.toMinutes(l) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(l)),
                    TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l))
                    );
                sleepTimer.setText(hms);
            }

            @Override public void onFinish() {
                // Clearing the reference lets onDestroyView skip cancelling a timer that has
                // already finished.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers(){
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers(){
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The display countdown goes with its views; reopening the screen starts a new one.
     */
    @Override
    public void onDestroyView() {
        if(countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    public void showMsg() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getContext());
        dlgAlert.setTitle("Sleep Timer Set");
        dlgAlert.setMessage("Your sleep timer has been set.");
        // The OK button has no action of its own; tapping it just closes the dialog.
        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //dismiss the dialog
            }
        });
        dlgAlert.create().show();
    }
}
