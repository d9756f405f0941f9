/*
 * Handles the sign-in button: after checking the network and the cached user data written at
 * login, it runs the sign-in query on its own HandlerThread. The parsed Message goes to
 * ResultHandler on the UI thread, which shows either an error dialog (code 0) or a SignInDialog
 * (code 1). The static signingIn flag lets only one request run at a time.
 */
package com.galnelia.gamesapp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import com.galnelia.api.GameApi;
import com.galnelia.data.UserAccount;
import com.galnelia.data.WebServiceCache;
import com.galnelia.dialog.SignInDialog;
import com.galnelia.util.CommonUtils;

public class SignInListener implements View.OnClickListener {
	/**
	 * This flag is static, so it is shared by all instances. It is cleared in
	 * ResultHandler.handleMessage and in shutdown, so clicks while a request is pending are ignored.
	 */
	private static boolean signingIn;
	
	private MainActivity activity;
	
	private Handler handler;
	private HandlerThread handlerThread;
	private ResultHandler resultHandler;
	private Runnable signInTask;
	
	public SignInListener(MainActivity activity) {
		this.activity = activity;
		handlerThread = new HandlerThread("SignInListenerHandlerThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		// Built in the constructor, which MainActivity calls from onCreate, so this Handler binds
		// to the main Looper.
		resultHandler = new ResultHandler(this);
	}
	
	private void showSignInDialog(String signData) {
		new SignInDialog(activity, signData).show();
	}
	
	public void shutdown() {
		handler.removeCallbacks(signInTask);
		signInTask = null;
		handlerThread.quit();
		// A request cut off here sends no result, and a running one's result is dropped.
		signingIn = false;
		resultHandler.listener = null;
	}
	
	@Override
	public void onClick(View view) {
		if (!signingIn) {
			if (!GameApi.isNetworkConnected(activity)) {
				CommonUtils.showDialog(activity, "网络未连接！");
			} else {
				final String userJson = WebServiceCache.loadResponse(activity, 
						"asyx_mine_webservice", "getUserMessageMethodName");
				// Both a blank value and the literal "value_null" mean no user has logged in.
				if (CommonUtils.isBlank(userJson) || userJson.equals("value_null")) {
					CommonUtils.showDialog(activity, "请先登录，再进行签到！");
				} else {
					signingIn = true;
					signInTask = new Runnable() {
						@Override
						public void run() {
							// Runs on the worker thread; the user id comes from the cached login
							// JSON.
							String result = GameApi.getSignInQueryInfo(UserAccount.fromJson(userJson).getUserId());
							resultHandler.sendMessage(GameApi.parseResponse(result, 1));
						}
					};
					handler.post(signInTask);
				}
			}
		}
	}
	
	private static class ResultHandler extends Handler {
		private SignInListener listener;
		
		private ResultHandler(SignInListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (listener == null) {
				return;
			}
			// Cleared for every delivered Message, so codes other than 0 and 1 still allow a new
			// sign-in but show nothing.
			signingIn = false;
			switch (msg.what) {
			case 0:
				CommonUtils.showDialog(listener.activity, (String) msg.obj);
				break;
			case 1:
				listener.showSignInDialog((String) msg.obj);
				break;
			}
		}
	}
}
