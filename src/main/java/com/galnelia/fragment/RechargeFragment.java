/*
 * Runs a recharge screen where the user picks a device type, a preset or typed amount and one of
 * three pay methods (platform balance with a password, Alipay, or bank card through UnionPay),
 * then submits. Each network or payment call is posted to a private HandlerThread, and its outcome
 * comes back as a Message to RechargeHandler on the main thread. RechargeHandler then shows a
 * dialog, starts Alipay (whose own result loops back as message 0) or launches UnionPay. The
 * listeners and the submit path share the amount, payType, channel and userAccount fields.
 * onCreateView must run before any submit because it creates both handlers, and onDestroy stops
 * the thread and detaches the fragment from late messages.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.galnelia.api.GameApi;
import com.galnelia.dialog.PayPasswordDialog;
import com.galnelia.data.UserAccount;
import com.galnelia.data.WebServiceCache;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.util.CommonUtils;
import com.galnelia.util.PayResult;
import com.unionpay.UPPayAssistEx;

public class RechargeFragment extends Fragment {

	private MainActivity activity;
	private Button androidButton;
	private Button iosButton;

	private Button moneyTenButton;
	private Button moneyTwentyButton;
	private Button moneyFiftyButton;
	private Button moneyHundredButton;
	private Button moneyTwoHundredButton;
	private Button moneyFiveHundredButton;
	private Button moneyThousandButton;

	private Button platformButton;
	private Button alipayButton;
	private Button bankButton;

	private EditText usernameInput;
	private EditText otherMoneyInput;

	/**
	 * Filled by a preset money button (label minus its last four characters) or overwritten by a
	 * valid typed amount at submit time; stays empty if neither happens.
	 */
	private String amount = "";
	/**
	 * Stays null when no cached user message exists, and every pay path then stops at an error
	 * dialog.
	 */
	private UserAccount userAccount = null;
	/**
	 * 1 = platform balance, 2 = Alipay, 3 = bank card (UnionPay), set by PayTypeListener; starting
	 * at 1 makes platform payment the default before any tap.
	 */
	private int payType = 1;
	private String channel = "";

	private PayPasswordDialog paymentDialog;
	private HandlerThread handlerThread;
	/**
	 * Runs posted work on handlerThread, so the blocking network and PayTask calls stay off the
	 * main thread.
	 */
	private Handler handler;
	private Runnable paymentRunnable;
	private Runnable alipayRunnable;
	/**
	 * Created on the main thread in onCreateView, so results sent to it from the worker are
	 * handled where views and dialogs may be touched.
	 */
	private RechargeHandler messageHandler;

	/**
	 * Validates input for the current payType and starts the matching flow. A nonblank typed
	 * amount overrides the preset only if isValidAmount accepts it; an invalid one shows a dialog
	 * and aborts, and a blank one keeps the preset amount.
	 */
	private void submitRecharge() {
		if (!GameApi.isNetworkConnected(activity)) {
			CommonUtils.showDialog(activity, "");
			return;
		}

		// The platform path also needs a target username and asks for a pay password before any
		// request is made.
		if (payType == 1) {
			final String username = usernameInput.getText().toString().trim();
			String otherMoney = otherMoneyInput.getText().toString().trim();

			if (userAccount == null) {
				CommonUtils.showDialog(activity, "");
			} else if (CommonUtils.isBlank(username)) {
				CommonUtils.showDialog(activity, "");
			} else {
				if (!CommonUtils.isBlank(otherMoney)) {
					if (CommonUtils.isValidAmount(otherMoney)) {
						amount = otherMoney;
					} else {
						CommonUtils.showDialog(activity, "");
						return;
					}
				}

				paymentDialog = new PayPasswordDialog(activity,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The cancel button only closes the dialog; nothing is sent.
								paymentDialog.dismiss();
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View view) {
								String password = paymentDialog.passwordInput
										.getText().toString();

								// A blank password shows an error and leaves the password dialog
								// open so the user can retry.
								if (CommonUtils.isBlank(password)) {
									CommonUtils
											.showDialog(activity, "");
								} else {
									requestPayment(username, password);
									paymentDialog.dismiss();
								}
							}
						});

				paymentDialog.show();
			}
		} else if (payType == 2) {
			String money = otherMoneyInput.getText().toString().trim();

			if (userAccount == null) {
				CommonUtils.showDialog(activity, "");
			} else {
				if (!CommonUtils.isBlank(money)) {
					if (CommonUtils.isValidAmount(money)) {
						amount = money;
					} else {
						CommonUtils.showDialog(activity, "");
						return;
					}
				}

				// The order request runs on the worker; serviceType starts at 2 and becomes 12
				// depending on channel, and the parsed response is handed to messageHandler, whose
				// case 2 treats its obj as Alipay order info.
				paymentRunnable = new Runnable() {
					@Override
					public void run() {
						int serviceType = 2;

						if (channel.equals("")) {
							serviceType = 12;
						}

						String responseString = GameApi.requestAlipayOrder(
								userAccount.getUserId(), serviceType, amount);

						messageHandler
								.sendMessage(GameApi
										.parseResponse(responseString,
												2));
					}
				};

				// Posting replaces paymentRunnable, so onDestroy can only remove the most recently
				// posted payment task.
				handler.post(paymentRunnable);
			}
		} else if (payType == 3) {
			String money = otherMoneyInput.getText().toString().trim();

			if (userAccount == null) {
				CommonUtils.showDialog(activity, "");
			} else {
				if (!CommonUtils.isBlank(money)) {
					if (CommonUtils.isValidAmount(money)) {
						amount = money;
					} else {
						CommonUtils.showDialog(activity, "");
						return;
					}
				}

				// Same shape as the Alipay branch but requests a UnionPay order; messageHandler
				// case 3 passes the message obj to startUnionPay.
				paymentRunnable = new Runnable() {
					@Override
					public void run() {
						int serviceType = 2;

						if (channel.equals("")) {
							serviceType = 12;
						}

						String responseString = GameApi.requestUnionPayOrder(userAccount.getUserId(), serviceType, amount);

						messageHandler
								.sendMessage(GameApi
										.parseResponse(responseString,
												3));
					}
				};

				handler.post(paymentRunnable);
			}
		}
	}

	/**
	 * Hands the server response body to the UnionPay SDK as the transaction data, with no activity
	 * or plugin arguments.
	 */
	private void startUnionPay(final String responseBody) {
		UPPayAssistEx.startPay(activity, null, null, responseBody,
				"");
	}

	/**
	 * Sends the platform balance payment with the current userAccount, channel and amount fields,
	 * read when the task runs on the worker rather than when it is posted.
	 */
	private void requestPayment(final String username, final String password) {
		paymentRunnable = new Runnable() {
			@Override
			public void run() {
				String responseString = GameApi.requestPlatformPayment(userAccount.getUserId(), username,
						channel, amount, password);

				messageHandler.sendMessage(GameApi.parseResponse(responseString,
						1));
			}
		};

		handler.post(paymentRunnable);
	}

	/**
	 * PayTask.pay blocks until the Alipay flow ends, so it runs on the worker thread; its raw
	 * result is wrapped in PayResult and turned into a what 0 message that RechargeHandler shows
	 * as a dialog.
	 */
	private void startAlipay(final String orderInfo) {
		alipayRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(activity);
				String result = alipay.pay(orderInfo, true);

				PayResult payResult = new PayResult(result);

				Message message = new Message();
				message.what = 0;

				// The result status decides whether the dialog text is fixed or includes
				// payResult.getResult().
				if (payResult.getResultStatus().equals("")) {
					message.obj = "";
				} else {
					message.obj = "" + payResult.getResult();
				}

				messageHandler.sendMessage(message);
			}
		};

		handler.post(alipayRunnable);
	}

	/**
	 * Reads the "pay_result" extra from a returned Intent; a null Intent or blank result is
	 * ignored, and only "success", "fail" and "cancel" (any letter case) produce a dialog.
	 */
	public void handlePayResult(Intent data) {
		if (data != null) {
			Bundle extraBundle = data.getExtras();
			String payResult = extraBundle.getString("pay_result");

			if (!CommonUtils.isBlank(payResult)) {
				if (payResult.equalsIgnoreCase("success")) {
					CommonUtils.showDialog(activity, "");
				} else if (payResult.equalsIgnoreCase("fail")) {
					CommonUtils.showDialog(activity, "");
				} else if (payResult.equalsIgnoreCase("cancel")) {
					CommonUtils.showDialog(activity, "");
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_recharge, container,
				false);
		// Cached here because listeners and RechargeHandler use it as the context for colors,
		// dialogs and the pay SDKs.
		activity = (MainActivity) getActivity();

		//region 充值方式 状态监听
		androidButton = (Button) rootView
				.findViewById(R.id.recharge_type_android_button);
		iosButton = (Button) rootView
				.findViewById(R.id.recharge_type_ios_button);

		androidButton.setOnClickListener(new TypeButtonListener());
		iosButton.setOnClickListener(new TypeButtonListener());
		//endregion

		//region 充值金额按钮监听 充值渠道 按钮监听
		moneyTenButton = (Button) rootView.findViewById(R.id.recharge_money_ten);
		moneyTwentyButton = (Button) rootView
				.findViewById(R.id.recharge_money_twenty);
		moneyFiftyButton = (Button) rootView
				.findViewById(R.id.recharge_money_fifty);
		moneyHundredButton = (Button) rootView
				.findViewById(R.id.recharge_money_hundred);
		moneyTwoHundredButton = (Button) rootView
				.findViewById(R.id.recharge_money_two_hundred);
		moneyFiveHundredButton = (Button) rootView
				.findViewById(R.id.recharge_money_five_hundred);
		moneyThousandButton = (Button) rootView
				.findViewById(R.id.recharge_money_thousand);

		moneyTenButton.setOnClickListener(new MoneyButtonListener());
		moneyTwentyButton.setOnClickListener(new MoneyButtonListener());
		moneyFiftyButton.setOnClickListener(new MoneyButtonListener());
		moneyHundredButton.setOnClickListener(new MoneyButtonListener());
		moneyTwoHundredButton.setOnClickListener(new MoneyButtonListener());
		moneyFiveHundredButton.setOnClickListener(new MoneyButtonListener());
		moneyThousandButton.setOnClickListener(new MoneyButtonListener());

		//充值渠道
		platformButton = (Button) rootView.findViewById(R.id.recharge_pay_type_platform);
		alipayButton = (Button) rootView.findViewById(R.id.recharge_pay_type_alipay);
		bankButton = (Button) rootView.findViewById(R.id.recharge_pay_type_bank);

		platformButton.setOnClickListener(new PayTypeListener());
		alipayButton.setOnClickListener(new PayTypeListener());
		bankButton.setOnClickListener(new PayTypeListener());
		//endregion

		//充值提交
		Button rechargeButton = (Button) rootView
				.findViewById(R.id.recharge_submit);
		rechargeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				submitRecharge();
			}
		});

		usernameInput = (EditText) rootView.findViewById(R.id.recharge_input_username);
		otherMoneyInput = (EditText) rootView.findViewById(R.id.recharge_money_other_money);

		// The user account comes from a cached web service response; a blank value or the
		// "value_null" marker is treated as no logged-in user.
		String callback = WebServiceCache.loadResponse(getActivity(),
				"asyx_mine_webservice",
				"getUserMessageMethodName");

		if (!CommonUtils.isBlank(callback)
				&& !callback.equals("value_null")) {
			userAccount = UserAccount.fromJson(callback);

			TextView username = (TextView) rootView
					.findViewById(R.id.recharge_player_username);
			username.setText(userAccount.getLoginName());
		}

		// The thread must be started before getLooper is used, or the Handler would have no looper
		// to bind to.
		handlerThread = new HandlerThread("RechargeFragmentHandlerThread");
		handlerThread.start();

		handler = new Handler(handlerThread.getLooper());
		messageHandler = new RechargeHandler(this);

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Drops tasks still queued on the worker so no payment request starts after the screen is
		// gone; a task already running is not stopped.
		handler.removeCallbacks(paymentRunnable);
		handler.removeCallbacks(alipayRunnable);

		paymentRunnable = null;
		alipayRunnable = null;

		handlerThread.quit();
		// Cutting the link makes RechargeHandler ignore any message that arrives after destruction
		// instead of touching a dead fragment.
		messageHandler.fragment = null;

		super.onDestroy();
	}

	/**
	 * Static, so it holds no hidden reference to the fragment; the only link is the fragment
	 * field, which onDestroy clears.
	 */
	private static class RechargeHandler extends Handler {
		private RechargeFragment fragment;

		private RechargeHandler(RechargeFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message message) {
			if (fragment != null) {
				// The what codes route results: 0 shows the text in obj, 1 shows a fixed dialog, 2
				// starts Alipay with obj and 3 starts UnionPay with obj; other codes are ignored.
				switch (message.what) {
					case 0: {
						String responseString = (String) message.obj;
						CommonUtils.showDialog(fragment.activity, responseString);

						break;
					}
					case 1: {
						CommonUtils.showDialog(fragment.activity, "");
						break;
					}
					case 2: {
						String orderInfo = (String) message.obj;
						fragment.startAlipay(orderInfo);

						break;
					}
					case 3: {
						String responseString = (String) message.obj;
						fragment.startUnionPay(responseString);

						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Highlights the tapped device-type button and resets the other to white; buttons are matched
	 * by view id.
	 */
	private class TypeButtonListener implements OnClickListener {
		@Override
		public void onClick(View button) {
			int selected = ContextCompat.getColor(activity,
					R.color.navigation_selected_color);
			int normal = ContextCompat.getColor(activity,
					R.color.recharge_button_normal);

			if (androidButton.getId() == button.getId()) {
				androidButton.setBackgroundResource(R.drawable.game_type_selected_background);
				androidButton.setTextColor(selected);

				iosButton.setBackgroundColor(Color.WHITE);
				iosButton.setTextColor(normal);

				channel = "";
			} else {
				iosButton.setBackgroundResource(R.drawable.game_type_selected_background);
				iosButton.setTextColor(selected);

				androidButton.setBackgroundColor(Color.WHITE);
				androidButton.setTextColor(normal);

				channel = "";
			}
		}
	}

	private class MoneyButtonListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Converts 10 dp to pixels, rounding to the nearest pixel; at density 2.0 this is 10 *
			// 2.0 + 0.5 = 20.5, cast to 20.
			int padding = (int) (activity.getResources().getDisplayMetrics().density * 10.0F + 0.5F);

			moneyTenButton.setBackgroundResource(R.drawable.game_list_download_shape);
			moneyTwentyButton.setBackgroundResource(R.drawable.game_list_download_shape);
			moneyFiftyButton.setBackgroundResource(R.drawable.game_list_download_shape);
			moneyHundredButton.setBackgroundResource(R.drawable.game_list_download_shape);
			moneyTwoHundredButton.setBackgroundResource(R.drawable.game_list_download_shape);
			moneyFiveHundredButton.setBackgroundResource(R.drawable.game_list_download_shape);
			moneyThousandButton.setBackgroundResource(R.drawable.game_list_download_shape);

			int color = ContextCompat.getColor(activity, R.color.navigation_selected_color);

			moneyTenButton.setTextColor(color);
			moneyTwentyButton.setTextColor(color);
			moneyFiftyButton.setTextColor(color);
			moneyHundredButton.setTextColor(color);
			moneyTwoHundredButton.setTextColor(color);
			moneyFiveHundredButton.setTextColor(color);
			moneyThousandButton.setTextColor(color);

			Button button = (Button) view;
			button.setTextColor(Color.WHITE);
			button.setBackgroundResource(R.drawable.recharge_money_selected);

			String amount = button.getText().toString();
			// Drops the last four characters of the label to get the amount; a seven-character
			// label keeps its first three characters.
			RechargeFragment.this.amount = amount.substring(0, amount.length() - 4);

			// Padding is applied again after the background changes because setting a background
			// drawable can replace a view's padding with the drawable's own.
			moneyTenButton.setPadding(padding, padding, padding, padding);
			moneyTwentyButton.setPadding(padding, padding, padding, padding);
			moneyFiftyButton.setPadding(padding, padding, padding, padding);
			moneyHundredButton.setPadding(padding, padding, padding, padding);
			moneyTwoHundredButton.setPadding(padding, padding, padding, padding);
			moneyFiveHundredButton.setPadding(padding, padding, padding, padding);
			moneyThousandButton.setPadding(padding, padding, padding, padding);
		}
	}

	private class PayTypeListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			int padding = (int) (activity.getResources().getDisplayMetrics().density * 10.0F + 0.5F);

			platformButton.setBackgroundResource(R.drawable.game_list_download_shape);
			alipayButton.setBackgroundResource(R.drawable.game_list_download_shape);
			bankButton.setBackgroundResource(R.drawable.game_list_download_shape);

			int color = ContextCompat.getColor(activity, R.color.navigation_selected_color);

			platformButton.setTextColor(color);
			alipayButton.setTextColor(color);
			bankButton.setTextColor(color);

			Button button = (Button) view;
			button.setTextColor(Color.WHITE);
			button.setBackgroundResource(R.drawable.recharge_money_selected);

			// Ids with no case leave payType unchanged, even though the tapped button is still
			// drawn as selected.
			switch (button.getId()) {
				case R.id.recharge_pay_type_platform: {
					payType = 1;
					break;
				}
				case R.id.recharge_pay_type_alipay: {
					payType = 2;
					break;
				}
				case R.id.recharge_pay_type_bank: {
					payType = 3;
					break;
				}
				default:
					break;
			}

			// Restored for the same reason as in MoneyButtonListener, since every button's
			// background was just replaced.
			platformButton.setPadding(padding, padding, padding, padding);
			alipayButton.setPadding(padding, padding, padding, padding);
			bankButton.setPadding(padding, padding, padding, padding);
		}
	}

}
