/*
 * Lets a player set a pay password after confirming a code sent by SMS to the phone number passed
 * in the fragment arguments. Button clicks on the UI thread check the input, then post network
 * calls as Runnables to a private HandlerThread. Those calls report back by sending Messages to
 * ResponseHandler, which then shows a dialog or navigates back to the security page. A Timer ticks
 * CountdownHandler once a second to hold off further SMS requests until the countdown ends.
 * onCreateView must run before any click, since it creates the worker thread and handlers, and
 * onDestroy tears them down.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galnelia.api.GameApi;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPasswordFragment extends Fragment {
    private MainActivity activity;
    private EditText passwordEdit;
    private EditText verificationCodeEdit;
    private Button getSmsButton;

    private String phoneNumber;
    private String playerId;

    /**
     * Kept in fields so onDestroy can remove them from the worker queue if they are still pending.
     */
    private Runnable smsRunnable;
    private Runnable submitRunnable;
    /**
     * A single background Looper thread, so queued requests run one at a time in the order they
     * were posted.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    private ResponseHandler responseHandler;

    private Timer countdownTimer;    // ticks the sms button countdown
    private boolean smsReady = true;    // whether a new sms may be requested
    private byte countdownSeconds = 60; // seconds left in the countdown

    /**
     * Static, with an explicit fragment reference that onDestroy clears. A reply that arrives
     * after that is ignored by the null check below and never touches a destroyed fragment.
     */
    private static class ResponseHandler extends Handler {
        private PayPasswordFragment fragment;

        private ResponseHandler(PayPasswordFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment != null) {
                final String submitSuccessMessage = "";

                // what 0 shows the String carried in obj; what 1 shows a dialog and then replaces
                // this page with the security page.
                switch (msg.what) {
                    case 0:
                        CommonUtils.showDialog(fragment.activity, (String) msg.obj);
                        break;
                    case 1:
                        CommonUtils.showDialog(fragment.activity, submitSuccessMessage);
                        fragment.openSecurityFragment();
                        break;
                }
            }
        }
    }

    /**
     * Built inside requestSms, which runs on the UI thread from a click, so the no-argument
     * Handler constructor binds it to that thread's Looper. Ticks from the timer's background
     * thread therefore update the button on the UI thread.
     */
    private static class CountdownHandler extends Handler {
        private PayPasswordFragment fragment;

        private CountdownHandler(PayPasswordFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // The first tick comes with no delay, so the button shows 59 at once. One tick per
            // second then reaches 0 on the 60th tick, about 59 seconds after the click.
            fragment.countdownSeconds --;

            // At zero it allows requests again, stops the timer and resets the value to 60, so the
            // next requestSms starts a full countdown.
            if (fragment.countdownSeconds == 0) {
                fragment.smsReady = true;
                fragment.getSmsButton.setText("");
                fragment.countdownTimer.cancel();
                fragment.countdownSeconds = 60;
            } else {
                String text = "" + fragment.countdownSeconds + "";
                fragment.getSmsButton.setText(text);
            }
        }
    }

    /**
     *  get verification SMS
     **/
    private void requestSms() {
        final String noPhoneMessage = "";

        // Checks network, then phone number, then smsReady. A tap while smsReady is false matches
        // no branch and does nothing, so repeated taps during a countdown send no extra SMS.
        if (!GameApi.isNetworkConnected(getActivity())) {
            CommonUtils.showDialog(activity, "");
        } else if (CommonUtils.isBlank(phoneNumber)) {
            CommonUtils.showDialog(activity, noPhoneMessage);
        } else if (smsReady) {
            // Cleared before the timer starts, so the guard holds from this tap until
            // CountdownHandler reaches zero.
            smsReady = false;

            final CountdownHandler countdownHandler = new CountdownHandler(this);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    countdownHandler.sendEmptyMessage(0);
                }
            };

            // A daemon timer never keeps the process alive; it runs with a 0 ms first delay and a
            // 1000 ms period.
            countdownTimer = new Timer(true);
            countdownTimer.schedule(timerTask, 0L, 1000L);

            smsRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the worker thread. A null response gives an empty text;
                        // otherwise the reply's Message field is shown. A JSONException is only
                        // logged, and then no message is sent.
                        String response = GameApi.createPhoneCaptcha(phoneNumber);
                        String responseMessage = response == null ? "" : new JSONObject(response)
                                .getString("Message");
                        Message message = new Message();
                        // what 0 selects the dialog branch of ResponseHandler.
                        message.what = 0;
                        message.obj = responseMessage;
                        responseHandler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // Posting to the worker keeps the network call off the UI thread.
            workerHandler.post(smsRunnable);
        }
    }

    /**
     *  submit password
     **/
    private void submitPassword() {
        final String password = passwordEdit.getText().toString();
        // The password is used as typed, while the code is trimmed of surrounding whitespace.
        final String verificationCode = verificationCodeEdit.getText().toString().trim();
        final String connectionErrorMessage = "";
        final String passwordBlankMessage = "";
        final String verificationCodeBlankMessage = "";

        // Only the first failing check, in this order, is reported to the user.
        if (!GameApi.isNetworkConnected(getActivity())) {
            CommonUtils.showDialog(activity, connectionErrorMessage);
        } else if (CommonUtils.isBlank(password)) {
            CommonUtils.showDialog(activity, passwordBlankMessage);
        } else if (CommonUtils.isBlank(verificationCode)) {
            CommonUtils.showDialog(activity, verificationCodeBlankMessage);
        } else {
            submitRunnable = new Runnable() {
                @Override
                public void run() {
                    String response = GameApi.changePlayerPayPassword(playerId, password,
                            verificationCode);

                    System.out.println("" + response);

                    // parseResponse builds the Message. The 1 passed here matches the
                    // ResponseHandler branch that returns to the security page.
                    responseHandler.sendMessage(GameApi.parseResponse(response, 1));
                }
            };
            workerHandler.post(submitRunnable);
        }
    }

    /**
     *  return to the security page
     **/
    public void openSecurityFragment() {
        // Sends playerId back under the same key this fragment reads it from. Called by the back
        // button and by the what 1 branch of ResponseHandler.
        NavigationManager navigationManager = NavigationManager.getInstance();
        MineSecurityFragment mineSecurityFragment = new MineSecurityFragment();
        Bundle bundle = new Bundle();
        bundle.putString("MineSecurityFragmentPlayerId", playerId);
        mineSecurityFragment.setArguments(bundle);
        navigationManager.replaceFragment(getActivity(), mineSecurityFragment);
        navigationManager.setPageTitle(getActivity(), "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pay_password, container, false);
        // The cast requires MainActivity as host. Its shared backFragmentButton is rebound here so
        // back leads to the security page.
        activity = (MainActivity) getActivity();

        // back button
        activity.backFragmentButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                openSecurityFragment();
            }
        });

        passwordEdit = (EditText) v.findViewById(R.id.pay_password_password_edit);
        verificationCodeEdit = (EditText) v.findViewById(R.id.pay_password_verification_code);
        getSmsButton = (Button) v.findViewById(R.id.pay_password_get_sms);

        // get sms click
        getSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestSms();
            }
        });

        // submit click
        Button submitButton = (Button) v.findViewById(R.id.pay_password_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword();
            }
        });

        // Both values come from arguments the caller must supply, each under its own key.
        playerId = getArguments().getString("MineSecurityFragmentPlayerId");
        phoneNumber = getArguments().getString("PayPasswordFragmentPhoneNumberKey");

        // request thread
        workerThread = new HandlerThread("");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        responseHandler = new ResponseHandler(this);

        return v;
    }

    @Override
    public void onDestroy() {
        // removeCallbacks drops only runnables still waiting in the queue. One already running
        // finishes, and its reply is ignored once fragment is cleared below.
        workerHandler.removeCallbacks(smsRunnable);
        workerHandler.removeCallbacks(submitRunnable);

        smsRunnable = null;
        submitRunnable = null;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // quit stops the Looper without running the messages left in its queue, so the thread can
        // end.
        workerThread.quit();
        responseHandler.fragment = null;
        super.onDestroy();
    }
}
