/*
 * Full-screen, non-cancelable password prompt whose close and submit actions are supplied entirely
 * by the caller; the dialog never dismisses itself. The typed password is exposed through the
 * public passwordInput field, which the submit listener can read.
 */
package com.galnelia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galnelia.gamesapp.R;

public class PayPasswordDialog extends Dialog {
	
	
	// 关闭事件
	private View.OnClickListener closeListener;
	
	// 提交事件
	private View.OnClickListener submitListener;
	
	// 支付密码输入框
	public EditText passwordInput;
	
	/**
	 * The listeners are only stored here and are attached in onCreate, so they take effect once
	 * the dialog is first shown.
	 */
	public PayPasswordDialog(Context ctx, View.OnClickListener closeListener, View.OnClickListener submitListener) {
		super(ctx, R.style.MessageHintDialog);
		this.closeListener = closeListener;
		this.submitListener = submitListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_pay_password);
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = dm.widthPixels;
		lp.height = dm.heightPixels;
		getWindow().setAttributes(lp);
		
		// Because the back key is disabled, closeListener must call dismiss if the prompt is to
		// close.
		setCancelable(false);
		
		ImageView close = (ImageView) findViewById(R.id.pay_password_close);
		close.setOnClickListener(closeListener);
		
		Button submit = (Button) findViewById(R.id.pay_password_submit);
		submit.setOnClickListener(submitListener);
		
		// This stays null until onCreate runs, so it can only be read after the dialog has been
		// shown.
		passwordInput = (EditText) findViewById(R.id.pay_password_input);
	}
}
