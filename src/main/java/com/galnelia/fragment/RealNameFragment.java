/*
 * Runs the real-name form in one of two modes, chosen from the arguments. With a stored name and
 * ID card it shows them masked and lets the user remove the verification; otherwise it asks for a
 * name and card number to verify. Both modes need an SMS code: requestSms asks the server to text
 * one to phoneNumber and starts a countdown that blocks repeat requests. Network calls run on a
 * private HandlerThread and report back through RealNameHandler on the UI thread, which shows the
 * result and, on success, returns to the security page. onDestroy cancels queued tasks, the timer
 * and the thread, and unhooks the handler.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * 实名认证
 * 
 */
public class RealNameFragment extends Fragment {

    private MainActivity activity;

    private EditText usernameEdit;
    private TextView usernameView;
    private TextView cardView;
    private EditText cardEdit;
    private EditText verificationCodeEdit;
    private Button smsButton;
    /**
     * 短信是否可以
     */
    private boolean smsReady = true;
    /**
     * Read under the security page's key and passed back under the same key when returning there.
     */
    private String playerId;
    private String loginName;
    /**
     * realName and idCard together decide the mode: when both are non-blank, the user is already
     * verified.
     */
    private String realName;
    private String idCard;
    /**
     * 接收验证码短信的手机号码
     */
    private String phoneNumber;

    /**
     * Seconds left before another SMS may be requested; a byte covers the range from 60 down to 0.
     */
    private byte countdown = 60;
    private Timer countdownTimer;
    private Handler handler;

    private Runnable sendSmsTask;

    private Runnable submitTask;
    private HandlerThread handlerThread;
    private RealNameHandler messageHandler;

    /**
     * Static, with a fragment field that onDestroy clears, so replies arriving afterwards are
     * ignored.
     */
    private static class RealNameHandler extends Handler {

        private RealNameFragment fragment;

        private RealNameHandler(RealNameFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void handleMessage(Message msg) {
            if (fragment != null) {
                switch (msg.what) {
                case 0:
                    CommonUtils.showDialog(fragment.activity, (String) msg.obj);
                    break;
                // Cases 1 and 2 match the codes that submit passes to parseResponse for verify and
                // for remove; both return to the security page.
                case 1:
                    CommonUtils.showDialog(fragment.activity, "");
                    fragment.openSecurityFragment();
                    break;
                case 2:
                    CommonUtils.showDialog(fragment.activity, "");
                    fragment.openSecurityFragment();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Created on the thread that calls requestSms, which is the UI thread for a button click, so
     * its ticks can change the button text.
     */
    private static class CountdownHandler extends Handler {

        private RealNameFragment fragment;

        private CountdownHandler(RealNameFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // The first tick fires at once, so the button shows 59, 58 and so on down to 1, one
            // per second. The lock lifts on the tick that reaches 0, about 59 seconds after the
            // request.
            fragment.countdown--;
            if (fragment.countdown == 0) {
                fragment.smsReady = true;
                fragment.smsButton.setText("");
                fragment.countdownTimer.cancel();
                // Reset so that the next request counts down from 60 again.
                fragment.countdown = 60;
            } else {
                String countdownText = String.valueOf(fragment.countdown) + "";
                fragment.smsButton.setText(countdownText);
            }
        }
    }

    /**
     * 提交实名认证或解除实名认证
     */
    private void submit() {
        if (GameApi.isNetworkConnected(getActivity())) {
            // Both modes need the phone number that receives the code, so neither can proceed
            // without it.
            if (CommonUtils.isBlank(this.phoneNumber)) {
                CommonUtils.showDialog(this.activity, "");
                return;
            }

            final String verificationCode = this.verificationCodeEdit.getText().toString().trim();
            // 解除实名认证
            if (!CommonUtils.isBlank(this.realName) && !CommonUtils.isBlank(this.idCard)) {
                if (CommonUtils.isBlank(verificationCode)) {
                    CommonUtils.showDialog(this.activity, "");
                } else {
                    submitTask = new Runnable() {
                        @Override
                        public void run() {
                            String response = GameApi.relieveRealNameVerification(loginName, verificationCode);
                            messageHandler.sendMessage(GameApi.parseResponse(response, 2));
                        }
                    };
                    handler.post(submitTask);
                }

            } else { // 开始实名认证
                // Not yet verified: the name, card number and code are checked in that order, and
                // the first blank one stops with a dialog.
                final String username = this.usernameEdit.getText().toString();
                final String cardNumber = this.cardEdit.getText().toString();

                if (CommonUtils.isBlank(username)) {
                    CommonUtils.showDialog(this.activity, "");
                    return;
                }

                if (CommonUtils.isBlank(cardNumber)) {
                    CommonUtils.showDialog(this.activity, "");
                    return;
                }

                if (CommonUtils.isBlank(verificationCode)) {
                    CommonUtils.showDialog(this.activity, "");
                    return;
                }

                submitTask = new Runnable() {
                    @Override
                    public void run() {
                        String response = GameApi.verifyPlayerRealName(loginName, verificationCode, username, cardNumber);
                        messageHandler.sendMessage(GameApi.parseResponse(response, 1));
                    }
                };
                handler.post(submitTask);
            }
        } else {
            CommonUtils.showDialog(activity, "");
        }
    }

    /**
     * 请求短信
     */
    private void requestSms() {
        if (GameApi.isNetworkConnected(getActivity())) {

            if (CommonUtils.isBlank(this.phoneNumber)) {
                CommonUtils.showDialog(this.activity, "");
                return;
            }

            // 判断短信是否可以
            if (!this.smsReady) {
                return;
            }
            // Locked before the request is sent, and it stays locked for the whole countdown
            // whether or not the SMS request succeeds.
            this.smsReady = false;

            // 开始计时
            final CountdownHandler countdownHandler = new CountdownHandler(this);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    countdownHandler.sendEmptyMessage(0);
                }
            };
            // A daemon timer, so it never keeps the process alive; ticks start at once and repeat
            // every 1000 ms.
            this.countdownTimer = new Timer(true);
            this.countdownTimer.schedule(timerTask, 0, 1000);

            sendSmsTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // A blocking call on the handler thread; the Message field of the server's
                        // reply is shown in a dialog through case 0.
                        String response = GameApi.createPhoneCaptcha(phoneNumber);
						String message = "";
						// A null response still posts a case-0 message, only without server text.
						if (response != null) {
							message = new JSONObject(response).getString("Message");
						}

						Message msg = new Message();
						msg.what = 0;
						msg.obj = message;
						messageHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.post(sendSmsTask);

        } else {
            CommonUtils.showDialog(activity, "");
        }
    }

    /**
     * 显示安全设置页面
     */
    public void openSecurityFragment() {
        NavigationManager navigationManager = NavigationManager.getInstance();
        MineSecurityFragment mineSecurityFragment = new MineSecurityFragment();
        Bundle arguments = new Bundle();
        arguments.putString("MineSecurityFragmentPlayerId", this.playerId);
        mineSecurityFragment.setArguments(arguments);
        navigationManager.replaceFragment(getActivity(), mineSecurityFragment);
        navigationManager.setPageTitle(getActivity(), "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_real_name, container, false);
        this.activity = (MainActivity) getActivity();

        this.activity.backFragmentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSecurityFragment();
            }
        });

        Bundle arguments = getArguments();
        // Stored so that openSecurityFragment can hand it back.
        this.playerId = arguments.getString("MineSecurityFragmentPlayerId");
        this.loginName = arguments.getString("RealNameFragmentLoginNameKey");
        this.realName = arguments.getString("RealNameFragmentRealNameKey");
        this.idCard = arguments.getString("RealNameFragmentIDCardKey");
        this.phoneNumber = arguments.getString("RealNameFragmentPhoneNumberKey");

        this.usernameEdit = (EditText) view.findViewById(R.id.real_name_username_edit);

        this.usernameView = (TextView) view.findViewById(R.id.real_name_username);
        this.cardView = (TextView) view.findViewById(R.id.real_name_card);
        this.cardEdit = (EditText) view.findViewById(R.id.real_name_card_edit);
        this.verificationCodeEdit = (EditText) view.findViewById(R.id.real_name_verification_code);
        this.smsButton = (Button) view.findViewById(R.id.real_name_get_sms);
        this.smsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSms();
            }
        });

        Button submitButton = (Button) view.findViewById(R.id.real_name_submit);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // 初始化页面内容
        boolean realNameBlank = CommonUtils.isBlank(this.realName);
        boolean idCardBlank = CommonUtils.isBlank(this.idCard);
        // If either value is blank, the page switches to input mode, and the edit fields replace
        // the read-only name and card labels.
        if (realNameBlank || idCardBlank) {
            this.usernameView.setVisibility(View.GONE);
            this.usernameEdit.setVisibility(View.VISIBLE);
            this.cardView.setVisibility(View.GONE);
            this.cardEdit.setVisibility(View.VISIBLE);
            submitButton.setText("");
        } else {
            this.usernameView.setText(this.realName);
            // Keeps the first 4 characters and everything from index 14 on, with 10 asterisks
            // between; an 18-character number becomes 4 characters, 10 asterisks and its last 4.
            // idCard needs at least 14 characters for substring(14).
            String cardText = this.idCard.substring(0, 4) + "**********" + this.idCard.substring(14);
            this.cardView.setText(cardText);
            submitButton.setText("");
        }

        handlerThread = new HandlerThread("RealNameFragmentHandlerThread");
        handlerThread.start();
        // There is one background looper, so SMS and submit requests run one after another in the
        // order they were posted.
        handler = new Handler(handlerThread.getLooper());
        messageHandler = new RealNameHandler(this);
        return view;
    }

    @Override
    public void onDestroy() {
        // Removes tasks that are still queued. A task already running completes, and its reply
        // reaches a handler whose fragment is null.
        handler.removeCallbacks(this.sendSmsTask);
        handler.removeCallbacks(this.submitTask);
        this.sendSmsTask = null;
        this.submitTask = null;
        // Null until the first SMS request starts a timer.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
        }
        handlerThread.quit();
        messageHandler.fragment = null;
        super.onDestroy();
    }
}
