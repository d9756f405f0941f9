/*
 * Runs a registration page with two modes, phone plus SMS code or account name plus password,
 * chosen by two tab buttons that show one layout and hide the other. One kind of listener,
 * RegisterClickListener, routes every form button by view id, and the submit button picks the mode
 * from which layout is visible. Network calls run on a private HandlerThread and report to a
 * main-thread RegisterResultHandler. There, what 0 shows a dialog, 1 opens a register-success
 * feedback page, and 2 opens BindAccountFragment with the returned login name. An SMS request
 * starts a one-second countdown on the send button, and onDestroy removes unstarted tasks, stops
 * the timer and quits the thread.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galnelia.api.GameApi;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {

    /**
     * Holds whichever registration task was posted last, phone or account, so onDestroy can remove
     * it; each submit overwrites it, so only the latest can be removed.
     */
    private Runnable registerTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View registerFragmentView = inflater.inflate(R.layout.fragment_register, container, false);

        // 获取主活动
        final MainActivity mainActivity = (MainActivity)getActivity();

        // 配置返回
        mainActivity.signInButton.setVisibility(View.GONE);
        mainActivity.backFragmentButton.setVisibility(View.VISIBLE);
        // Replaces the activity's shared back-button listener so back refreshes the current
        // fragment through the captured activity.
        mainActivity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationManager.getInstance().refreshCurrentFragment(mainActivity);
            }
        });

        // 获取手机注册布局
        phoneLayout = (LinearLayout)registerFragmentView.findViewById(R.id.register_phone_layout);

        // 获取普通注册布局
        normalLayout = (LinearLayout)registerFragmentView.findViewById(R.id.register_normal_layout);

        // 配置手机注册按钮
        phoneTabButton = (Button)registerFragmentView.findViewById(R.id.register_phone_button);
        // A new listener object is made for each button, but the class has no state and switches
        // on the clicked view's id, so the instances behave the same.
        phoneTabButton.setOnClickListener(new RegisterClickListener());

        // 获取普通注册按钮
        normalTabButton = (Button)registerFragmentView.findViewById(R.id.register_normal_button);
        normalTabButton.setOnClickListener(new RegisterClickListener());

        // 取得登录按钮
        Button loginButton = (Button)registerFragmentView.findViewById(R.id.register_fragment_login);
        loginButton.setOnClickListener(new RegisterClickListener());

        // 获取短信验证码按钮
        smsButton = (Button)registerFragmentView.findViewById(R.id.register_get_sms_code);
        smsButton.setOnClickListener(new RegisterClickListener());

        // 显隐手机注册密码
        Button showPhonePasswordButton = (Button)registerFragmentView.findViewById(R.id.register_show_password);
        showPhonePasswordButton.setOnClickListener(new RegisterClickListener());

        // 显隐普通密码
        Button showNormalPasswordButton = (Button)registerFragmentView.findViewById(R.id.register_normal_show_password);
        showNormalPasswordButton.setOnClickListener(new RegisterClickListener());

        // 用户注册
        Button registerButton = (Button)registerFragmentView.findViewById(R.id.register_input_submit);
        registerButton.setOnClickListener(new RegisterClickListener());

        // 获取号码
        phoneNumberEdit = (EditText)registerFragmentView.findViewById(R.id.register_phone_number);

        // 获取手机密码
        phonePasswordEdit = (EditText)registerFragmentView.findViewById(R.id.register_phone_password);

        // 获取验证码
        verificationCodeEdit = (EditText)registerFragmentView.findViewById(R.id.register_verification_code);

        // 获取普通账户
        normalAccountEdit = (EditText)registerFragmentView.findViewById(R.id.register_normal_account);

        // 获取普通密码
        normalPasswordEdit = (EditText)registerFragmentView.findViewById(R.id.register_normal_password);

        // 创建网络线程实例
        handlerThread = new HandlerThread("RegisterFragmentHandlerThread");

        // 开启线程
        handlerThread.start();

        // 初始化线程任务处理器
        threadHandler = new Handler(handlerThread.getLooper());

        // 返回注册主视图
        return registerFragmentView;
    }

    //注册业务，手机号
    private void registerByPhone() {

        // 判断手机号是否有效
        final String phoneNumber = phoneNumberEdit.getText().toString().trim();
        // Phone mode checks in order: phone format, non-empty password, non-empty code, then
        // connectivity. The first failure shows its dialog and nothing is posted.
        if(!CommonUtils.isPhoneNumber(phoneNumber)) {
            CommonUtils.showDialog(getActivity(), "请输入正确的手机号码！");
            return;
        }

        // 判断手机密码是否有效
        final String phonePassword = phonePasswordEdit.getText().toString();
        // The password is not trimmed while the code is, so a code of only spaces fails but a
        // password of one space passes.
        if(phonePassword.length() < 1) {
            CommonUtils.showDialog(getActivity(), "请输入密码！");
            return;
        }

        // 判断验证码是否有效
        final String verificationCode = verificationCodeEdit.getText().toString().trim();
        if(verificationCode.length() < 1) {
            CommonUtils.showDialog(getActivity(), "请输入验证码！");
            return;
        }

        // 检测网络连接状态
        if(!GameApi.isNetworkConnected(getActivity())) {
            CommonUtils.showDialog(getActivity(), "网络未连接！");
            return;
        }

        // 注册结果处理
        final RegisterResultHandler resultHandler = new RegisterResultHandler(this);

        // 手机注册任务
        registerTask = new Runnable() {
            // Runs on the handler thread. Besides the form values the request carries
            // CommonUtils.fallbackId() and a device id read from the fragment's activity when the
            // task runs. A null reply gives a failure dialog, Success true posts what 1, and
            // otherwise what 0 carries the server's Message or the raw reply.
            @Override
            public void run() {

                // 请求注册
                String jsonString = GameApi.registerPlayerByPhone(
                    phoneNumber,
                    verificationCode,
                    phonePassword,
                    CommonUtils.fallbackId(),
                    CommonUtils.getDeviceId(RegisterFragment.this.getActivity())
                );

                // 显示给用户的操作结果文本，解析失败时为原始结果
                String message = jsonString;

                // 注册结果
                Message registerMessage = null;

                // 原始结果
                if(jsonString == null) {
                    message = "服务器请求失败！";
                } else {
                    try {
                        // 得到返回结果
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // getBoolean throws when Success is missing or not boolean-like; the catch
                        // leaves message as the raw reply, which is then shown.
                        if(jsonObject.getBoolean("Success")) {
                            resultHandler.sendEmptyMessage(1);
                            // Returning skips the what-0 message below, so a success posts exactly
                            // one message.
                            return;
                        } else {
                            message = jsonObject.getString("Message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 注册消息
                registerMessage = new Message();
                registerMessage.what = 0;

                // 显示结果
                registerMessage.obj = message;

                // 向主线程发送消息
                resultHandler.sendMessage(registerMessage);
            }
        };
        threadHandler.post(registerTask);
    }

    //注册业务，普通
    private void registerByAccount() {

        // 判断用户名是否有效
        final String loginName = normalAccountEdit.getText().toString().trim();
        // Account mode requires a non-empty trimmed name and a non-empty untrimmed password; the
        // name gets no format check, then connectivity is tested.
        if(loginName.length() < 1) {
            CommonUtils.showDialog(getActivity(), "请输入用户名！");
            return;
        }

        // 判断密码是否有效
        final String passWord = normalPasswordEdit.getText().toString();
        if(passWord.length() < 1) {
            CommonUtils.showDialog(getActivity(), "请输入密码！");
            return;
        }

        // 检测网络连接状态
        if(!GameApi.isNetworkConnected(getActivity())) {
            CommonUtils.showDialog(getActivity(), "网络未连接！");
            return;
        }

        // 注册结果处理
        final RegisterResultHandler resultHandler = new RegisterResultHandler(this);

        // 普通注册任务
        registerTask = new Runnable() {
            // Same flow as phone mode except that success posts what 2 carrying the new login name
            // instead of what 1.
            @Override
            public void run() {

                // 请求注册
                String jsonString = GameApi.registerPlayerByLoginName(
                        loginName,
                    passWord,
                        CommonUtils.fallbackId(),
                        CommonUtils.getDeviceId(RegisterFragment.this.getActivity())
                );

                // 显示给用户的操作结果文本，解析失败时为原始结果
                String message = jsonString;

                // 注册结果
                Message registerMessage = null;

                // 原始结果
                if(jsonString == null) {
                    message = "服务器请求失败！";
                } else {
                    try {
                        // 得到返回结果
                        JSONObject jsonObject = new JSONObject(jsonString);
                        if(jsonObject.getBoolean("Success")) {
                            registerMessage = new Message();
                            registerMessage.what = 2;
                            // DataInfo is read as text and parsed again, which works whether it
                            // arrives as a JSON string or a nested object. Example:
                            // {"Success":true,"DataInfo":{"Loginname":"abc"}} posts what 2 with
                            // obj "abc". If DataInfo or Loginname is absent, the catch below
                            // leaves message as the raw reply and a what-0 dialog shows it.
                            JSONObject userDataJSON = new JSONObject(jsonObject.getString("DataInfo"));
                            registerMessage.obj = userDataJSON.getString("Loginname");
                            resultHandler.sendMessage(registerMessage);
                            return;
                        } else {
                            message = jsonObject.getString("Message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 注册消息
                registerMessage = new Message();
                registerMessage.what = 0;

                // 显示结果
                registerMessage.obj = message;

                // 向主线程发送消息
                resultHandler.sendMessage(registerMessage);
            }
        };
        threadHandler.post(registerTask);
    }

    //注册结果处理器
    private static class RegisterResultHandler extends Handler {
        /**
         * Static handler with an explicit fragment reference; phone, account and SMS requests each
         * create their own instance on the main thread, all feeding this one switch.
         */
        private RegisterFragment fragment;

        private RegisterResultHandler(RegisterFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message message) {
            // A reply that comes after the page is left finds no activity and is dropped.
            if(fragment.getActivity() == null) {
                return;
            }
            // what 0 carries a String to show, 1 carries nothing, and 2 carries the login name
            // String, produced only by account registration.
            switch (message.what) {
                case 0:
                    CommonUtils.showDialog(fragment.getActivity(), (String)message.obj);
                    break;
                case 1:
                    fragment.showRegisterSuccess();
                    break;
                case 2:
                    fragment.showBindFragment((String)message.obj);
                    break;
            }
        }
    }

    //显示绑定账号Fragment
    private void showBindFragment(String username){
        // 管理器实例
        NavigationManager navigationManager = NavigationManager.getInstance();

        // 创建绑定游戏账号实例
        BindAccountFragment bindAccountFragment = new BindAccountFragment();

        // 配置绑定游戏帐号片段参数
        Bundle bundle = new Bundle();
        // Arguments use literal string keys and go on the fragment before replaceFragment adds it.
        bundle.putInt("BindingFragmentKeyBindingKey", 1);
        bundle.putString("BindingFragmentKeyUserNameKey",username);
        bindAccountFragment.setArguments(bundle);

        // 显示绑定游戏账号片段
        navigationManager.replaceFragment(getActivity(),bindAccountFragment);
        navigationManager.setPageTitle(getActivity(),"绑定账号");
    }

    //显示注册结果
    private void showRegisterSuccess() {
        // 管理器实例
        NavigationManager navigationManager = NavigationManager.getInstance();

        // 创建反馈实例
        FeedbackFragment feedbackFragment = new FeedbackFragment();

        // 配置反馈片段参数
        Bundle bundle = new Bundle();
        // TYPE_REGISTER under FEEDBACK_TYPE_KEY tells the feedback page which case it reports; it
        // must be set before the fragment is added.
        bundle.putInt(FeedbackFragment.FEEDBACK_TYPE_KEY, FeedbackFragment.TYPE_REGISTER);
        feedbackFragment.setArguments(bundle);

        // 显示反馈片段
        navigationManager.replaceFragment(getActivity(), feedbackFragment);
        navigationManager.setPageTitle(getActivity(), "注册成功");
    }

    //请求手机验证码任务
    private Runnable smsCodeTask;

    //申请手机验证码
    private void requestSmsCode() {

        // 检测手机号是否有效
        final String phoneNumber = phoneNumberEdit.getText().toString().trim();
        // Validation and the network check come before the smsReady latch, so a bad number or no
        // connection does not start the countdown.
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
            // The first valid tap clears smsReady and starts the countdown; further taps return
            // below until CountdownHandler sets it back at zero.
            smsReady = false;
        } else {
            return;
        }

        //启动定时器
        //主线程执行倒数操作
        final CountdownHandler countdownHandler = new CountdownHandler();
        // TimerTask runs on the timer's thread, so each tick is forwarded as a message to
        // CountdownHandler, created here on the main thread where the button text may change.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                countdownHandler.sendEmptyMessage(0);
            }
        };
        // Daemon timer firing every 1000 ms from delay 0: the first tick makes countdown 59 at
        // once and the 60th tick, about 59 seconds later, reaches 0.
        timer = new Timer(true);
        timer.schedule(timerTask, 0, 1000);

        // Handler独立于Task外部声明，用于主线程处理结果
        final RegisterResultHandler resultHandler = new RegisterResultHandler(this);

        // 初始化任务
        smsCodeTask = new Runnable() {
            // On the handler thread: a null reply shows a failure dialog, a parse error ends
            // silently, and otherwise the server's Message is shown through what 0 whether or not
            // the request succeeded.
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
                        // Ends the task with no message, so the user sees nothing while the
                        // countdown keeps running.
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
        threadHandler.post(smsCodeTask);
    }

    //切换密码的明文/密文显示
    public void togglePasswordVisibility(EditText editText){
        // Only an input type of exactly TYPE_CLASS_TEXT counts as visible and is masked; every
        // other type is switched to plain text. So if a field starts as a text password, the first
        // tap reveals it and the second masks it again.
        if(editText.getInputType() == InputType.TYPE_CLASS_TEXT){
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }else{
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    //注册按钮种类判断
    class RegisterClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.register_phone_button:
                    // Re-tapping the active tab does nothing; otherwise the two layouts swap
                    // visibility and the tab text colours swap between the selected and normal
                    // colours.
                    if(phoneLayout.getVisibility() != View.VISIBLE) {
                        // 显示手机注册布局
                        phoneLayout.setVisibility(View.VISIBLE);

                        // 隐藏普通注册布局
                        normalLayout.setVisibility(View.GONE);

                        // 修改按钮状态
                        phoneTabButton.setTextColor(getActivity().getResources().getColor(R.color.register_style_selected));
                        normalTabButton.setTextColor(getActivity().getResources().getColor(R.color.register_style_normal));
                    }
                    break;
                case R.id.register_normal_button:
                    if(normalLayout.getVisibility() != View.VISIBLE) {
                        // 显示普通注册布局
                        normalLayout.setVisibility(View.VISIBLE);

                        // 取消显示手机注册布局
                        phoneLayout.setVisibility(View.GONE);

                        // 修改按钮状态
                        normalTabButton.setTextColor(getActivity().getResources().getColor(R.color.register_style_selected));
                        phoneTabButton.setTextColor(getActivity().getResources().getColor(R.color.register_style_normal));
                    }
                    break;
                case R.id.register_get_sms_code:
                    // 短信验证码
                    requestSmsCode();
                    break;
                case R.id.register_show_password:
                    togglePasswordVisibility(phonePasswordEdit);
                    break;
                case R.id.register_normal_show_password:
                    togglePasswordVisibility(normalPasswordEdit);
                    break;

                case R.id.register_input_submit:
                    // The visible layout decides the mode, so only the fields of the last selected
                    // tab are validated and sent; the hidden mode's fields are ignored.
                    if(phoneLayout.getVisibility() == View.VISIBLE) {
                        // 手机注册
                        registerByPhone();
                    } else {
                        // 普通注册
                        registerByAccount();
                    }
                    break;
                // Moves to a new LoginFragment through the navigation manager and sets the page
                // title; no pending task or timer is touched here.
                case R.id.register_fragment_login:
                    // 管理器实例
                    NavigationManager navigationManager = NavigationManager.getInstance();

                    // 登录游戏片段
                    LoginFragment loginFragment = new LoginFragment();

                    // 显示登录游戏片段
                    navigationManager.replaceFragment(getActivity(), loginFragment);
                    navigationManager.setPageTitle(getActivity(), "登录");
                    break;

            }
        }
    }

    //验证按钮时效
    private boolean smsReady = true;          // 发送验证码按钮是否可用
    /**
     * Read and written only on the main thread, by requestSmsCode and CountdownHandler; 60 is both
     * the start value and the reset value.
     */
    private byte countdown = 60;                  // 按钮倒数为60秒

    /**
     * Non-static inner class, so it reaches countdown, smsReady, smsButton and timer of the
     * enclosing fragment directly; a new instance is made for each SMS request.
     */
    private class CountdownHandler extends Handler{

        @Override
        public void handleMessage(Message message) {
            countdown--;
            // At zero it re-enables sending, restores the label, cancels the timer and resets to
            // 60 so the next request starts over; otherwise the label shows the seconds left.
            if(countdown == 0) {
                // 验证码按钮重新可点
                smsReady = true;

                // 验证码按钮文本重置
                smsButton.setText("获取验证码");

                // 停止定时器
                timer.cancel();

                // 重置倒数
                countdown = 60;
            } else {
                smsButton.setText("重新获取(" + countdown + ")秒");
            }
        }
    }

    //手机号编辑框
    private EditText phoneNumberEdit;

    //手机注册密码编辑框
    private EditText phonePasswordEdit;

    //验证码编辑框
    private EditText verificationCodeEdit;

    //普通账号编辑框
    private EditText normalAccountEdit;

    //普通密码编辑框
    private EditText normalPasswordEdit;

    //手机注册布局
    private LinearLayout phoneLayout;

    //普通注册布局
    private LinearLayout normalLayout;

    //手机注册Tab页按钮
    private Button phoneTabButton;

    //普通注册页Tab按钮
    private Button normalTabButton;

    //短信验证码按钮
    private Button smsButton;

    //处理网络异步事务的线程
    private HandlerThread handlerThread;

    //定义线程的handler，让它异步处理耗时操作，如请求网络
    private Handler threadHandler;

    // 维护验证码计时
    private Timer timer;

    /**
     * Removes the SMS and register tasks if they have not started, cancels the timer and quits the
     * worker looper. A task already running still finishes, and its result still goes to the
     * main-thread handler.
     */
    @Override
    public void onDestroy(){
        // 移除任务
        threadHandler.removeCallbacks(smsCodeTask);
        threadHandler.removeCallbacks(registerTask);

        // 置空任务
        smsCodeTask = null;
        registerTask = null;

        // 停止定时器
        if (timer != null) {
            // timer stays null until an SMS request passes its checks.
            timer.cancel();
        }

        // 退出线程
        handlerThread.quit();

        super.onDestroy();
    }

}
