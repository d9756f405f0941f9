// Stand-in for the UnionPay payment SDK: it starts PayResultActivity, which answers "cancel".
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

	public static void startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
		// Only the activity is used. The order and mode, which the real SDK passes to its payment
		// plugin, are ignored.
		activity.startActivityForResult(new Intent(activity, PayResultActivity.class), 10);
	}
}
