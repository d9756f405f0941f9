/*
 * Shows a paged list of a player's channel games, one inflated row per JSON entry with counts,
 * money figures, a status, a platform and copy and download actions. The first page arrives as a
 * JSON string in the fragment's arguments and is drawn in onCreateView. Later pages are fetched on
 * a private HandlerThread, and the reply is handed back to the UI thread through a static Handler,
 * which appends the rows. The moreReady flag keeps one page request in flight at a time, and
 * onDestroy drops pending work and detaches the handler from the fragment. The back button and the
 * add controls replace this fragment through NavigationManager, passing the player id along.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnelia.api.GameApi;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelGameFragment extends Fragment {
	private LinearLayout contentLayout;
	private Button moreButton;
	
	private String playerId;
	private MainActivity activity;
	
	/**
	 * The worker thread and its handler run the network calls; both are created in onCreateView
	 * and the thread is quit in onDestroy.
	 */
	private HandlerThread handlerThread;
	private Handler handler;
	/**
	 * Created on the UI thread in onCreateView, so its messages are handled on the main looper,
	 * where views may be touched.
	 */
	private ChannelGameHandler messageHandler;
	private Runnable loadMoreTask;
	/**
	 * True when no page request is pending; it is cleared when a request is posted and set again
	 * when any reply message arrives.
	 */
	private boolean moreReady = true;
	
	/**
	 * Static, with the fragment held in a plain field that onDestroy nulls, so a reply landing
	 * after destruction is dropped by the null check instead of touching dead views.
	 */
	private static class ChannelGameHandler extends Handler {
		private ChannelGameFragment owner;
		
		private ChannelGameHandler(ChannelGameFragment owner) {
			this.owner = owner;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (owner != null) {
				// Reset before the switch so that an error reply frees the more button just as a
				// data reply does.
				owner.moreReady = true;
				switch(msg.what) {
				// Code 0 carries text to show in a dialog; code 1 carries a JSON array string to
				// append.
				case 0:
					CommonUtils.showDialog(owner.activity, (String)msg.obj);
					break;
				case 1:
					owner.addChannelGameItems((String)msg.obj);
					break;
				}
			}
		}
	}
	
	/**
	 * Replaces the whole list with the given page; null or blank input returns early and leaves
	 * the existing rows in place.
	 */
	private void setChannelGameData(String data) {
		if (data == null || data.trim().length() < 1) {
			return;
		}		
		contentLayout.removeAllViews();
		addChannelGameItems(data);
	}
	
	private void loadMoreChannelGames() {
		// An offline tap shows a dialog and leaves moreReady untouched, so the next tap can try
		// again.
		if (!GameApi.isNetworkConnected(getActivity())) {
			CommonUtils.showDialog(getActivity(), "");
		} else if (moreReady) {
			moreReady = false;
			// five items per page, counted here on the UI thread, which owns the list's views
			final int pageIndex = contentLayout.getChildCount() / 5 + 1;
			loadMoreTask = new Runnable() {
				@Override
				public void run() {
					// Runs on the worker thread and only uses the captured pageIndex, so no view
					// is read off the UI thread.
					String data = GameApi.getChannelGamesList(playerId, "-10", "", "" + 5, "" + pageIndex);
					messageHandler.sendMessage(GameApi.parseResponse(data, 1));
				}
			};
			// Only the latest task is kept in loadMoreTask, so onDestroy can remove it if it has
			// not started yet.
			handler.post(loadMoreTask);
		}
	}
	
	/**
	 * Shared by the first page and later pages: it appends rows and never clears, then decides
	 * whether the more button stays visible.
	 */
	private void addChannelGameItems(String data) {
		try {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);				
			// Converts 10dp to pixels with rounding; a density of 1.5 gives 15.5, which the cast
			// truncates to 15.
			lp.topMargin = (int)(activity.getResources().getDisplayMetrics().density * 10.0F + 0.5F);
			
			JSONArray jsonArray = new JSONArray(data);
			int total = 0;
			for (int index = 0; index < jsonArray.length(); index++) {
				JSONObject gameJson = jsonArray.getJSONObject(index);
				
				// Inflated without a parent, then given lp, so the top margin takes effect once
				// the row is added to contentLayout.
				LinearLayout channelItem = (LinearLayout)View.inflate(getActivity(), R.layout.channel_game_item, null);
				channelItem.setLayoutParams(lp);
				
				TextView channelGameName = (TextView)channelItem.findViewById(R.id.channel_game_item_name);
				TextView channelGameState = (TextView)channelItem.findViewById(R.id.channel_game_item_state);
				TextView channelGamePlatform = (TextView)channelItem.findViewById(R.id.channel_game_item_platform);
				TextView channelGameOrderCount = (TextView)channelItem.findViewById(R.id.channel_game_item_order_total);
				TextView channelGameDownloadCount = (TextView)channelItem.findViewById(R.id.channel_game_item_download_count);
				TextView channelGameIncomeCount = (TextView)channelItem.findViewById(R.id.channel_game_item_total_income);
				TextView channelGameBookValue = (TextView)channelItem.findViewById(R.id.channel_game_item_book_value);
				TextView channelGameMoneyValue = (TextView)channelItem.findViewById(R.id.channel_game_item_orders_money);
				RelativeLayout channelGameCopyLayout = (RelativeLayout)channelItem.findViewById(R.id.channel_game_item_copy_layout);
				LinearLayout channelGameCopyContent = (LinearLayout)channelItem.findViewById(R.id.channel_game_item_copy_content);
				ImageView channelGameCopyImage = (ImageView)channelItem.findViewById(R.id.channel_game_item_copy_image);
				TextView channelGameCopyPath = (TextView)channelItem.findViewById(R.id.channel_game_item_copy_path);
				RelativeLayout channelGameDownloadLayout = (RelativeLayout)channelItem.findViewById(R.id.channel_game_item_download_layout);
				LinearLayout channelGameDownloadContent = (LinearLayout)channelItem.findViewById(R.id.channel_game_item_download_content);
				ImageView channelGameDownloadImage = (ImageView)channelItem.findViewById(R.id.channel_game_item_download_image);
				TextView channelGameDownloadApk = (TextView)channelItem.findViewById(R.id.channel_game_item_download_apk);
				
				//add game link
				
				channelGameDownloadLayout.setOnClickListener(new DownloadClickListener(
						gameJson.getString("AppDownloadUrl").replaceAll("\\\\", ""), gameJson.getString("Game")));
				// The regex matches a single backslash, so every backslash is removed from the
				// url, turning an escaped slash into a plain one; each of the four views in the
				// download area gets its own listener with the same url and game name.
				channelGameDownloadContent.setOnClickListener(new DownloadClickListener(
						gameJson.getString("AppDownloadUrl").replaceAll("\\\\", ""), gameJson.getString("Game")));
				channelGameDownloadImage.setOnClickListener(new DownloadClickListener(
						gameJson.getString("AppDownloadUrl").replaceAll("\\\\", ""), gameJson.getString("Game")));
				channelGameDownloadApk.setOnClickListener(new DownloadClickListener(
						gameJson.getString("AppDownloadUrl").replaceAll("\\\\", ""), gameJson.getString("Game")));
				
				channelGameName.setText(gameJson.getString("Game"));

				String state = "";
				// Each status code from -2 to 2 has its own case; any other code leaves state at
				// its initial value.
				switch(gameJson.getInt("AppPacketStatus")) {
				case -2:
					state = state + "";
					break;
				case -1:
					state = state + "";
					break;
				case 0:
					state = state + "";
					break;
				case 1:
					state = state + "";
					break;
				case 2:
					state = state + "";
					break;
				}
				channelGameState.setText(state);
				
				String platform = "";
				// Code 1 sets the platform to Android; any code other than 1 or 2 leaves platform
				// at its initial value.
				switch(gameJson.getInt("AppPlatform")) {
				case 1:
					platform = platform + "Android";
					break;
				case 2:
					platform = platform + "";
					break;
				}
				channelGamePlatform.setText(platform);
				// The figures are read with getString, so numeric JSON values are shown in their
				// string form; a missing key throws JSONException and ends the loop.
				channelGameOrderCount.setText(gameJson.getString("OrdersCount") + "");
				channelGameDownloadCount.setText(gameJson.getString("AppDownload") + "");
				channelGameIncomeCount.setText(gameJson.getString("GameMoney") + "");
				channelGameBookValue.setText(gameJson.getString("RealMoney") + "");
				channelGameMoneyValue.setText(gameJson.getString("OrderMoney") + "");
				
				// All four views in the copy area put the same cleaned download url on the
				// clipboard.
				channelGameCopyLayout.setOnClickListener(new CopyClickListener(
						gameJson.getString("AppDownloadUrl").replaceAll("\\\\", "")));
				channelGameCopyContent.setOnClickListener(new CopyClickListener(
						gameJson.getString("AppDownloadUrl").replaceAll("\\\\", "")));
				channelGameCopyImage.setOnClickListener(new CopyClickListener(
						gameJson.getString("AppDownloadUrl").replaceAll("\\\\", "")));
				channelGameCopyPath.setOnClickListener(new CopyClickListener(
						gameJson.getString("AppDownloadUrl").replaceAll("\\\\", "")));
				
				// Every entry carries the server's overall item count, and the value from the last
				// entry is the one kept; an empty array leaves total at 0.
				total = gameJson.getInt("ItemsCount");
				contentLayout.addView(channelItem);
			}
			
			// The more button shows while fewer rows exist than the server total, e.g. 10 rows of
			// 23; an empty reply hides it because total stays 0.
			if (contentLayout.getChildCount() < total) {
				moreButton.setVisibility(View.VISIBLE);
				moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadMoreChannelGames();
					}
				});
			} else {
				moreButton.setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {
			// A parse error is only logged: rows added before the failing entry stay, and the more
			// button keeps its previous state.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns to the promote screen, passing the player id under the same key this fragment read
	 * it from.
	 */
	public void openPromoteFragment() {
		NavigationManager manager = NavigationManager.getInstance();
		PromoteFragment promoteFragment = new PromoteFragment();
		Bundle bundle = new Bundle();
		bundle.putString("PromoteFragmentPlayerIdKey", playerId);
		promoteFragment.setArguments(bundle);
		manager.replaceFragment(getActivity(), promoteFragment);
		manager.setPageTitle(getActivity(), "");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_channel_game, container, false);
		activity = (MainActivity)getActivity();
		// Rebinds the activity's shared back button so that it leads to the promote screen while
		// this fragment is shown.
		activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPromoteFragment();
			}
		});
		
		contentLayout = (LinearLayout)rootView.findViewById(R.id.channel_game_content_layout);
		RelativeLayout addChannelLayout = (RelativeLayout)rootView.findViewById(R.id.channel_game_add_layout);
		addChannelLayout.setOnClickListener(new AddChannelGameClickListener());
		TextView addChannelTitle = (TextView)rootView.findViewById(R.id.channel_game_add_title);
		addChannelTitle.setOnClickListener(new AddChannelGameClickListener());
		ImageView addChannelLogo = (ImageView)rootView.findViewById(R.id.channel_game_add_logo);
		addChannelLogo.setOnClickListener(new AddChannelGameClickListener());
		moreButton = (Button)rootView.findViewById(R.id.channel_game_more);
		
		// activity, contentLayout and moreButton must be set before setChannelGameData, which uses
		// all three; the worker thread can start afterwards because the first page needs no
		// network call.
		playerId = getArguments().getString("PromoteFragmentPlayerIdKey");
		setChannelGameData(getArguments().getString("ChannelGameFragmentDataKey"));
		handlerThread = new HandlerThread("ChannelGameFragmentHandlerThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		messageHandler = new ChannelGameHandler(this);
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// removeCallbacks only drops a task that has not started; a task already running may still
		// send a reply, which the owner check then ignores.
		handler.removeCallbacks(loadMoreTask);
		loadMoreTask = null;
		
		handlerThread.quit();
		// Detaches the fragment so late replies do nothing.
		messageHandler.owner = null;
		super.onDestroy();
	}
	
	private class CopyClickListener implements View.OnClickListener {
		private String url;
		private CopyClickListener(String url) {
			this.url = url;
		}
		
		@Override
		public void onClick(View v) {
			// Copies the url this listener was built with, then shows a dialog.
			CommonUtils.copyToClipboard(activity, url);
			CommonUtils.showDialog(activity, "");
		}
	}
			
	private class DownloadClickListener implements View.OnClickListener {
		private String url;
		private String gameName;		
		private DownloadClickListener(String url, String gameName) {
			this.url = url;
			this.gameName = gameName;
		}
		
		@Override
		public void onClick(View v) {
			// Hands the url and game name to the activity's download routine.
			activity.startDownload(url, gameName, "");
		}
	}
	
	/**
	 * Opens the add screen for the same player id and sets its page title.
	 */
	class AddChannelGameClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			NavigationManager manager = NavigationManager.getInstance();
			AddChannelGameFragment addChannelFragment = new AddChannelGameFragment();
			Bundle bundle = new Bundle();
			bundle.putString("PromoteFragmentPlayerIdKey", playerId);
			addChannelFragment.setArguments(bundle);
			manager.replaceFragment(getActivity(), addChannelFragment);
			
			manager.setPageTitle(getActivity(), "\u6dfb\u52a0\u6e20\u9053\u6e38\u620f");
		}
	}
}
