/*
 * Runs a password-reset page: the user enters a phone number, requests an SMS code, then submits
 * that code with a new password typed twice. onCreateView wires the buttons and starts a private
 * HandlerThread, and both network calls run on it. Each task reports back through a
 * PasswordFindResultHandler created on the main thread. In that handler, what 0 shows a dialog and
 * what 1 swaps to a feedback page. A daemon Timer ticks once a second into
 * PasswordFindCountdownHandler, which counts the shared countdown field down and keeps smsReady
 * false until it reaches zero; onDestroy removes unstarted tasks, cancels the timer and quits the
 * thread.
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

/**
 * Fields are declared below the methods that use them; threadHandler and the EditText fields are
 * set only in onCreateView, so the click handlers depend on it having run.
 */
public class PasswordFindFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 创建视图
        View retrievePasswordFragmentView = inflater.inflate(R.layout.fragment_password_find, container, false);

        // 获取主活动
        final MainActivity mainActivity = (MainActivity)getActivity();

        // 配置标题栏
        mainActivity.signInButton.setVisibility(View.GONE);
        mainActivity.backFragmentButton.setVisibility(View.VISIBLE);
        // Replaces whatever listener the activity's shared back button had, so the page shown last
        // decides what back does; here it refreshes the current fragment through the captured
        // activity.
        mainActivity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationManager.getInstance().refreshCurrentFragment(mainActivity);
            }
        });

        // 获取手机号输入框
        phoneEdit = (EditText)retrievePasswordFragmentView.findViewById(R.id.retrieve_password_phone_number);

        // 获取验证码输入框
        codeEdit = (EditText)retrievePasswordFragmentView.findViewById(R.id.find_password_verification_code);

        // 获取新密码输入框
        newPasswordEdit = (EditText)retrievePasswordFragmentView.findViewById(R.id.find_password_new_password);

        // 获取确认密码输入框
        confirmPasswordEdit = (EditText)retrievePasswordFragmentView.findViewById(R.id.find_password_confirm_password);

        // 获取短信验证码按钮
        smsButton = (Button)retrievePasswordFragmentView.findViewById(R.id.find_password_get_sms);
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 发送短信验证码
                requestSmsCode();
            }
        });

        // 配置提交按钮
        Button submitButton = (Button)retrievePasswordFragmentView.findViewById(R.id.find_password_input_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 重置密码
                resetPassword();
            }
        });

        // 创建网络线程实例
        handlerThread = new HandlerThread("RetrievePasswordFragmentHandlerThread");

        // 开启线程
        handlerThread.start();

        // 初始化线程任务处理器
        threadHandler = new Handler(handlerThread.getLooper());

        // 返回创建的视图
        return retrievePasswordFragmentView;
    }


    // 重置密码
    private void resetPassword() {

        // 检测手机号是否有效
        final String phoneNumber = phoneEdit.getText().toString().trim();
        // Checks stop at the first failure and show one dialog: phone format, a code of at least
        // VERIFICATION_CODE_LENGTH (6) characters, a non-empty password, then a matching
        // confirmation. Nothing is posted until all pass.
        if(!CommonUtils.isPhoneNumber(phoneNumber)) {
            CommonUtils.showDialog(getActivity(), "请输入正确的手机号码！");
            return;
        }

        // 检测验证码是否有效
        final String verificationCode = codeEdit.getText().toString().trim();
        // Only a lower bound is checked, so a 7-character code still goes to the server.
        if(verificationCode.length() < VERIFICATION_CODE_LENGTH) {
            CommonUtils.showDialog(getActivity(), "请输入你收到的" + VERIFICATION_CODE_LENGTH + "位验证码！");
            return;
        }

        // 检测新密码是否有效
        final String newPassword = newPasswordEdit.getText().toString();
        // The password is not trimmed, so a single space counts as non-empty.
        if(newPassword.length() < 1) {
            CommonUtils.showDialog(getActivity(), "请输入新密码！");
            return;
        }

        // 检测两次输入密码是否一致
        final String confirmPassword = confirmPasswordEdit.getText().toString();
        // Compared exactly with no trimming, so a trailing space in only one field makes them
        // differ.
        if(!newPassword.equals(confirmPassword)) {
            CommonUtils.showDialog(getActivity(), "两次输入密码不一致！");
            return;
        }

        // Handler独立于Task外部声明，用于主线程处理结果
        final PasswordFindResultHandler resultHandler = new PasswordFindResultHandler(this);

        // 初始化任务
        submitTask = new Runnable() {
            // Runs on the handler thread and blocks on the request. A null reply becomes a
            // connection-failure dialog and Success true posts what 1. Anything else posts what 0
            // with the server's Message, or with the raw reply text when it isn't valid JSON or
            // lacks the expected keys.
            @Override
            public void run() {

                // 向服务器请求手机找回
                String jsonString = GameApi.resetPlayerPasswordByVerifyCode(
                    phoneNumber,
                     verificationCode,
                     newPassword
                );

                // 操作结果文本，解析失败时为原始结果
                String resultMessage = jsonString;

                // 操作结果消息
                Message message = null;

                // 空结果
                if(jsonString == null) {
                    resultMessage = "服务器连接失败！";
                } else {

                    try {
                        // 解析结果
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // getBoolean throws JSONException when Success is missing or not
                        // boolean-like, which falls through to showing the raw reply.
                        if(jsonObject.getBoolean("Success")) {
                            resultHandler.sendEmptyMessage(1);
                            // Returning skips the what-0 message built below, so a success posts
                            // exactly one message.
                            return;
                        } else {
                            resultMessage = jsonObject.getString("Message");
                        }

                    } catch (JSONException e) {
                        // After a parse error resultMessage still holds the raw reply, which
                        // becomes the dialog text.
                        e.printStackTrace();
                    }
                }

                // 修改消息
                message = new Message();
                message.what = 0;

                // 显示结果
                message.obj = resultMessage;

                // 主线程抛出
                resultHandler.sendMessage(message);
            }
        };

        // 提交给线程
        threadHandler.post(submitTask);
    }

    //处理结果提示，不通过不显示成功页面
    private static class PasswordFindResultHandler extends Handler {
        /**
         * Static nested class holding the fragment explicitly; the fragment stays reachable while
         * messages for this handler are queued.
         */
        private PasswordFindFragment fragment;

        private PasswordFindResultHandler(PasswordFindFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message message) {
            // A reply that comes after the page is left finds no activity and is dropped.
            if(fragment.getActivity() == null) {
                return;
            }
            // what 0 carries a String in obj, what 1 carries nothing; any other code is ignored.
            switch (message.what) {
                case 0:
                    CommonUtils.showDialog(fragment.getActivity(), (String)message.obj );
                    break;
                case 1:
                    fragment.showRetrieveSuccess();
                    break;
            }
        }
    }

    //页面切，找回密码 成功
    private void showRetrieveSuccess() {
        // 管理器实例
        NavigationManager navigationManager = NavigationManager.getInstance();

        // 创建反馈实例
        FeedbackFragment feedbackFragment = new FeedbackFragment();

        // 配置反馈片段参数
        Bundle bundle = new Bundle();
        // The feedback page gets TYPE_FEEDBACK under FEEDBACK_TYPE_KEY; arguments must be attached
        // before the fragment is added, which is why this comes before replaceFragment.
        bundle.putInt(FeedbackFragment.FEEDBACK_TYPE_KEY, FeedbackFragment.TYPE_FEEDBACK);
        feedbackFragment.setArguments(bundle);

        // 显示反馈片段
        navigationManager.replaceFragment(getActivity(), feedbackFragment);
        navigationManager.setPageTitle(getActivity(), "找回成功");
    }


    //尝试申请手机验证码
    private void requestSmsCode() {

        // 检测手机号是否有效
        final String phoneNumber = phoneEdit.getText().toString().trim();
        if(!CommonUtils.isPhoneNumber(phoneNumber)) {
            CommonUtils.showDialog(getActivity(), "请输入正确的手机号码！");
            return;
        }

        // 检测网络状态
        if(!GameApi.isNetworkConnected(getActivity())) {
            CommonUtils.showDialog(getActivity(), "网络未连接！");
            return;
        }

        // 发送验证码有效期间按钮关闭
        if(smsReady) {
            // smsReady works as a latch: the first valid tap clears it and starts the countdown,
            // and it stays false until the countdown handler sets it back at zero. A failed phone
            // or network check returns before this, so it does not start the countdown.
            smsReady = false;
        } else {
            // A tap during the countdown ends here and does nothing.
            return;
        }

        //启动定时器
        //倒数操作由主线程完成
        final PasswordFindCountdownHandler countdownHandler = new PasswordFindCountdownHandler(this);
        // TimerTask runs on the timer's own thread, so each tick is forwarded as an empty message
        // to a Handler made here on the main thread, where the button text may be changed.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                countdownHandler.sendEmptyMessage(0);
            }
        };
        // The daemon flag keeps the timer from holding the process open. Delay 0 means the first
        // tick fires at once, taking countdown from 60 to 59. The 60th tick reaches 0 about 59
        // seconds later.
        timer = new Timer(true);
        timer.schedule(timerTask, 0, 1000);


        // Handler独立于Task之外声明，用于主线程处理结果
        final PasswordFindResultHandler resultHandler = new PasswordFindResultHandler(this);

        // 初始化任务
        smsTask = new Runnable() {
            // Unlike the reset task, a parse failure ends silently with no dialog, and the
            // server's Message is shown through what 0 whether the request succeeded or not; the
            // countdown keeps running either way.
            @Override
            public void run() {

                // 请求手机验证码
                String jsonString = GameApi.createPhoneCaptcha(phoneNumber);

                // 操作结果文本
                String resultMessage = null;

                // 空结果
                if(jsonString == null) {
                    resultMessage = "服务器请求失败！";
                } else {

                    try {
                        // 解析服务器返回结果
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // getString throws when Message is absent, which takes the silent return
                        // below.
                        resultMessage = jsonObject.getString("Message");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                // 修改消息
                Message message = new Message();
                message.what = 0;

                // 显示结果
                message.obj = resultMessage;

                // 主线程抛出
                resultHandler.sendMessage(message);
            }
        };

        // 提交给线程
        threadHandler.post(smsTask);
    }

    //显示验证按钮时效
    private boolean smsReady = true;          // 发送验证码按钮与页面状态同步
    /**
     * Both fields are read and written only on the main thread, by requestSmsCode and the
     * countdown handler; 60 is both the start value and the reset value.
     */
    private byte countdown = 60;             // 按钮倒数为60秒


    /**
     * A new instance is made for each SMS request; it changes the fragment's countdown, smsReady,
     * smsButton and timer fields directly.
     */
    private static class PasswordFindCountdownHandler extends Handler{
        private PasswordFindFragment fragment;

        private PasswordFindCountdownHandler(PasswordFindFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message message) {
            // At zero it re-enables sending, restores the label, cancels the timer and resets to
            // 60 for the next request; otherwise it shows the seconds left, e.g. 59 after the
            // first tick.
            fragment.countdown--;
            if(fragment.countdown == 0) {
                // 验证码按钮重新可点
                fragment.smsReady = true;

                // 验证码按钮文本重置
                fragment.smsButton.setText("获取验证码");

                // 停止定时器
                fragment.timer.cancel();

                // 重置倒数
                fragment.countdown = 60;
            } else {
                fragment.smsButton.setText("重新获取(" + fragment.countdown + ")秒");
            }
        }
    }

    //声明定时器
    private Timer timer;

    //验证码长度
    private static final byte VERIFICATION_CODE_LENGTH = 6;

    //发送验证码按钮对象
    private Button smsButton;

    /**
     * Handler on handlerThread's looper; tasks posted here run one at a time in posting order, so
     * a reset and an SMS request never overlap.
     */
    private Handler threadHandler;

    private HandlerThread handlerThread;

    //操作
    private Runnable smsTask;

    //确认密码
    private EditText confirmPasswordEdit;

    //新密码
    private EditText newPasswordEdit;

    //验证码
    private EditText codeEdit;

    //手机号
    private EditText phoneEdit;

    /**
     * Kept in a field only so onDestroy can remove it before it starts; a later submit overwrites
     * it.
     */
    private Runnable submitTask;

    /**
     * Removes both tasks if they have not started yet, then quits the worker looper. A task
     * already running finishes, and its reply is dropped.
     */
    @Override
    public void onDestroy(){
        // 移除任务
        threadHandler.removeCallbacks(smsTask);
        threadHandler.removeCallbacks(submitTask);

        // 置空任务
        submitTask = null;
        smsTask = null;

        // 停止定时器
        if (timer != null) {
            // timer stays null until the first SMS request passes its checks.
            timer.cancel();
        }

        // 退出线程
        handlerThread.quit();

        super.onDestroy();
    }


}
