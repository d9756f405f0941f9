/*
 * Shows a player's withdrawal account, login name and payment balance from a UserAccount decoded
 * from a JSON argument, and submits a cash-out request. submitAmount checks the entered amount,
 * rounds it to two decimals and enforces a minimum of 100. It then posts the request to a private
 * HandlerThread. The worker sends the outcome to a WithdrawalHandler on the main thread: what 0
 * shows the server's message, and what 1 shows a confirmation and subtracts the amount from the
 * balance shown on screen. The back button returns to the wallet page for the same user id.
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
import android.widget.TextView;

import com.galnelia.data.UserAccount;
import com.galnelia.api.GameApi;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawalFragment extends Fragment {
    private MainActivity mainActivity;
    private UserAccount session;
    /**
     * Last validated amount, rounded to two decimals; submitAmount writes it before the worker
     * reads its own copy.
     */
    private float amount;
    private EditText amountInput;
    private TextView balanceView;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Runnable submitTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        View view = inflater.inflate(R.layout.fragment_withdrawal, container, false);
        // The whole user session is rebuilt from JSON in the arguments; every field shown below
        // comes from it.
        session = UserAccount.fromJson(getArguments().getString("WithdrawalFragmentUserKey"));
        mainActivity = (MainActivity) getActivity();
        // Adjusts the activity's shared toolbar buttons for this page and points back at the
        // wallet.
        mainActivity.signInButton.setVisibility(View.GONE);
        mainActivity.backFragmentButton.setVisibility(View.VISIBLE);
        mainActivity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWalletFragment();
            }
        });
        TextView tv = (TextView) view.findViewById(R.id.withdrawal_bank_type);
        tv.setText(session.getAccountType());
        tv = (TextView) view.findViewById(R.id.withdrawal_bank_account);
        tv.setText(session.getAccountNumber());
        tv = (TextView) view.findViewById(R.id.withdrawal_username_view);
        tv.setText(session.getLoginName());
        balanceView = (TextView) view.findViewById(R.id.withdrawal_balance);
        String paymentBalance = "" + session.getPaymentTotal() + "";
        balanceView.setText(paymentBalance);
        amountInput = (EditText) view.findViewById(R.id.withdrawal_input_money);
        Button button = (Button) view.findViewById(R.id.withdrawal_input_submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAmount();
            }
        });
        workerThread = new HandlerThread("");
        workerThread.start();
        // Worker thread for the network call; it is quit in onDestroy.
        workerHandler = new Handler(workerThread.getLooper());
        return view;
    }

    private void submitAmount() {
        // The local string shadows the float field; this.amount below refers to the field.
        String amount = amountInput.getText().toString().trim();
        if (amount.length() < 1) {
            CommonUtils.showDialog(mainActivity, "");
        } else {
            try {
                DecimalFormat format = new DecimalFormat("0.00");
                // Rounds to two decimals through text: input "150.456" becomes "150.46" and then
                // 150.46f. Non-numeric input throws, and the catch shows a dialog and returns.
                this.amount = Float.valueOf(format.format(Float.valueOf(amount)));
            } catch (Exception e) {
                e.printStackTrace();
                CommonUtils.showDialog(mainActivity, "");
                return;
            }
            // The check runs after rounding, so "99.999" formats as "100.00" and passes as 100.
            if (this.amount < 100) {
                CommonUtils.showDialog(mainActivity, "");
            } else {
                if (!GameApi.isNetworkConnected(mainActivity)) {
                    CommonUtils.showDialog(mainActivity, "");
                    return;
                }
                // A new handler is made on the main thread for each submit, so its handleMessage
                // runs on the UI thread.
                final WithdrawalHandler handler = new WithdrawalHandler(this);
                // Final copy captured by the task, so a later submit that changes this.amount does
                // not alter a request already queued.
                final float cash = this.amount;
                submitTask = new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        String response = GameApi.createPlayerCash(session.getUserId(), "" + cash);
                        // No response at all is reported as what 0 with an empty message.
                        if (response == null) {
                            message.what = 0;
                            message.obj = "";
                        } else {
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.getBoolean("Success")) {
                                    message.what = 1;
                                    // The amount goes back boxed as a Float, which the handler
                                    // casts and subtracts.
                                    message.obj = cash;
                                } else {
                                    message.what = 0;
                                    message.obj = object.getString("Message");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        handler.sendMessage(message);
                    }
                };
                workerHandler.post(submitTask);
            }
        }
    }

    public void openWalletFragment() {
        NavigationManager navigationManager = NavigationManager.getInstance();
        WalletFragment fragment = new WalletFragment();
        Bundle args = new Bundle();
        // The wallet page is keyed by the same user id this session carries.
        args.putString("WalletFragmentPlayerIdKey", session.getUserId());
        fragment.setArguments(args);
        navigationManager.replaceFragment(getActivity(), fragment);
        navigationManager.setPageTitle(getActivity(), "");
    }

    @Override
    public void onDestroy() {
        workerHandler.removeCallbacks(submitTask);
        submitTask = null;
        workerThread.quit();
        super.onDestroy();
    }


    /**
     * Computes the balance locally without asking the server again: a total of "500.00" minus
     * 150.46 gives "349.54", which is stored in the session and shown.
     */
    private void updateBalance(float amount) {
        float result = Float.valueOf(session.getPaymentTotal()) - amount;
        DecimalFormat format = new DecimalFormat("0.00");
        String newBalance = "" + format.format(result) + "";
        session.setPaymentTotal(format.format(result));
        balanceView.setText(newBalance);
    }

    private static class WithdrawalHandler extends Handler {
        private WithdrawalFragment fragment;

        private WithdrawalHandler(WithdrawalFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment != null) {
                switch (msg.what) {
                    case 0:
                        CommonUtils.showDialog(fragment.mainActivity, (String) msg.obj);
                        break;
                    // Confirms the withdrawal, then lowers the displayed balance by the amount
                    // that was sent.
                    case 1:
                        CommonUtils.showDialog(fragment.mainActivity, "");
                        fragment.updateBalance((Float) msg.obj);
                        break;
                }
            }
        }
    }
}
