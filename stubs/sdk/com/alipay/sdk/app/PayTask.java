// Stand-in for the Alipay payment SDK: no payment service can be reached here, so every payment
// answers unpaid (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/**
	 * Both arguments are ignored, and the stub returns at once. The real PayTask.pay blocks while
	 * its own payment flow handles the order.
	 */
	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={6001};result={};memo={unpaid: payment stand-in}";
	}
}
