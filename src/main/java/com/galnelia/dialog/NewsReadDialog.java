/*
 * Full-screen dialog that shows one news item passed in as JSON. Its category label is chosen from
 * NewsTypeId, and a WebView loads a page for its Id. A close button dismisses the dialog.
 */
package com.galnelia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnelia.gamesapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsReadDialog extends Dialog {

	// 新闻信息
	private JSONObject newsInfo;
	
	public NewsReadDialog(Context ctx, JSONObject newsInfo) {
		super(ctx, R.style.MessageHintDialog);
		this.newsInfo = newsInfo;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_news_read);
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The window is sized to the full display in pixels.
		lp.width = dm.widthPixels;
		lp.height = dm.heightPixels;
		getWindow().setAttributes(lp);
		
		try {
			String newsType = "最新资讯";
			// Ids 2, 3 and 4 get their own labels, and any other id keeps the default label. A
			// missing key throws and skips both the label and the page load.
			switch (newsInfo.getInt("NewsTypeId")) {
			case 2:
				newsType = "游戏新闻";
				break;
			case 3:
				newsType = "游戏公告";
				break;
			case 4:
				newsType = "行业资讯";
				break;
			}
			((TextView)NewsReadDialog.this.findViewById(R.id.news_read_type)).setText(newsType);
			WebView newsContentWebView = (WebView) NewsReadDialog.this.findViewById(R.id.news_read_content);
			// The item's numeric Id is appended as the query value, so id 57 ends the address with
			// "?id=57".
			newsContentWebView.loadUrl("https://app.gamesite.example/NewsInfo.aspx?id=" + newsInfo.getInt("Id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This is reached even after a JSON error, so the dialog can still be closed.
		ImageButton closeButton = (ImageButton) findViewById(R.id.news_read_close);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewsReadDialog.this.dismiss();
			}
		});
	}
}
