/*
 * Runs a page that unbinds a phone number from an account. It shows the login name and a masked
 * bound number from its arguments and sends an SMS code to that number. It then submits the code,
 * plus a new login name when the current login name equals the phone number. Requests run on a
 * private HandlerThread and report to one UnbindingResultHandler built in onCreateView, where what
 * 0 shows a dialog and 1 confirms and returns to the security centre. onDestroy removes unstarted
 * tasks, stops the timer, quits the thread and clears that handler's fragment reference so late
 * replies are dropped.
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
import android.widget.RelativeLayout;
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
 * Expects non-null arguments for the player id, login name and bound phone number; onCreateView
 * reads them directly.
 */
public class UnbindingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View unbindingFragmentView = inflater.inflate(R.layout.fragment_unbinding, container, false);

        activity = (MainActivity)getActivity();
        // Back goes to the security centre with the same playerId rather than refreshing the
        // current page.
        activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSecurityCenter();
            }
        });

        // 获取玩家身份证明
        playerId = getArguments().getString("MineSecurityFragmentPlayerId");

        // 获取玩家账号
        loginName = getArguments().getString("UnbindingFragmentLoginNameKey");

        // 获取绑定手机号
        phoneNumber = getArguments().getString("UnbindingFragmentPhoneNumberKey");

        // 显示玩家账号
        final TextView usernameTextView = (TextView)unbindingFragmentView.findViewById(R.id.unbinding_username);
        usernameTextView.setText(loginName);

        // 显示绑定手机号，隐藏中间四位数
        final TextView phoneNumberTextView = (TextView)unbindingFragmentView.findViewById(R.id.unbinding_phone_number);
        // Keeps the first three characters and everything from index 7, replacing indices 3 to 6:
        // "12345678901" becomes "123****8901". A number shorter than 7 characters throws
        // StringIndexOutOfBoundsException here.
        String safePhoneNumber = phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7);
        phoneNumberTextView.setText(safePhoneNumber);

        // 新用户名栏
        newUsernameLayout = (RelativeLayout)unbindingFragmentView.findViewById(R.id.unbinding_new_username_layout);

        // 用户名与手机号不同时，无需填写新用户名
        if(!phoneNumber.trim().equals(loginName.trim())) {
            // Both values are trimmed before comparing; when the login name is the phone number
            // the new-name row stays visible and unbindPhone requires a value for it.
            newUsernameLayout.setVisibility(View.GONE);
        }

        // 获取短信验证码按钮
        smsButton = (Button)unbindingFragmentView.findViewById(R.id.unbinding_get_sms);
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 发送短信验证码
                requestSmsCode();
            }
        });

        // 获取新用户名编辑框
        newUsernameEdit = (EditText)unbindingFragmentView.findViewById(R.id.unbinding_new_username);

        // 获取验证码编辑框，该编辑框用于输入手机短信验证内容，用于解除绑定
        verificationCodeEdit = (EditText)unbindingFragmentView.findViewById(R.id.unbinding_verification_code);

        // 解除绑定
        Button submitButton = (Button)unbindingFragmentView.findViewById(R.id.unbinding_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 手机解绑
                unbindPhone();
            }
        });


        //Looper + HandlerThread + Runnable 实现异步执行任务
        // 创建网络线程实例
        handlerThread = new HandlerThread("UnbindingFragmentHandlerThread");

        // 开启线程
        handlerThread.start();

        // 初始化线程任务处理器
        handler = new Handler(handlerThread.getLooper());

        // 并创建界面事务处理器实例
        uiHandler = new UnbindingResultHandler(this);

        // 返回创建的视图
        return unbindingFragmentView;
    }


    //申请手机验证码
    private void requestSmsCode() {

        // 检测网络状态，先验证网络连接
        if(!GameApi.isNetworkConnected(getActivity())) {
            // There is no number check: the code always goes to the bound number taken from the
            // arguments.
            CommonUtils.showDialog(activity, "网络未连接！");
            return;
        }

        // 发送验证码有效期间按钮关闭
        if(smsReady) {
            // The first tap clears smsReady and starts the countdown; later taps return below
            // until the countdown handler sets it back at zero.
            smsReady = false;
        } else {
            return;
        }

        //启动定时器
        //倒数操作由主线程处理
        final UnbindingCountdownHandler countdownHandler = new UnbindingCountdownHandler(this);
        // TimerTask runs on the timer's thread, so each tick is passed to a handler made here on
        // the main thread. The daemon timer fires every 1000 ms from delay 0, so countdown shows
        // 59 at once and reaches 0 about 59 seconds later.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                countdownHandler.sendEmptyMessage(0);
            }
        };
        timer = new Timer(true);
        timer.schedule(timerTask, 0, 1000);

        // 初始化任务
        smsTask = new Runnable() {
            // On the handler thread: a null reply shows a failure dialog, a parse error ends
            // silently, and otherwise the server's Message goes to the shared uiHandler as what 0.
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
                uiHandler.sendMessage(message);
            }
        };

        // 提交给线程运行
        handler.post(smsTask);
    }

    //手机解绑处理
    private void unbindPhone() {

        // 检测网络状态
        if(!GameApi.isNetworkConnected(activity)) {
            CommonUtils.showDialog(activity, "网络未连接！");
            return;
        }

        // 检测验证码是否有效
        final String verificationCode = verificationCodeEdit.getText().toString().trim();

        // 获取新用户名
        final String newUsername = newUsernameEdit.getText().toString().trim();

        // Checks run as network, non-empty code, then a new name only when its row is visible;
        // when the row is hidden, that field's text is still sent.
        if(verificationCode.length() < 1) {
            CommonUtils.showDialog(activity, "请输入你获取到的验证码！");
            return;
        }

        // 新用户名栏显示时，新用户名为空不可解绑手机
        if(newUsernameLayout.getVisibility() == View.VISIBLE && newUsername.length() < 1) {
            CommonUtils.showDialog(activity, "手机解绑以后不能用原手机号作为登录名！");
            return;
        }

        // 初始化任务
        unbindTask = new Runnable() {
            // Reply parsing is left to GameApi.parseResponse with 1, and its Message goes straight
            // to uiHandler, which acts only on what 0 with a String obj and what 1.
            @Override
            public void run() {

                // 请求解除手机绑定
                String jsonString = GameApi.unbindPlayerPhone(
                        loginName,
                        phoneNumber,
                        verificationCode,
                        newUsername
                );

                // 处理网络响应
                Message message = GameApi.parseResponse(jsonString, 1);

                // 返回网络请求结果
                uiHandler.sendMessage(message);
            }
        };

        // 提交给线程
        handler.post(unbindTask);
    }

    //显示安全中心
    public void showSecurityCenter() {
        // 管理器实例
        NavigationManager navigationManager = NavigationManager.getInstance();

        // 创建安全中心实例
        MineSecurityFragment mineSecurityFragment = new MineSecurityFragment();

        // 配置我的安全信息
        Bundle bundle = new Bundle();
        // Only the player id is passed back, and a new security page is built each time.
        bundle.putString("MineSecurityFragmentPlayerId", playerId);
        mineSecurityFragment.setArguments(bundle);

        // 切换到我的安全信息
        navigationManager.replaceFragment(getActivity(), mineSecurityFragment);
        navigationManager.setPageTitle(getActivity(), "安全中心");
    }


    private static class UnbindingCountdownHandler extends Handler {
        private UnbindingFragment fragment;

        private UnbindingCountdownHandler(UnbindingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message message) {
            // Each tick lowers the shared count; at zero it re-enables sending, restores the
            // label, cancels the timer and resets to 60, otherwise the label shows the seconds
            // left.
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

    //新的用户名布局
    private RelativeLayout newUsernameLayout;

    //验证码编辑框
    private EditText verificationCodeEdit;

    //新的用户名编辑框
    private EditText newUsernameEdit;

    //解绑任务
    private Runnable unbindTask;

    //计时器
    private Timer timer;

    //解绑结果界面事务处理
    private static class UnbindingResultHandler extends Handler {
        private UnbindingFragment fragment;

        private UnbindingResultHandler(UnbindingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message message) {
            // onDestroy sets fragment to null, so any reply arriving after that is dropped here.
            if(fragment == null){
                return;
            }
            switch (message.what) {
                case 0:
                    CommonUtils.showDialog(fragment.activity, (String)message.obj);
                    break;
                // Shows the success dialog on the activity captured in onCreateView, then replaces
                // this page with the security centre.
                case 1:
                    // 显示解绑成功
                    CommonUtils.showDialog(fragment.activity, "解除成功！");

                    // 显示我的安全中心
                    fragment.showSecurityCenter();
                    break;
            }
        }
    }

    //短信按钮
    private Button smsButton;

    //短信操作
    private Runnable smsTask;

    //绑定的手机号
    private String phoneNumber;

    //玩家标识
    private String playerId;

    //玩家登录名
    private String loginName;

    /**
     * Worker handler on handlerThread's looper; SMS and unbind tasks run on it one at a time in
     * posting order.
     */
    private Handler handler;

    //主活动实例
    private MainActivity activity;

    //发送验证码按钮是否可用
    private boolean smsReady = true;

    //资源回收
    @Override
    public void onDestroy(){
        // 移除任务
        handler.removeCallbacks(smsTask);
        handler.removeCallbacks(unbindTask);

        // 置空任务
        smsTask = null;
        unbindTask = null;

        // 停止定时器
        if (timer != null) {
            timer.cancel();
        }

        // 退出线程
        handlerThread.quit();
        // Clearing the reference makes UnbindingResultHandler ignore replies from a task that was
        // already running when the looper quit.
        uiHandler.fragment = null;

        super.onDestroy();
    }

    private HandlerThread handlerThread;
    /**
     * Read and written only on the main thread, by requestSmsCode and UnbindingCountdownHandler;
     * 60 is both the start value and the reset value.
     */
    private byte countdown = 60;

    private UnbindingResultHandler uiHandler;
}
