/*
 * Drives the home screen: an auto-advancing banner pager, four quick buttons, a notice list and a
 * hot-game list. setup must run first, on a thread with a Looper: it starts a HandlerThread whose
 * handler runs every fetch, parse and icon download, while MessageHandler instances on the calling
 * thread receive the results by their what code and update the views. Each section is drawn first
 * from the static in-memory strings or the persisted WebServiceCache response, with placeholder
 * rows when neither exists, and is then refreshed through GameApi. release undoes setup.
 */
package com.galnelia.custom;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnelia.fragment.GameGiftListFragment;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galnelia.api.GameApi;
import com.galnelia.dialog.VersionUpdateDialog;
import com.galnelia.data.GameItem;
import com.galnelia.data.WebServiceCache;
import com.galnelia.navigation.NavigationManager;

public class HomeUiController
{
	private ViewPager bannerPager;
	/**
	 * Page the next timer tick shows; it is advanced on Timer threads and reset to 0 once it
	 * reaches the adapter's page count.
	 */
	private AtomicInteger bannerIndex = new AtomicInteger(0);
	private LinearLayout noticeLayout, hotGameLayout;
	private DisplayMetrics displayMetrics;
	private Activity activity;
	private LinearLayout.LayoutParams noticeItemParams, hotGameItemParams;

	/**
	 * Null while auto-advance is paused; each restart creates a new Timer because a cancelled one
	 * cannot be scheduled again.
	 */
	private Timer bannerTimer;
	private HandlerThread handlerThread;
	/**
	 * Bound to handlerThread's Looper and null until setup runs, so every loader needs setup
	 * first.
	 */
	public Handler handler;
	/**
	 * Cleared when a load-more request starts and set again by addHotGameItems, which keeps at
	 * most one such request queued or running.
	 */
	private boolean canLoadMore = true;
	/**
	 * Kept so release can remove them from the handler queue if they have not started yet.
	 */
	private Runnable bannerTask, rollAdTask, noticeTask, hotGamesFetchTask, hotGamesTask, moreGamesTask,
			checkUpdateTask;

	// HTTP data cached in memory.
	private static String cachedBannerData = null;
	private static String cachedNoticeData = null;
	private static String cachedHotGameData = null;

	/**
	 * Static and set before the request is sent, so the update check runs at most once while the
	 * class stays loaded, even when that request fails.
	 */
	private static boolean updateChecked = false;

	/**
	 * Receives results posted by the worker tasks on the thread that created it and routes them by
	 * what: 0 and 1 carry banner pages, 2 notice JSON, 3 and 4 a replacement hot-game list, 5
	 * games to append, 6 version JSON. The casts rely on each sender putting the matching type in
	 * obj.
	 */
	private static class MessageHandler extends Handler
	{
		private HomeUiController owner;

		private MessageHandler(HomeUiController controller)
		{
			owner = controller;
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Code 1 carries cached banners: after showing them a network fetch follows, and
				// its result comes back as 0, so it does not fetch again.
				case 1:
					owner.setBannerImages((List<GameThumbnail>) msg.obj);
					owner.loadRollAd();
					break;
				case 0:
					owner.setBannerImages((List<GameThumbnail>) msg.obj);
					break;
				case 2:
					owner.showNotices((String) msg.obj);
					break;
				case 3:
					owner.showHotGames((List<GameItem>) msg.obj);
					break;
				// Same pattern for hot games: cached items are shown, then the network result
				// returns as 3, which only replaces the rows.
				case 4:
					owner.showHotGames((List<GameItem>) msg.obj);
					owner.loadHotGames();
					break;
				case 5:
					owner.addHotGameItems((List<GameItem>) msg.obj);
					break;
				case 6:
					owner.checkAppUpdate((String) msg.obj);
					break;
			}
		}
	}

	/**
	 * Here what is a page index, not a message type.
	 */
	private static class BannerHandler extends Handler
	{
		private HomeUiController owner;

		private BannerHandler(HomeUiController controller)
		{
			owner = controller;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Ticks can still be queued after release sets bannerPager to null, and they are
			// dropped then.
			if (owner.bannerPager != null) owner.bannerPager.setCurrentItem(msg.what, true);
		}
	}

	public HomeUiController(Activity activity, DisplayMetrics displayMetrics)
	{
		this.displayMetrics = displayMetrics;
		this.activity = activity;
	}

	/**
	 * Replaces the whole adapter with one button per thumbnail; a thumbnail whose download failed
	 * holds a null bitmap.
	 */
	private void setBannerImages(List<GameThumbnail> thumbnails)
	{
		List<View> views = new ArrayList<View>();
		for (GameThumbnail thumbnail : thumbnails)
		{
			ImageButton imgButton = new ImageButton(activity);
			imgButton.setBackgroundDrawable(new BitmapDrawable(thumbnail.getIcon()));
			views.add(imgButton);
		}
		if (bannerPager != null) bannerPager.setAdapter(new ViewPagerAdapter(views));
	}

	private void initBanner(View rootView)
	{
		bannerPager = (ViewPager) rootView.findViewById(R.id.banner_view_pager);

		// Height follows width in a fixed 304/648 proportion: a 1080 px wide screen gives 1080 *
		// 304 / 648 = 506 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayMetrics.widthPixels,
				displayMetrics.widthPixels * 304 / 648);
		bannerPager.setLayoutParams(params);
		// Auto-advance starts before any adapter exists; until one does, the tick skips the
		// wrap-around check.
		startBannerTimer();
		loadBanner();
		// A touch pauses auto-advance and lifting the finger restarts it; returning false leaves
		// the swipe itself to the pager.
		bannerPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
						startBannerTimer();
						break;
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						stopBannerTimer();
						break;
				}
				return false;
			}
		});
	}

	private void showHotGames(List<GameItem> items)
	{
		// Removes placeholder rows or an older list before the new items are added.
		hotGameLayout.removeAllViews();
		addHotGameItems(items);
	}

	private void initQuickButtons(View rootView)
	{

		int buttonMargin = activity.getResources().getDimensionPixelSize(R.dimen.app_home_buttons_margin);
		// Each button takes half the screen width less both margins, and its height keeps a
		// 218:537 proportion: for 1080 px and margins of 20 and 10 px, the width is 540 - 20 - 10
		// = 510 and the height is 510 * 218 / 537 = 207.
		int actualWidth = (displayMetrics.widthPixels / 2)
				- activity.getResources().getDimensionPixelSize(R.dimen.activity_main_title_margin) - buttonMargin;
		int actualHeight = (actualWidth * 218) / 537;

		ImageButton game = (ImageButton) rootView.findViewById(R.id.home_hotspot_image_button);
		game.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NavigationManager.getInstance().showGame(activity);
			}
		});

		ImageButton gift = (ImageButton) rootView.findViewById(R.id.home_gift_image_button);
		gift.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NavigationManager manager = NavigationManager.getInstance();
				GameGiftListFragment fragment = new GameGiftListFragment();

				Bundle bundle = new Bundle();
				bundle.putInt("GameGiftListFragmentLastFragmentKey", 0);
				fragment.setArguments(bundle);

				manager.replaceFragment(activity, fragment);
				manager.setPageTitle(activity, "游戏礼包");
			}
		});

		ImageButton h5Game = (ImageButton) rootView.findViewById(R.id.home_h5_image_button);
		ImageButton group = (ImageButton) rootView.findViewById(R.id.home_group_image_button);

		// All four buttons get the same size, but only game and gift receive click handlers here.
		game.setLayoutParams(new RelativeLayout.LayoutParams(actualWidth, actualHeight));
		gift.setLayoutParams(new RelativeLayout.LayoutParams(actualWidth, actualHeight));
		h5Game.setLayoutParams(new RelativeLayout.LayoutParams(actualWidth, actualHeight));
		group.setLayoutParams(new RelativeLayout.LayoutParams(actualWidth, actualHeight));
	}

	/**
	 * Inflates and appends one row per item without clearing the layout, then sets canLoadMore
	 * again; showHotGames also passes through here, so every hot-game message, codes 3 to 5,
	 * re-enables load-more.
	 */
	private void addHotGameItems(List<GameItem> items)
	{
		for (GameItem item : items)
		{
			RelativeLayout gameView = (RelativeLayout) View.inflate(activity, R.layout.home_game_item_model, null);
			gameView.setLayoutParams(hotGameItemParams);

			TextView gameTitle = (TextView) gameView.findViewById(R.id.home_game_item_title);
			gameTitle.setText(item.getName());

			TextView gameSubtitle = (TextView) gameView.findViewById(R.id.home_game_item_type);
			gameSubtitle.setText(item.getGameType());

			TextView gameSizeAndCount = (TextView) gameView.findViewById(R.id.home_game_item_size_count);
			// The shown count adds the server's base figure to the real downloads, so 1000 + 25
			// shows 1025.
			int downloadCount = item.getDownloadBaseCount() + item.getDownloadCount();

			gameSizeAndCount.setText("大小:" + item.getSetupSize() + "\t下载次数:" + downloadCount);

			ImageView gameIcon = (ImageView) gameView.findViewById(R.id.home_game_item_icon);
			gameIcon.setImageBitmap(item.getIcon());

			Button downloadButton = (Button) gameView.findViewById(R.id.home_game_item_download);
			// The click casts the Activity to MainActivity, so this needs that Activity type; each
			// button captures its own item.
			downloadButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((MainActivity) activity).startDownload(item.getDownloadPath(), item.getName(),
							item.getLogoUrl());
				}
			});

			hotGameLayout.addView(gameView);
		}
		canLoadMore = true;
	}

	private void initNotice(View rootView)
	{
		noticeLayout = (LinearLayout) rootView.findViewById(R.id.home_game_notice_layout);
		noticeItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// With notices already in memory they are shown at once; otherwise four placeholder rows
		// (i from 0 to 3) hold the space until a persisted response or the network fills it.
		// Either way a network refresh follows.
		if (cachedNoticeData != null)
		{
			showNotices(cachedNoticeData);
			loadNotices();
		}
		else
		{
			for (int i = 0; i <= 3; i++)
			{
				RelativeLayout noticeView = (RelativeLayout) View.inflate(activity, R.layout.game_notice_list_item,
						null);
				noticeView.setLayoutParams(noticeItemParams);
				noticeLayout.addView(noticeView);
			}
			String response = WebServiceCache.loadResponse(activity, "asyx_home_webservice",
					"getHomeGameNoticeData");
			// A saved response equal to "value_null" counts as no data, and the placeholders stay.
			if (response != null && !response.trim().equals("value_null")) showNotices(response);
			loadNotices();
		}
	}

	private void checkAppUpdate(String json)
	{
		// Shows the dialog only when the server's Version is greater than the installed
		// versionCode; an equal or older version does nothing, and a parse failure is only logged.
		PackageManager pm = activity.getPackageManager();
		try
		{
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			try
			{
				JSONObject root = new JSONObject(json);
				if (root.getInt("Version") > pi.versionCode)
				{
					String url = root.getString("DownloadPath");
					// Every backslash is removed from the download path before the dialog gets it.
					VersionUpdateDialog dialog = new VersionUpdateDialog(activity, url.replaceAll("\\\\", ""));
					dialog.show();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Downloads each banner image in turn, so it runs only inside handler-thread tasks. Any JSON
	 * error discards every item parsed so far and returns null; callers then send no message and
	 * the current pages stay.
	 */
	private List<GameThumbnail> parseBannerItems(String json)
	{
		List<GameThumbnail> items = null;
		try
		{
			JSONArray array = new JSONArray(json);
			items = new ArrayList<GameThumbnail>();
			for (int i = 0; i < array.length(); i++)
			{
				String contents = array.getJSONObject(i).toString();
				// Every backslash in the serialized object is removed before it is parsed again,
				// so the strings read below contain none.
				JSONObject game = new JSONObject(contents.replaceAll("\\\\", ""));

				String gameId = game.getString("GameId");
				String imageUrl = game.getString("ImageUrl");
				items.add(new GameThumbnail(gameId, GameThumbnail.downloadIcon(activity, imageUrl)));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			items = null;
		}
		return items;
	}

	private void initHotGames(View rootView)
	{
		hotGameLayout = (LinearLayout) rootView.findViewById(R.id.home_hot_game_layout);
		hotGameItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Cached text is parsed on the handler thread because parseGames downloads icons; message
		// 4 shows the games and then fetches fresh ones.
		if (cachedHotGameData != null)
		{
			final MessageHandler messageHandler = new MessageHandler(this);
			hotGamesTask = new Runnable()
			{
				@Override
				public void run()
				{
					List<GameItem> items = parseGames(cachedHotGameData);
					Message message = new Message();
					message.what = 4;
					message.obj = items;
					messageHandler.sendMessage(message);
				}
			};
			handler.post(hotGamesTask);
		}
		else
		{
			// Without cached text, three placeholder rows are shown, then a saved response is used
			// the way the cache would be, and the network is asked directly only when no saved
			// data exists.
			RelativeLayout firstPlaceholder = (RelativeLayout) View.inflate(activity, R.layout.home_game_item_model, null);
			firstPlaceholder.setLayoutParams(hotGameItemParams);
			hotGameLayout.addView(firstPlaceholder);

			RelativeLayout secondPlaceholder = (RelativeLayout) View.inflate(activity, R.layout.home_game_item_model, null);
			secondPlaceholder.setLayoutParams(hotGameItemParams);
			hotGameLayout.addView(secondPlaceholder);

			RelativeLayout thirdPlaceholder = (RelativeLayout) View.inflate(activity, R.layout.home_game_item_model, null);
			thirdPlaceholder.setLayoutParams(hotGameItemParams);
			hotGameLayout.addView(thirdPlaceholder);

			final String hotGameData = WebServiceCache.loadResponse(activity, "asyx_home_webservice",
					"getHomeHotGameData");
			if (hotGameData != null && !hotGameData.trim().equals("value_null"))
			{
				final MessageHandler messageHandler = new MessageHandler(this);
				hotGamesTask = new Runnable()
				{
					@Override
					public void run()
					{
						List<GameItem> items = parseGames(hotGameData);
						Message message = new Message();
						message.what = 4;
						message.obj = items;
						messageHandler.sendMessage(message);
					}
				};
				handler.post(hotGamesTask);
			}
			else
			{
				loadHotGames();
			}
		}
	}

	private void showNotices(String json)
	{
		// Text shorter than three trimmed characters, such as "[]" or an empty string, leaves the
		// current rows untouched.
		if (json == null || json.trim().length() < 3) return;
		noticeLayout.removeAllViews();
		try
		{
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++)
			{
				RelativeLayout noticeView = (RelativeLayout) View.inflate(activity, R.layout.game_notice_list_item,
						null);
				noticeView.setLayoutParams(noticeItemParams);
				JSONObject object = array.getJSONObject(i);

				final TextView noticeTitle = (TextView) noticeView.findViewById(R.id.game_notice_item_title);
				noticeTitle.setText(object.getString("NewsTitle"));

				final TextView noticeSummary = (TextView) noticeView.findViewById(R.id.game_notice_item_summary);
				noticeSummary.setText(object.getString("CoverFont"));

				String createDate = object.getString("CreateDate");
				// CreateDate is read as epoch milliseconds and formatted in the default time zone,
				// so "86400000" shows 1970-01-02 in a UTC zone.
				Long longDate = Long.valueOf(createDate);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
				Date date = new Date(longDate);

				TextView noticeDate = (TextView) noticeView.findViewById(R.id.game_notice_time_view);
				noticeDate.setText(formatter.format(date));

				// The row and each of its text views get their own listener built from the same
				// object, so a tap on any of them is handled alike.
				noticeView.setOnClickListener(new ItemClickListener((MainActivity) activity, object));
				noticeTitle.setOnClickListener(new ItemClickListener((MainActivity) activity, object));
				noticeSummary.setOnClickListener(new ItemClickListener((MainActivity) activity, object));
				noticeDate.setOnClickListener(new ItemClickListener((MainActivity) activity, object));
				noticeLayout.addView(noticeView);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Unlike parseBannerItems, it keeps the items parsed before a JSON error and never returns
	 * null; each item's icon is downloaded here, blocking the calling thread.
	 */
	private List<GameItem> parseGames(String json)
	{
		List<GameItem> items = new ArrayList<GameItem>();
		try
		{
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				GameItem item = new GameItem(object.getString("GameName"), object.getString("GameLogo"),
						object.getString("GameId"), object.getString("SetupSize"), object.getString("GameType"),
						object.getInt("DownloadBaseCount"), object.getInt("DownloadCount"),
						object.getString("DownloadPath"));
				item.setIcon(GameThumbnail.downloadIcon(activity, item.getLogoUrl()));
				items.add(item);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Sends the current index to BannerHandler at once and then every 3000 ms from a daemon Timer;
	 * with three pages the pager visits 0, 1, 2, 0.
	 */
	private void startBannerTimer()
	{
		// Created here so its messages arrive on the thread that calls startBannerTimer.
		final BannerHandler bannerHandler = new BannerHandler(this);
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				if (bannerPager != null)
				{
					bannerHandler.sendEmptyMessage(bannerIndex.get());
					bannerIndex.incrementAndGet();
					if (bannerPager.getAdapter() != null && bannerIndex.get() >= bannerPager.getAdapter().getCount())
						bannerIndex.getAndSet(0);
				}
			}
		};
		bannerTimer = new Timer(true);
		bannerTimer.schedule(task, 0, 3000);
	}

	private void stopBannerTimer()
	{
		if (bannerTimer != null)
		{
			bannerTimer.cancel();
			// Setting the field to null lets a later start create a fresh Timer and makes a second
			// stop do nothing.
			bannerTimer = null;
		}
	}

	private void loadBanner()
	{
		// Cached banner text is parsed on the handler thread and sent as 1, so the cached pages
		// appear first and a network fetch follows.
		if (cachedBannerData != null)
		{
			final MessageHandler messageHandler = new MessageHandler(this);
			bannerTask = new Runnable()
			{
				@Override
				public void run()
				{
					List<GameThumbnail> thumbnails = parseBannerItems(cachedBannerData);
					if (thumbnails != null)
					{
						Message message = new Message();
						message.what = 1;
						message.obj = thumbnails;
						messageHandler.sendMessage(message);
					}
				}
			};
			handler.post(bannerTask);
		}
		else
		{
			// Otherwise three bundled images serve as placeholder pages right away.
			List<View> views = new ArrayList<View>();
			ImageButton firstButton = new ImageButton(activity);
			firstButton.setBackgroundResource(R.drawable.adver_game1);
			views.add(firstButton);

			ImageButton secondButton = new ImageButton(activity);
			secondButton.setBackgroundResource(R.drawable.adver_game2);
			views.add(secondButton);

			ImageButton thirdButton = new ImageButton(activity);
			thirdButton.setBackgroundResource(R.drawable.adver_game3);
			views.add(thirdButton);

			bannerPager.setAdapter(new ViewPagerAdapter(views));
			final String bannerData = WebServiceCache.loadResponse(activity, "asyx_home_webservice",
					"getHomeRollADData");
			if (bannerData != null && !bannerData.trim().equals("value_null"))
			{
				final MessageHandler messageHandler = new MessageHandler(this);
				bannerTask = new Runnable()
				{
					@Override
					public void run()
					{
						// The saved response becomes the memory cache, so a later controller takes
						// the cached branch.
						cachedBannerData = bannerData;
						List<GameThumbnail> thumbnails = parseBannerItems(bannerData);
						if (thumbnails != null)
						{
							Message message = new Message();
							message.what = 1;
							message.obj = thumbnails;
							messageHandler.sendMessage(message);
						}
					}
				};
				handler.post(bannerTask);
			}
			else
			{
				loadRollAd();
			}
		}
	}

	/**
	 * Does nothing when offline. On a successful reply DataInfo is stored in memory and persisted
	 * before parsing, so banners that fail to parse are still kept as cache; the result goes out
	 * as 0, which ends the chain.
	 */
	private void loadRollAd()
	{
		final MessageHandler messageHandler = new MessageHandler(this);
		if (GameApi.isNetworkConnected(activity))
		{
			rollAdTask = new Runnable()
			{
				@Override
				public void run()
				{
					String response = GameApi.getAdInfoList(4);
					if (response != null)
					{
						try
						{
							JSONObject root = new JSONObject(response);
							if (root.getBoolean("Success"))
							{
								cachedBannerData = root.getString("DataInfo");
								WebServiceCache.saveHomeResponse(activity, "getHomeRollADData",
										cachedBannerData);
								List<GameThumbnail> thumbnails = parseBannerItems(cachedBannerData);
								if (thumbnails != null)
								{
									Message message = new Message();
									message.what = 0;
									message.obj = thumbnails;
									messageHandler.sendMessage(message);
								}
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			};
			handler.post(rollAdTask);
		}
	}

	/**
	 * Does nothing when offline. The raw DataInfo string is both cached and sent as 2, because
	 * showNotices parses it on the receiving thread and has no images to download.
	 */
	private void loadNotices()
	{
		final MessageHandler messageHandler = new MessageHandler(this);
		if (GameApi.isNetworkConnected(activity))
		{
			noticeTask = new Runnable()
			{
				@Override
				public void run()
				{
					String response = GameApi.getTopNews();
					if (response != null)
					{
						try
						{
							JSONObject root = new JSONObject(response);
							if (root.getBoolean("Success"))
							{
								cachedNoticeData = root.getString("DataInfo");
								WebServiceCache.saveHomeResponse(activity, "getHomeGameNoticeData",
										cachedNoticeData);

								Message message = new Message();
								message.what = 2;
								message.obj = cachedNoticeData;
								messageHandler.sendMessage(message);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			};
			handler.post(noticeTask);
		}
	}

	/**
	 * Fetches with the argument "5"; an empty DataInfo is ignored and the current rows stay. The
	 * parsed items go out as 3, which replaces the rows without another fetch.
	 */
	private void loadHotGames()
	{
		final MessageHandler messageHandler = new MessageHandler(this);
		if (GameApi.isNetworkConnected(activity))
		{
			hotGamesFetchTask = new Runnable()
			{
				@Override
				public void run()
				{
					String json = GameApi.getGamesHotList("5");
					if (json != null)
					{
						try
						{
							JSONObject root = new JSONObject(json);
							if (root.getBoolean("Success"))
							{
								String data = root.getString("DataInfo");
								if (data.length() >= 1)
								{
									List<GameItem> items = parseGames(data);
									cachedHotGameData = data;
									WebServiceCache.saveHomeResponse(activity, "getHomeHotGameData",
											cachedHotGameData);

									Message message = new Message();
									message.what = 3;
									message.obj = items;
									messageHandler.sendMessage(message);
								}
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			};
			handler.post(hotGamesFetchTask);
		}
	}

	/**
	 * setup must have run first because the request is posted to handler. The reply's DataInfo
	 * goes as 6 to checkAppUpdate on the thread that called this.
	 */
	public void checkUpdate()
	{
		if (!updateChecked)
		{
			if (GameApi.isNetworkConnected(activity))
			{
				updateChecked = true;
				final MessageHandler messageHandler = new MessageHandler(this);
				checkUpdateTask = new Runnable()
				{
					@Override
					public void run()
					{
						String json = GameApi.getAppVersion(1);
						if (json != null)
						{
							try
							{
								JSONObject root = new JSONObject(json);
								if (root.getBoolean("Success"))
								{
									Message message = new Message();
									message.what = 6;
									message.obj = root.getString("DataInfo");
									messageHandler.sendMessage(message);
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				};
				handler.post(checkUpdateTask);
			}
		}
	}

	public void setup(View rootView)
	{
		// The worker thread and its handler must exist before the init methods run, since they
		// post tasks to it; the MessageHandlers they create bind to the thread calling setup.
		handlerThread = new HandlerThread("HomeUIHandlerThread");
		handlerThread.start();

		handler = new Handler(handlerThread.getLooper());

		initBanner(rootView);
		initQuickButtons(rootView);
		initNotice(rootView);
		initHotGames(rootView);
	}

	/**
	 * Asks for a whole list sized to the current child count plus two and appends only the entries
	 * past that count: with 5 rows shown it requests 7 and adds entries 5 and 6. The child count
	 * includes any placeholder rows still present.
	 */
	public void loadMoreHotGames()
	{
		if (GameApi.isNetworkConnected(activity) && canLoadMore)
		{
			canLoadMore = false;
			final int currentSize = hotGameLayout.getChildCount();
			final int requestCount = currentSize + 2;

			final MessageHandler messageHandler = new MessageHandler(this);
			moreGamesTask = new Runnable()
			{
				@Override
				public void run()
				{
					String json = GameApi.getGamesHotList("" + requestCount);
					// A failed request adds no games, but its message still re-enables loading more.
					List<GameItem> items = new ArrayList<GameItem>();
					if (json != null)
					{
						try
						{
							JSONObject root = new JSONObject(json);
							if (root.getBoolean("Success"))
							{
								String data = root.getString("DataInfo");
								if (data.length() >= 1)
								{
									JSONArray newArray = new JSONArray(data);
									JSONArray incrementArray = new JSONArray();

									// A reply with no more entries than currentSize leaves items
									// empty.
									for (int i = currentSize; i < newArray.length(); i++)
										incrementArray.put(newArray.getJSONObject(i));

									items = parseGames(incrementArray.toString());
								}
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					Message message = new Message();
					message.what = 5;
					message.obj = items;
					messageHandler.sendMessage(message);
				}
			};
			handler.post(moreGamesTask);
		}
	}

	public void refreshData()
	{
		// Refetches all three lists from the network without placeholders; each loader does
		// nothing offline and needs setup first.
		loadRollAd();
		loadNotices();
		loadHotGames();
	}

	public void release()
	{
		// The timer stops first so no new ticks start; removeCallbacks only drops tasks still
		// waiting in the queue, not one already running.
		stopBannerTimer();
		handler.removeCallbacks(checkUpdateTask);
		handler.removeCallbacks(bannerTask);
		handler.removeCallbacks(rollAdTask);
		handler.removeCallbacks(noticeTask);
		handler.removeCallbacks(hotGamesFetchTask);
		handler.removeCallbacks(hotGamesTask);
		handler.removeCallbacks(moreGamesTask);
		// Don't clear the memory cache
		checkUpdateTask = null;
		bannerTask = null;
		rollAdTask = null;
		noticeTask = null;
		hotGamesFetchTask = null;
		hotGamesTask = null;
		moreGamesTask = null;

		// Removing the pager's views and reference turns any tick still queued for BannerHandler
		// into a no-op. release needs setup first, and because bannerPager is then null it runs
		// once per setup.
		bannerPager.removeAllViews();
		bannerPager = null;
		handlerThread.quit();
	}
}
