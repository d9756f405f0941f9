/*
 * Runs the login screen: input checks happen on the UI thread, then the login request is posted to
 * a worker HandlerThread created in onCreateView. The worker turns the server's JSON into a
 * Message whose what code LoginHandler dispatches on the UI thread: 0 shows a dialog, 1 caches the
 * user data and opens MineFragment, 2 opens BindAccountFragment. Other pages are opened through
 * the NavigationManager singleton, and onDestroy drops a queued request and stops the worker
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
import com.galnelia.data.WebServiceCache;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
	private EditText usernameInput;
	private EditText passwordInput;
	
	private MainActivity activity;
	
	private Handler handler;
	private HandlerThread handlerThread;
	private Runnable pendingTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		usernameInput = (EditText) view.findViewById(R.id.login_input_username);
		passwordInput = (EditText) view.findViewById(R.id.login_input_password);
		
		activity = (MainActivity) getActivity();
		// The host must be MainActivity; these buttons are hidden here, and
		// MainActivity.onNavigationClick shows sign-in again when a tab is chosen.
		activity.signInButton.setVisibility(View.GONE);
		activity.backFragmentButton.setVisibility(View.GONE);
		((Button) view.findViewById(R.id.login_password_find)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFindPassword();
			}
		});
		((Button) view.findViewById(R.id.login_fragment_register)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegister();
			}
		});
		((Button) view.findViewById(R.id.login_input_submit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitLogin();
			}
		});
		handlerThread = new HandlerThread("UserLoginHandlerThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Removes the login task only if it is still queued; one already running completes and
		// sends its Message, which LoginHandler ignores once getActivity() returns null.
		handler.removeCallbacks(pendingTask);
		pendingTask = null;
		handlerThread.quit();
		super.onDestroy();
	}

	private void showFindPassword() {
		NavigationManager navigator = NavigationManager.getInstance();
		PasswordFindFragment findFragment = new PasswordFindFragment();
		navigator.replaceFragment(activity, findFragment);
		navigator.setPageTitle(activity, "找回密码");
	}
	
	private void showRegister() {
		NavigationManager navigator = NavigationManager.getInstance();
		RegisterFragment registerFragment = new RegisterFragment();
		navigator.replaceFragment(activity, registerFragment);
		navigator.setPageTitle(activity, "注册");
	}
	
	private void submitLogin() {
		// The username is trimmed but the password is not, so a username of "  " fails the check
		// while a password of " " passes with length 1.
		final String username = usernameInput.getText().toString().trim();
		final String password = passwordInput.getText().toString();
		if (username.length() < 1) {
			CommonUtils.showDialog(getActivity(), "请输入用户名！");
		} else if (password.length() < 1) {
			CommonUtils.showDialog(getActivity(), "请输入密码！");
		} else if (!GameApi.isNetworkConnected(getActivity())) {
			CommonUtils.showDialog(getActivity(), "网络未连接！");
		} else {
			// Built on the UI thread, so this Handler uses the main Looper and handleMessage can
			// change views although sendMessage is called from the worker.
			final LoginHandler loginHandler = new LoginHandler(this);
			pendingTask = new Runnable() {
				@Override
				public void run() {
					String result = GameApi.loginPlayer(username, password);
					Message msg = new Message();
					if (result == null) {
						msg.what = 0;
						msg.obj = "服务器请求失败！";
					} else {
						try {
							JSONObject json = new JSONObject(result);
							if (json.getBoolean("Success")) {
								// DataInfo is a JSON string nested in the response and is parsed a
								// second time; isbind true loads the player's profile, false asks
								// the user to bind an account.
								JSONObject dataInfo = new JSONObject(json.getString("DataInfo"));
								if (dataInfo.getBoolean("isbind")) {
									// This second request runs synchronously on the worker, and
									// parseResponse builds the whole Message, replacing the one
									// created above.
									String response = GameApi.getPlayerInfoById(dataInfo.getString("PlayerID"));
									msg = GameApi.parseResponse(response, 1);
								} else {
									msg.what = 2;
									msg.obj = dataInfo.toString();
								}
							} else {
								msg.what = 0;
								msg.obj = json.getString("Message");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					loginHandler.sendMessage(msg);
				}
			};
			handler.post(pendingTask);
		}
	}
	
	private void showBindAccount(String userMessage) {
		NavigationManager navigator = NavigationManager.getInstance();
		BindAccountFragment fragment = new BindAccountFragment();
		Bundle data = new Bundle();
		data.putInt("BindingFragmentKeyBindingKey", 0);
		data.putString("BindingFragmentKeyUserMessageKey", userMessage);
		fragment.setArguments(data);
		navigator.replaceFragment(getActivity(), fragment);
		navigator.setPageTitle(getActivity(), "绑定账号");
	}
	
	private void showMineFragment(String userMessage) {
		// Writes under the method-name key that SignInListener.onClick loads to tell whether
		// someone is logged in, so sign-in after login depends on this write.
		WebServiceCache.saveMineResponse(getActivity(), "getUserMessageMethodName", 
				userMessage);
		NavigationManager navigator = NavigationManager.getInstance();
		MineFragment mineFragment = new MineFragment();
		Bundle data = new Bundle();
		data.putString("AppMineFragmentUserMessageKey", userMessage);
		mineFragment.setArguments(data);
		navigator.replaceFragment(activity, mineFragment);
		navigator.setPageTitle(activity, "我的");
	}
	
	/**
	 * Static, so it holds the fragment only through its field; it acts only while the fragment
	 * still has an activity, and ignores codes other than 0, 1 and 2.
	 */
	private static class LoginHandler extends Handler {
		private LoginFragment fragment;
		
		private LoginHandler(LoginFragment fragment) {
			this.fragment = fragment;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (fragment != null && fragment.getActivity() != null) {
				switch (msg.what) {
				case 0:
					CommonUtils.showDialog(fragment.getActivity(), (String) msg.obj);
					break;
				case 1:
					fragment.showMineFragment((String) msg.obj);
					break;
				case 2:
					fragment.showBindAccount((String) msg.obj);
					break;
				}
			}
		}
	}
}
