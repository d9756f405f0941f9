/*
 * Sets up or shows the bank account that withdrawals go to. If the bank type, name and account
 * arguments are all present they are shown read-only; otherwise edit fields and a submit button
 * appear. sendSms requests a phone captcha and starts a 60-step countdown. A Timer ticks once a
 * second into CountdownHandler, which updates the button text and re-enables sending at zero
 * through the shared smsReady and countdown fields. submit binds the bank details with the id card
 * number and captcha on a worker thread. WithdrawalWayResultHandler then shows the server's
 * message (what 0) or confirms and returns to the security page (what 1).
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelia.api.GameApi;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawalWayFragment extends Fragment {
    /**
     * False from a captcha request until the countdown reaches zero, so the button cannot send
     * again meanwhile.
     */
    private boolean smsReady = true;
    /**
     * Seconds left on the button; it counts 60 down to 0 and is reset to 60 at the end.
     */
    private byte countdown = 60;
    private Timer countdownTimer;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private MainActivity mainActivity;
    private String playerId;
    private String phoneNumber;
    private String idCardNo;
    private Runnable sendSmsTask;
    private Runnable submitTask;
    private EditText bankTypeInput;
    private EditText bankUsernameInput;
    private EditText bankAccountInput;
    private EditText smsInput;
    private Button smsButton;
    private WithdrawalWayResultHandler resultHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        View rootView = inflater.inflate(R.layout.fragment_withdrawal_way, container, false);
        mainActivity = (MainActivity) getActivity();
        mainActivity.backFragmentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openMineSecurity();
            }
        });
        String bankType = getArguments().getString("WithdrawalWayFragmentBankTypeKey");
        String bankName = getArguments().getString("WithdrawalWayFragmentBankNameKey");
        String bankAccount = getArguments().getString("WithdrawalWayFragmentBankAccountKey");
        // The player id uses the security page's key and is passed back under it when returning.
        playerId = getArguments().getString("MineSecurityFragmentPlayerId");
        // Phone and id card are not checked here; submit and sendSms reject blank values when they
        // run.
        phoneNumber = getArguments().getString("WithdrawalWayFragmentPhoneNumberKey");
        idCardNo = getArguments().getString("WithdrawalWayFragmentIdCardNoKey");
        LinearLayout showLayout = (LinearLayout) rootView.findViewById(R.id.withdrawal_way_show_layout);
        LinearLayout editLayout = (LinearLayout) rootView.findViewById(R.id.withdrawal_way_edit_layout);
        smsButton = (Button) rootView.findViewById(R.id.withdrawal_way_get_sms);
        smsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSms();
            }
        });
        bankTypeInput = (EditText) rootView.findViewById(R.id.withdrawal_way_bank_type_edit);
        bankUsernameInput = (EditText) rootView.findViewById(R.id.withdrawal_way_bank_username_edit);
        bankAccountInput = (EditText) rootView.findViewById(R.id.withdrawal_way_bank_account_edit);
        smsInput = (EditText) rootView.findViewById(R.id.withdrawal_way_sms);
        Button submitButton = (Button) rootView.findViewById(R.id.withdrawal_way_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // If any one of the three bank values is blank, the page switches to edit mode; only in
        // this branch is the submit button made visible.
        if (CommonUtils.isBlank(bankType) || CommonUtils.isBlank(bankName) || CommonUtils.isBlank(bankAccount)) {
            showLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            TextView tv = (TextView) rootView.findViewById(R.id.withdrawal_way_bank_type);
            tv.setText(bankType);
            tv = (TextView) rootView.findViewById(R.id.withdrawal_way_bank_username);
            tv.setText(bankName);
            tv = (TextView) rootView.findViewById(R.id.withdrawal_way_bank_account);
            tv.setText(bankAccount);
        }
        workerThread = new HandlerThread("WithdrawalWayFragmentHandlerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // Created on the main thread so results can update views and navigate.
        resultHandler = new WithdrawalWayResultHandler(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        workerHandler.removeCallbacks(sendSmsTask);
        workerHandler.removeCallbacks(submitTask);
        sendSmsTask = null;
        submitTask = null;
        workerThread.quit();
        // The timer exists only after the first captcha request, hence the null check before
        // cancelling it.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // Detaches the handler so a late worker result does nothing once the fragment is gone.
        resultHandler.fragment = null;
        super.onDestroy();
    }

    /**
     * Order of checks: network, phone, id card, then bank type, holder name, account and SMS code;
     * the first failure shows a dialog and stops.
     */
    private void submit() {
        if (GameApi.isNetworkConnected(getActivity())) {
            if (CommonUtils.isBlank(phoneNumber)) {
                CommonUtils.showDialog(mainActivity, "");
            } else {
                if (CommonUtils.isBlank(idCardNo)) {
                    CommonUtils.showDialog(mainActivity, "");
                    return;
                }
                final String bankType = bankTypeInput.getText().toString().trim();
                final String bankUsername = bankUsernameInput.getText().toString().trim();
                final String bankAccount = bankAccountInput.getText().toString().trim();
                final String smsCode = smsInput.getText().toString().trim();
                if (CommonUtils.isBlank(bankType)) {
                    CommonUtils.showDialog(mainActivity, "");
                } else if (CommonUtils.isBlank(bankUsername)) {
                    CommonUtils.showDialog(mainActivity, "");
                } else if (CommonUtils.isBlank(bankAccount)) {
                    CommonUtils.showDialog(mainActivity, "");
                } else if (CommonUtils.isBlank(smsCode)) {
                    CommonUtils.showDialog(mainActivity, "");
                } else {
                    submitTask = new Runnable() {
                        @Override
                        public void run() {
                            String response = GameApi.bindPlayerAccount(playerId, idCardNo, smsCode, bankType, bankUsername, bankAccount);
                            // Runs on the worker thread; the parsed reply is dispatched by
                            // msg.what in WithdrawalWayResultHandler.
                            resultHandler.sendMessage(GameApi.parseResponse(response, 1));
                        }
                    };
                    workerHandler.post(submitTask);
                }
            }
        } else {
            CommonUtils.showDialog(mainActivity, "");
        }
    }

    private void sendSms() {
        if (GameApi.isNetworkConnected(getActivity())) {
            // A blank phone is rejected before smsReady changes, so the user can retry at once
            // after it is fixed.
            if (CommonUtils.isBlank(phoneNumber)) {
                CommonUtils.showDialog(mainActivity, "");
            } else if (smsReady) {
                smsReady = false;
                // Built on the main thread inside the click, so its handleMessage runs there even
                // though the timer fires on its own thread.
                final CountdownHandler countdownHandler = new CountdownHandler(this);
                TimerTask task = new TimerTask() {

                    public void run() {
                        countdownHandler.sendEmptyMessage(0);
                    }
                };
                // A daemon timer, so its thread does not keep the process alive.
                countdownTimer = new Timer(true);
                // No initial delay and a 1000 ms period: the first tick drops 60 to 59 at once,
                // and the 60th tick, about 59 seconds later, reaches 0.
                countdownTimer.schedule(task, 0, 1000);
                // The countdown starts whether or not this request succeeds.
                sendSmsTask = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            String response = GameApi.createPhoneCaptcha(phoneNumber);
                            String message = "";
                            // A null response still sends what 0 with an empty message; a JSON
                            // error sends nothing, and only the countdown continues.
                            if (response != null) {
                                JSONObject object = new JSONObject(response);
                                message = object.getString("Message");
                            }
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = message;
                            resultHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                workerHandler.post(sendSmsTask);
            }
        } else {
            CommonUtils.showDialog(mainActivity, "");
        }
    }

    public void openMineSecurity() {
        NavigationManager navigationManager = NavigationManager.getInstance();
        MineSecurityFragment fragment = new MineSecurityFragment();
        Bundle args = new Bundle();
        args.putString("MineSecurityFragmentPlayerId", playerId);
        fragment.setArguments(args);
        navigationManager.replaceFragment(getActivity(), fragment);
        navigationManager.setPageTitle(getActivity(), "");
    }

    private static class CountdownHandler extends Handler {
        private WithdrawalWayFragment fragment;

        private CountdownHandler(WithdrawalWayFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // Decrements first and then tests, so the button shows 59 down to 1 before being
            // reset.
            fragment.countdown--;
            if (fragment.countdown == 0) {
                fragment.smsReady = true;
                fragment.smsButton.setText("");
                // Stops the ticks and restores 60, so the next captcha request starts a fresh
                // countdown on a new timer.
                fragment.countdownTimer.cancel();
                fragment.countdown = 60;
            } else {
                String textString = "" + fragment.countdown + "";
                fragment.smsButton.setText(textString);
            }
        }
    }

    private static class WithdrawalWayResultHandler extends Handler {
        private WithdrawalWayFragment fragment;

        private WithdrawalWayResultHandler(WithdrawalWayFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // After onDestroy clears the fragment reference, late results are dropped.
            if (fragment != null) {
                switch (msg.what) {
                    case 0:
                        CommonUtils.showDialog(fragment.mainActivity, (String) msg.obj);
                        break;
                    // A successful bind confirms and returns to the security page with the same
                    // player id.
                    case 1:
                        CommonUtils.showDialog(fragment.mainActivity, "");
                        fragment.openMineSecurity();
                        break;
                }
            }
        }
    }
}
