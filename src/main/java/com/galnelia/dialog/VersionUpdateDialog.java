/*
 * Full-screen, non-cancelable prompt offering an app update. Cancel only dismisses it. Submit
 * dismisses it and then asks the hosting MainActivity to start a download from the stored URL.
 */
package com.galnelia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;

public class VersionUpdateDialog extends Dialog {
	
	// 主界面引用
	private MainActivity activity;
	
	private String downloadUrl;

	/**
	 * The Context must be a MainActivity, since the cast fails for any other type. downloadUrl is
	 * kept as given and passed on when the user submits.
	 */
	public VersionUpdateDialog(Context ctx, String downloadUrl) {
		super(ctx, R.style.MessageHintDialog);
		activity = (MainActivity) ctx;
		this.downloadUrl = downloadUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_version_update_hint);
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = dm.widthPixels;
		lp.height = dm.heightPixels;
		getWindow().setAttributes(lp);
		
		// With the back key disabled, the two buttons are the only ways to close the prompt.
		setCancelable(false);
		
		Button cancel = (Button) findViewById(R.id.version_update_cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VersionUpdateDialog.this.dismiss();
			}
		});
		
		Button submit = (Button)findViewById(R.id.version_update_submit_button);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				VersionUpdateDialog.this.dismiss();
				// The prompt is dismissed before startDownload runs. The second argument is a
				// fixed text label and the third is left empty.
				activity.startDownload(downloadUrl,""+"乐玩" +"新版本 ", "");
			}
		});
	}
}
