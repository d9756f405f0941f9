/*
 * Lets a player attach a phone number to an account in two steps: request an SMS code, then submit
 * the number with that code. Both network calls run as Runnables on a private HandlerThread. Their
 * replies come back to BindResultHandler on the main thread, which shows a dialog (what 0) or, on
 * a successful bind (what 1), caches the player reply and opens MineFragment. A Timer and
 * CountdownHandler lock the SMS button during the countdown. onDestroy cancels the queued tasks,
 * the timer and the thread, and detaches the result handler.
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

import com.galnelia.api.GameApi;
import com.galnelia.data.WebServiceCache;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a phone to an account that has none: after login (binding key 0, with the login reply) or
 * after registration by account name (binding key 1, with the login name). Once bound, the player
 * is cached and the mine page shows, as after a login.
 */
public class BindAccountFragment extends Fragment {

    private MainActivity activity;
    private String loginName;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button smsButton;

    private HandlerThread handlerThread;
    private Handler handler;
    private BindResultHandler resultHandler;
    private Runnable smsTask;
    private Runnable bindTask;

    private Timer timer;
    /**
     * False from an accepted SMS request until the countdown reaches 0; clicks in between are
     * ignored without any dialog.
     */
    private boolean smsReady = true;
    /**
     * Seconds left in the countdown; restored to 60 when it expires so the next request starts
     * afresh.
     */
    private byte countdown = 60;

    /**
     * Static, with an explicit fragment reference, so onDestroy can cut the link and late replies
     * are dropped instead of touching a dead fragment. It is built in onCreateView on the main
     * thread, so messages are handled there.
     */
    private static class BindResultHandler extends Handler {
        private BindAccountFragment fragment;

        private BindResultHandler(BindAccountFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment != null) {
                // Any other what value is ignored.
                switch (msg.what) {
                    case 0:
                        CommonUtils.showDialog(fragment.activity, (String) msg.obj);
                        break;
                    case 1:
                        fragment.showMineFragment((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Non-static so it can update the button and the counter directly. It is created on the main
     * thread, so the Timer's background ticks become main-thread updates here.
     */
    private class CountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The first tick fires at once, so the button shows 59 straight away. The tick about
            // 59 seconds later reaches 0, re-enables requests, stops the timer and resets the
            // counter.
            countdown--;
            if (countdown == 0) {
                smsReady = true;
                smsButton.setText("获取验证码");
                timer.cancel();
                countdown = 60;
            } else {
                smsButton.setText("重新获取(" + countdown + ")秒");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bind_account, container, false);
        activity = (MainActivity) getActivity();
        activity.signInButton.setVisibility(View.GONE);
        activity.backFragmentButton.setVisibility(View.VISIBLE);
        activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getInstance().refreshCurrentFragment(activity);
            }
        });

        // A missing key reads as 0, which takes this branch. Here the login name is read out of
        // the login reply JSON; if that fails, loginName stays null and the bind later sends it
        // empty.
        if (getArguments().getInt("BindingFragmentKeyBindingKey") == 0) {
            try {
                loginName = new JSONObject(getArguments().getString("BindingFragmentKeyUserMessageKey"))
                        .getString("Loginname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loginName = getArguments().getString("BindingFragmentKeyUserNameKey");
        }
        ((TextView) view.findViewById(R.id.bind_account_username)).setText(loginName);
        phoneEdit = (EditText) view.findViewById(R.id.bind_account_phone);
        codeEdit = (EditText) view.findViewById(R.id.bind_account_code);
        smsButton = (Button) view.findViewById(R.id.bind_account_get_sms);
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSmsCode();
            }
        });
        view.findViewById(R.id.bind_account_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindPhone();
            }
        });

        // One worker thread runs the SMS and bind requests one at a time, in the order they were
        // posted. getLooper returns null for a thread that was never started, so start must come
        // first.
        handlerThread = new HandlerThread("BindAccountFragmentHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        resultHandler = new BindResultHandler(this);
        return view;
    }

    private void requestSmsCode() {
        final String phoneNumber = phoneEdit.getText().toString().trim();
        if (!CommonUtils.isPhoneNumber(phoneNumber)) {
            CommonUtils.showDialog(activity, "请输入正确的手机号码！");
        } else if (!GameApi.isNetworkConnected(activity)) {
            CommonUtils.showDialog(activity, "网络未连接！");
        } else if (smsReady) {
            // The button is locked and the countdown begins before the request is sent, so even a
            // failed request waits out the countdown.
            smsReady = false;
            final CountdownHandler countdownHandler = new CountdownHandler();
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    countdownHandler.sendEmptyMessage(0);
                }
            }, 0, 1000);

            smsTask = new Runnable() {
                @Override
                public void run() {
                    String response = GameApi.createPhoneCaptcha(phoneNumber);
                    Message message = new Message();
                    // Always what 0: on success or failure the server's Message is shown as a
                    // dialog. If the reply is null or has no readable Message, the failure text
                    // set just below stays.
                    message.what = 0;
                    message.obj = "服务器请求失败！";
                    if (response != null) {
                        try {
                            message.obj = new JSONObject(response).getString("Message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    resultHandler.sendMessage(message);
                }
            };
            handler.post(smsTask);
        }
    }

    private void bindPhone() {
        final String phoneNumber = phoneEdit.getText().toString().trim();
        final String verifyCode = codeEdit.getText().toString().trim();
        if (!CommonUtils.isPhoneNumber(phoneNumber)) {
            CommonUtils.showDialog(activity, "请输入正确的手机号码！");
        } else if (verifyCode.length() < 1) {
            CommonUtils.showDialog(activity, "请输入验证码！");
        } else if (!GameApi.isNetworkConnected(activity)) {
            CommonUtils.showDialog(activity, "网络未连接！");
        } else {
            bindTask = new Runnable() {
                @Override
                public void run() {
                    String response = GameApi.bindPlayerPhone(loginName, phoneNumber, verifyCode);
                    // Code 1 routes a successful reply's DataInfo to showMineFragment; every other
                    // outcome becomes a dialog.
                    resultHandler.sendMessage(GameApi.parseResponse(response, 1));
                }
            };
            handler.post(bindTask);
        }
    }

    private void showMineFragment(String userMessage) {
        // The same reply text is cached and handed to MineFragment, so the mine page starts from
        // what the bind returned.
        WebServiceCache.saveMineResponse(activity, "getUserMessageMethodName", userMessage);
        NavigationManager navigator = NavigationManager.getInstance();
        MineFragment mineFragment = new MineFragment();
        Bundle data = new Bundle();
        data.putString("AppMineFragmentUserMessageKey", userMessage);
        mineFragment.setArguments(data);
        navigator.replaceFragment(activity, mineFragment);
        navigator.setPageTitle(activity, "我的");
    }

    /**
     * Back from this page shows the login page.
     */
    public void refresh() {
        NavigationManager navigator = NavigationManager.getInstance();
        navigator.replaceFragment(activity, new LoginFragment());
        navigator.setPageTitle(activity, "登录");
    }

    @Override
    public void onDestroy() {
        // Removing callbacks only drops tasks still waiting. A request already running still sends
        // its reply, which the nulled handler reference then discards.
        handler.removeCallbacks(smsTask);
        handler.removeCallbacks(bindTask);
        smsTask = null;
        bindTask = null;
        // timer exists only after a first accepted SMS request.
        if (timer != null) {
            timer.cancel();
        }
        handlerThread.quit();
        resultHandler.fragment = null;
        super.onDestroy();
    }
}
