/*
 * Hosts the single content frame plus the title bar and tab bar, while the NavigationManager
 * singleton swaps fragments into the frame and tracks the tab in currentTab. This activity reads
 * currentTab to route back presses and payment results to the fragment on screen. The title-bar
 * buttons are public so fragments can change them, and sign-in clicks go to a SignInListener that
 * is shut down in onDestroy.
 */
package com.galnelia.gamesapp;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;

import com.galnelia.custom.ApkDownloadHandler;
import com.galnelia.dialog.NewsReadDialog;
import com.galnelia.fragment.GameGiftListFragment;
import com.galnelia.fragment.LoginFragment;
import com.galnelia.fragment.MineFragment;
import com.galnelia.fragment.RechargeFragment;
import com.galnelia.fragment.SearchFragment;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

	public ImageButton signInButton, backFragmentButton, searchButton;
	public List<String> downloadPaths = new ArrayList<String>();

	NavigationManager navigator;

	private NewsReadDialog newsDialog;
	private SignInListener signInListener;

	private void requestPhoneStatePermission() {
		// Runtime permission requests exist only from API level M (23); older versions grant the
		// permission at install, and the request is made only when it is not yet granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 123);
			}
		}
	}
	
	public void startDownload(String downloadPath, String appName, String logoUrl) {
		System.out.println("downloadPath" + downloadPath);
		// Exact string match: "a.apk" and "a.apk?v=2" count as different downloads, while a
		// repeated identical path stops here with a dialog.
		for (String path : downloadPaths) {
			if (path.equals(downloadPath)) {
				CommonUtils.showDialog(this, appName + "正在下载列表中或已下载！");
				return;
			}
		}
		downloadPaths.add(downloadPath);
		NotificationManager mNotificationManager = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ApkDownloadHandler downloadHandler = new ApkDownloadHandler(this, mNotificationManager, appName);
		downloadHandler.loadLogo(this, logoUrl);
		downloadHandler.startDownload(downloadPath);
	}

	public void showNews(JSONObject newsInfo) {
		// Kept in a field so onBackPressed can close the dialog.
		newsDialog = new NewsReadDialog(this, newsInfo);
		newsDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (navigator.currentTab == 3
				&& navigator.isShowingFragment(this, RechargeFragment.class)) {
			// 充值后返回充值界面显示充值状态。
			RechargeFragment fragment = (RechargeFragment) getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
			// The cast relies on the isShowingFragment check for the fragment in the content
			// frame; requestCode and resultCode are not examined, only the Intent is passed on.
			fragment.handlePayResult(data);
		}
	}

	@Override
	public void onBackPressed() {
		// An open news dialog is closed first, before any tab-specific back handling.
		if (newsDialog != null && newsDialog.isShowing()) {
			newsDialog.dismiss();
		} else if (navigator.currentTab == 5 && 
				!navigator.isShowingFragment(this, LoginFragment.class)
				&& !navigator.isShowingFragment(this, MineFragment.class)) { 
			// On tab 5, any page other than the login or mine fragment is handled by the navigator
			// rather than by the default back behaviour.
			navigator.refreshCurrentFragment(this);
		} else if (navigator.currentTab == 4
				&& navigator.isShowingFragment(this, SearchFragment.class)) {
			// The search and gift-list fragments take back presses on their own tabs, with the
			// same cast precondition as onActivityResult.
			SearchFragment fragment = 
					(SearchFragment) getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
			fragment.goBack();
		} else if (navigator.currentTab == 1
				&& navigator.isShowingFragment(this, GameGiftListFragment.class)) {
			GameGiftListFragment fragment = 
					(GameGiftListFragment) getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
			fragment.goBack();
		} else {
			// Reached only when no earlier branch matched, so the framework's default back
			// handling runs last.
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The navigator and the public buttons are set before showHome so fragment code that reads
		// them finds them assigned.
		navigator = NavigationManager.getInstance();
		signInButton = (ImageButton) findViewById(R.id.main_sign_in_button);
		// 签到代码
		signInListener = new SignInListener(this);
		signInButton.setOnClickListener(signInListener);
		
		backFragmentButton = (ImageButton) findViewById(R.id.main_back_fragment_button);
		searchButton = (ImageButton) findViewById(R.id.main_search_button);

		navigator.currentTab = 0;
		navigator.showHome(this);

		requestPhoneStatePermission();
	}

	@Override
	protected void onDestroy() {
		// Stops the sign-in worker thread and detaches its result handler, so a late response does
		// not touch this destroyed activity.
		signInListener.shutdown();
		super.onDestroy();
	}

	public void onNavigationClick(View view) {
		// Restores the title bar that pages such as LoginFragment change, before switching tabs.
		backFragmentButton.setVisibility(View.GONE);
		signInButton.setVisibility(View.VISIBLE);
		// The icon, layout and text ids of each tab all lead to the same action; the title bar's
		// search button opens the find tab.
		switch (view.getId()) {
		case R.id.main_navigation_home:
		case R.id.navigation_home_layout:
		case R.id.navigation_home_text:
			navigator.showHome(this);
			break;
		case R.id.main_navigation_game:
		case R.id.navigation_game_layout:
		case R.id.navigation_game_text:
			navigator.showGame(this);
			break;
		case R.id.main_navigation_recharge:
		case R.id.navigation_recharge_layout:
		case R.id.navigation_recharge_text:
			navigator.showRecharge(this);
			break;
		case R.id.main_navigation_found:
		case R.id.navigation_find_layout:
		case R.id.navigation_find_text:
		case R.id.main_search_button:
			navigator.showFind(this);
			break;
		case R.id.main_navigation_mine:
		case R.id.navigation_mine_layout:
		case R.id.navigation_mine_text:
			navigator.showMine(this);
			break;
		}
	}

}
