/*
 * Lists a player's child channels, each row showing a name, a masked phone number and a lock
 * button, and pages in five rows at a time. The initial data comes from the arguments. Paging,
 * locking and reloading run on a HandlerThread, and the replies reach the UI thread through a
 * static Handler that switches on the message code: 1 appends rows, 2 replaces the list, and 4
 * confirms a lock and triggers a reload. moreReady limits paging to one request at a time, and
 * onDestroy removes pending tasks, quits the thread and detaches the handler.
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

public class ChildChannelFragment extends Fragment {

	private LinearLayout contentLayout;
	private Button moreButton;
	private String playerId;
	private MainActivity activity;
	
	private HandlerThread handlerThread;
	private Handler workerHandler;
	private ChildChannelHandler messageHandler;
	private Runnable loadMoreTask;
	private Runnable lockTask;
	private Runnable reloadTask;
	/**
	 * Only page requests check and clear this flag, but any reply sets it back, including lock and
	 * reload replies.
	 */
	private boolean moreReady = true;
		
	/**
	 * Static, with the fragment held in a field that onDestroy nulls, so replies arriving after
	 * destruction are ignored.
	 */
	private static class ChildChannelHandler extends Handler {
		private ChildChannelFragment owner;
		
		private ChildChannelHandler(ChildChannelFragment owner) {
			this.owner = owner;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (owner != null) {
				owner.moreReady = true;
				switch(msg.what) {
				case 0:
					CommonUtils.showDialog(owner.activity, (String)msg.obj);
					break;
				case 1:
					owner.addChildChannelItems((String)msg.obj);
					break;
				// Code 2 is the reload reply and replaces every row.
				case 2:
					owner.setChildChannelData((String)msg.obj);
					break;
				// After a lock, a dialog is shown and the first page is fetched again so that the
				// rows are redrawn with their new lock state.
				case 4:
					CommonUtils.showDialog(owner.activity, "");
					owner.reloadChildChannels();
					break;
				}
			}
		}
	}
	
	/**
	 * Null or empty data keeps the current rows; any other string clears them first, so a string
	 * that fails to parse leaves an empty list.
	 */
	private void setChildChannelData(String data) {
		if(data == null || data.length() < 1){
			return;
		}
		contentLayout.removeAllViews();
		addChildChannelItems(data);
	}
	
	private void reloadChildChannels() {
		// When offline, the reload is skipped without any dialog.
		if (!GameApi.isNetworkConnected(activity)) {
			return;
		} else {
			reloadTask = new Runnable() {
				@Override
				public void run() {
					// Always asks for page 1 with 10 items, so after a reload at most ten rows are
					// shown and further pages come from the more button.
					String data = GameApi.getChannelsList(playerId, "", "" + 10, "1");
					messageHandler.sendMessage(GameApi.parseResponse(data, 2));
				}
			};
			workerHandler.post(reloadTask);
		}
	}
	
	private void addChildChannelItems(String data) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts 10dp to pixels with rounding; for example, a density of 2 gives 20.5, which is
		// cast to 20.
		lp.topMargin = (int)(
				this.activity.getResources().getDisplayMetrics().density * 10.0F + 0.5F);
		
		int total = 0;
		try {
			JSONArray jsonArray = new JSONArray(data);
			for (int i = 0; i < jsonArray.length(); i++){
				RelativeLayout childChannelItem = (RelativeLayout)View.inflate(getActivity(), R.layout.child_channel_item, null);
				childChannelItem.setLayoutParams(lp);
				
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				Button childChannelLock = (Button)childChannelItem.findViewById(R.id.child_channel_item_lock);
				TextView childChannelName = (TextView)childChannelItem.findViewById(R.id.child_channel_item_name);
				TextView childChannelPhone = (TextView)childChannelItem.findViewById(R.id.child_channel_item_phone);
				TextView childChannelState = (TextView)childChannelItem.findViewById(R.id.child_channel_item_state);
				
				// Captured per row so that each lock button acts on its own child player.
				final String childPlayerId = jsonObject.getString("PlayerID");
				
				childChannelLock.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button button = (Button)v;
						// The button's current text decides between showing a dialog and sending a
						// lock request, so the label set below also serves as the row's state.
						if (button.getText().toString().trim().equals("")) {
							CommonUtils.showDialog(activity, "");
						} else {
							lockChildChannel(childPlayerId);
						}
					}
				});
				// The Lock flag picks the texts for the button and the state; getBoolean throws
				// JSONException if the key is missing.
				if (jsonObject.getBoolean("Lock")) {
					childChannelLock.setText("");
					childChannelState.setText("");
				} else {
					childChannelLock.setText("");
					childChannelState.setText("");
				}
				childChannelName.setText(jsonObject.getString("Loginname"));
				
				String phone = jsonObject.getString("PhoneNumber").trim();
				// Masking example: 12345678901 becomes 123****8901, and exactly seven characters
				// leave 123****; one to six characters are shown unchanged, and an empty value
				// gets a fixed placeholder text.
				if (phone.length() < 1) {
					phone = "\u624b\u673a\u53f7\u7801\uff1a\u672a\u7ed1\u5b9a";
				} else if (phone.length() >= 7) {
					// mask the middle digits of the phone number
					phone = "" + phone.substring(0, 3) + "****" + phone.substring(7);
				}
				childChannelPhone.setText(phone);
				
				// Each entry carries the overall count, and the last entry's value is the one
				// kept; an empty array leaves total at 0, which hides the more button.
				total = jsonObject.getInt("ItemsCount");
				contentLayout.addView(childChannelItem);
			}
			if (contentLayout.getChildCount() < total) {
				moreButton.setVisibility(View.VISIBLE);
				moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadMoreChildChannels();
					}
				});
			} else {
				moreButton.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			// A parse error is only logged, and rows added before it remain.
			e.printStackTrace();
		}
	}
	
	private void loadMoreChildChannels() {
		if (!GameApi.isNetworkConnected(activity)) {
			CommonUtils.showDialog(activity, "");
		} else if (moreReady) {
			moreReady = false;
			// five items per page, counted here on the UI thread, which owns the list's views
			final int pageIndex = contentLayout.getChildCount() / 5 + 1;
			loadMoreTask = new Runnable() {
				@Override
				public void run() {
					// Uses the same call as the reload, but with a page size of 5 and the computed
					// page.
					String data = GameApi.getChannelsList(playerId, "", "" + 5, "" + pageIndex);
					messageHandler.sendMessage(GameApi.parseResponse(data, 1));
				}
			};
			workerHandler.post(loadMoreTask);
		}
	}
	
	/**
	 * Each tap that passes the text check posts its own request, since moreReady does not gate
	 * locking; the reply with code 4 triggers the reload.
	 */
	private void lockChildChannel(final String childPlayerId) {
		if (!GameApi.isNetworkConnected(activity)) {
			CommonUtils.showDialog(this.activity, "");
		} else {
			lockTask = new Runnable() {
				@Override
				public void run() {
					String data = GameApi.lockChannel(playerId, childPlayerId);
					messageHandler.sendMessage(GameApi.parseResponse(data, 4));
				}
			};
			// Only the latest lock task is kept in lockTask for removal in onDestroy.
			workerHandler.post(lockTask);
		}
	}
	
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
		View view = inflater.inflate(R.layout.fragment_child_channel, container, false);
		activity = (MainActivity)getActivity();
		activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPromoteFragment();
			}
		});
		
		contentLayout = (LinearLayout)view.findViewById(R.id.child_channel_content_layout);
		moreButton = (Button)view.findViewById(R.id.child_channel_more);
		RelativeLayout addChildChannelLayout = (RelativeLayout)view.findViewById(R.id.child_channel_add_layout);
		addChildChannelLayout.setOnClickListener(new AddChildChannelClickListener());
		TextView addChildChannelTitle = (TextView)view.findViewById(R.id.child_channel_add_title);
		addChildChannelTitle.setOnClickListener(new AddChildChannelClickListener());
		ImageView addChildChannelLogo = (ImageView)view.findViewById(R.id.child_channel_add_logo);
		addChildChannelLogo.setOnClickListener(new AddChildChannelClickListener());
		
		playerId = getArguments().getString("PromoteFragmentPlayerIdKey");
		// moreButton, contentLayout and activity must be set before this call, which uses them to
		// build the first rows.
		setChildChannelData(getArguments().getString("ChildChannelFragmentDataKey"));
		handlerThread = new HandlerThread("ChildChannelFragmentHandlerThread");
		handlerThread.start();
		workerHandler = new Handler(handlerThread.getLooper());
		messageHandler = new ChildChannelHandler(this);
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Only the most recent task of each kind is removed; quit then discards anything still
		// queued, including earlier tasks that are no longer referenced.
		workerHandler.removeCallbacks(loadMoreTask);
		workerHandler.removeCallbacks(lockTask);
		workerHandler.removeCallbacks(reloadTask);
		loadMoreTask = null;
		lockTask = null;
		reloadTask = null;
		handlerThread.quit();
		// Detaches the fragment so late replies do nothing.
		messageHandler.owner = null;
		super.onDestroy();
	}
	
	/**
	 * Opens the add screen with the same player id and sets its page title.
	 */
	private class AddChildChannelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			NavigationManager manager = NavigationManager.getInstance();
			AddChildChannelFragment addChildChannelFragment = new AddChildChannelFragment();
			Bundle bundle = new Bundle();
			bundle.putString("PromoteFragmentPlayerIdKey", playerId);
			addChildChannelFragment.setArguments(bundle);
			manager.replaceFragment(getActivity(), addChildChannelFragment);
			
			manager.setPageTitle(getActivity(), "");
		}
	}
}
