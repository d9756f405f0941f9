/*
 * Shows a seven-slot sign-in streak from a JSON array and lets a logged-in user sign in over the
 * network. onCreate draws the initial signData and wires the buttons. It then starts a
 * HandlerThread for network calls and a SignInHandler for UI updates. Submitting posts a sign-in
 * request to the worker, and its reply goes to SignInHandler, where what code 1 starts
 * loadSignInfo. That query's result arrives as what 2, replaces signData and redraws the slots.
 * dismiss removes pending tasks and quits the worker thread.
 */
package com.galnelia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelia.api.GameApi;
import com.galnelia.data.UserAccount;
import com.galnelia.data.WebServiceCache;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInDialog extends Dialog {
	// UI工作线程
	private SignInHandler uiHandler;

	// 工作线程
	private HandlerThread signThread;

	// 线程处理器
	private Handler handler;

	// Activity的引用
	private MainActivity activity;

	// 加载任务
	private Runnable loadInfoTask;

	// 签到任务
	private Runnable signInTask;

	// 签到数据
	private String signData;

	// 缓存的用户信息
	private String userJson;

	/**
	 * The Context must be a MainActivity, since any other type fails this cast. signData must be a
	 * JSON array string of at least seven objects, each with SignedToday.
	 */
	public SignInDialog(Context ctx, String signData) {
		super(ctx, R.style.MessageHintDialog);
		this.activity = (MainActivity) ctx;
		this.signData = signData;
	}

	// 提交签到
	private void submitSignIn() {
		// 加载缓存的用户信息
		userJson = WebServiceCache.loadResponse(activity,
				"asyx_mine_webservice", "getUserMessageMethodName");
		// A blank cache or the "value_null" marker counts as not logged in: a message is shown and
		// nothing is posted.
		if (CommonUtils.isBlank(userJson)
				|| userJson.equals("value_null")) {
			CommonUtils.showDialog(activity, "请先登录，再进行签到！");
			return;
		}

		// signInTask holds the sign-in request. The cached value in userJson is parsed as
		// UserAccount JSON.
		signInTask = new Runnable() {
			public void run() {
				UserAccount account = UserAccount.fromJson(userJson);
				// This runs on the worker thread, so the network call stays off the UI thread.
				// parseResponse turns the reply into a message that SignInHandler routes by its
				// what code.
				String response = GameApi.playerSignIn(account.getUserId());
				Message msg = GameApi.parseResponse(response, 1);
				uiHandler.sendMessage(msg);
			}
		};
		handler.post(signInTask);
	}

	// 设置图片
	private void setDayImage(JSONObject dayInfo, int imageId, int index) {
		try {

			ImageView signImage = (ImageView) findViewById(imageId);

			// Each slot compares its own SignedToday to its index. With SignedToday 3, index 2
			// shows complete, index 3 shows selected and index 4 shows normal.
			if (dayInfo.getInt("SignedToday") > index) { // 已签到
				signImage.setImageResource(R.drawable.sign_in_ten_complete);
			} else if (dayInfo.getInt("SignedToday") == index) { // 签到中
				signImage.setImageResource(R.drawable.sign_in_ten_selected);
			} else { // 未签到
				signImage.setImageResource(R.drawable.sign_in_ten_normal);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 加载签到信息
	private void loadSignInfo() {

		// loadInfoTask holds the query. It relies on userJson being set by submitSignIn, so it only
		// runs after a sign-in reply.
		loadInfoTask = new Runnable() {
			@Override
			public void run() {
				UserAccount account = UserAccount.fromJson(userJson);
				String response = GameApi.getSignInQueryInfo(account
						.getUserId());
				// A null response, or a reply whose Success is false, sends nothing, so the old
				// slots stay on screen.
				if (response != null) {
					try {
						JSONObject data = new JSONObject(response);
						if (data.getBoolean("Success")) {

							Message msg = new Message();
							// what 2 tells SignInHandler to store DataInfo as the new signData and
							// redraw.
							msg.what = 2;
							msg.obj = data.getString("DataInfo");

							uiHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		handler.post(loadInfoTask);

	}

	// 显示签到天数
	private void showSignDays() {

		try {
			// 签到数据
			JSONArray signInfo = new JSONArray(signData);
			// Only the first entry's SignedToday feeds the streak label text.
			JSONObject daySignInfo = signInfo.getJSONObject(0);

			// 第一天签到
			setDayImage(daySignInfo, R.id.sign_in_first_image, 0);
			((TextView) SignInDialog.this
					.findViewById(R.id.sign_in_continuous_sign_in))
					.setText("------" + "已连续签到"
							+ daySignInfo.getInt("SignedToday") + "天------");

			// 第二天签到
			daySignInfo = signInfo.getJSONObject(1);
			setDayImage(daySignInfo, R.id.sign_in_second_image, 1);

			// 第三天签到
			daySignInfo = signInfo.getJSONObject(2);

			// Slot index 2 uses its own image set instead of setDayImage but the same comparison:
			// above 2 is complete, equal to 2 is selected, anything else is normal.
			ImageView signInThird = (ImageView) findViewById(R.id.sign_in_third_image);

			if (daySignInfo.getInt("SignedToday") > 2) { // 已签到
				signInThird.setImageResource(R.drawable.sign_in_thirty_complete);
			} else if (daySignInfo.getInt("SignedToday") == 2) { // 签到中
				signInThird.setImageResource(R.drawable.sign_in_thirty_selected);
			} else { // 未签到
				signInThird.setImageResource(R.drawable.sign_in_thirty_normal);
			}

			// 第四天签到
			daySignInfo = signInfo.getJSONObject(3);
			setDayImage(daySignInfo, R.id.sign_in_fourth_image, 3);

			// 第五天签到
			daySignInfo = signInfo.getJSONObject(4);
			setDayImage(daySignInfo, R.id.sign_in_fifth_image, 4);

			// 第六天签到
			daySignInfo = signInfo.getJSONObject(5);
			setDayImage(daySignInfo, R.id.sign_in_sixth_image, 5);

			// 第七天签到
			daySignInfo = signInfo.getJSONObject(6);

			// Slot index 6 likewise uses its own images, with 6 as the threshold.
			ImageView signInSeventh = (ImageView) findViewById(R.id.sign_in_seventh_image);

			if (daySignInfo.getInt("SignedToday") > 6) { // 已签到
				signInSeventh
						.setImageResource(R.drawable.sign_in_fifty_complete);
			} else if (daySignInfo.getInt("SignedToday") == 6) { // 签到中
				signInSeventh
						.setImageResource(R.drawable.sign_in_fifty_seclected);
			} else { // 未签到
				signInSeventh.setImageResource(R.drawable.sign_in_fifty_normal);
			}

		} catch (JSONException e) {
			// A JSON error stops drawing at the failing slot, and slots already drawn keep their
			// images.
			e.printStackTrace();
		}

	}
	
	/**
	 * Pending tasks are removed before the thread quits, so queued work does not start after
	 * closing. A task already executing is not interrupted.
	 */
	@Override
	public void dismiss() {
		// 移除签到任务
		handler.removeCallbacks(signInTask);
		
		// 移除加载任务
		handler.removeCallbacks(loadInfoTask);
		
		signInTask = null;
		loadInfoTask = null;

		signThread.quit();
		super.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sign_in);

		// 设置窗口大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		android.view.WindowManager.LayoutParams lp = getWindow()
				.getAttributes();
		lp.width = dm.widthPixels;
		lp.height = dm.heightPixels;
		getWindow().setAttributes(lp);
		// The back key is disabled, so the close button, which calls dismiss and its cleanup, is
		// the way out.
		setCancelable(false);

		// 显示签到
		showSignDays();

		// 签到按钮事件
		final Button submitButton = (Button) findViewById(R.id.sign_in_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSignIn();
			}
		});

		// 关闭按钮事件
		final Button closeButton = (Button) findViewById(R.id.sign_in_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SignInDialog.this.dismiss();
			}
		});

		// 启动线程及线程处理器
		signThread = new HandlerThread("SignInDialogHandlerThread");
		signThread.start();
		handler = new Handler(signThread.getLooper());
		uiHandler = new SignInHandler(this);
	}

	// ui工作线程
	private static class SignInHandler extends Handler {

		private SignInDialog signDialog;

		private SignInHandler(SignInDialog signDialog) {
			this.signDialog = signDialog;
		}

		@Override
		public void handleMessage(Message msg) {

			if (signDialog == null) {
				return;
			}

			switch (msg.what) {

			// what 0 shows msg.obj as text, 1 follows a sign-in reply by reloading the streak, and
			// 2 carries the reloaded DataInfo string.
			case 0:
				CommonUtils.showDialog(signDialog.activity, (String)msg.obj);
				break;
				
			case 1:
				signDialog.loadSignInfo();
				break;

			case 2:
				signDialog.signData = (String) msg.obj;
				signDialog.showSignDays();
				break;
			}
		}

	}
}
