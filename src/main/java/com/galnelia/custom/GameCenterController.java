/*
 * Drives a game-center screen: a banner pager that moves to the next page every three seconds, a
 * bar of game-type buttons, and a game list that loads more pages on request. Each section is
 * first filled from static in-memory copies of earlier responses or from WebServiceCache, and then
 * refreshed from GameApi. Network and parsing work runs as Runnables posted to workHandler on a
 * background HandlerThread. Results come back as GameCenterHandler messages, handled on the thread
 * that created the handler, and these update the views. initialize must run before reloadData,
 * loadMoreGames or destroy, since it creates workHandler and finds the views they use.
 */
package com.galnelia.custom;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnelia.data.GameItem;
import com.galnelia.data.WebServiceCache;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.api.GameApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameCenterController
{
	private Activity activity;
	/**
	 * Created in initialize, and every load task is posted to it, so initialize must come before
	 * any load.
	 */
	public Handler workHandler;
	private DisplayMetrics displayMetrics;
	private ViewPager bannerPager;
	private LinearLayout gameListLayout;
	private LinearLayout typeLayout;
	private LinearLayout.LayoutParams itemLayoutParams;
	private Timer bannerTimer;
	/**
	 * The banner task advances this on the Timer thread.
	 */
	private AtomicInteger bannerIndex = new AtomicInteger(0);
	private HandlerThread workThread;
	//缓存的后台数据
	private static String bannerData = null, gameTypeData = null, allGameData = null;
	//任务
	private Runnable bannerLoadTask, homeAdLoadTask, gameTypeLoadTask, gameListLoadTask, allGameLoadTask, pageLoadTask;
	//当前选择的游戏类型id
	private String currentTypeId = "0";
	//是否可以分页加载更多游戏
	private boolean canLoadMore = true;
	//类型按钮的文字颜色
	private int typeTextColor;
	
	/**
	 * displayMetrics supplies the screen width used to size the banner pager.
	 */
	public GameCenterController(Activity activity, DisplayMetrics displayMetrics)
	{
		this.activity = activity;
		this.displayMetrics = displayMetrics;
	}
	
	/**
	 * The thread is started and workHandler is built before the init methods run, because each of
	 * them may post a load task straight away.
	 */
	public void initialize(View view)
	{
		workThread = new HandlerThread("GameCenterUIHandlerThread");
		workThread.start();
		workHandler = new Handler(workThread.getLooper());
		
		initBannerView(view);
		initTypeView(view);
		initGameListView(view);
	}
	
	/**
	 * Refetches the banner, the type list and the type "0" game list; each call does nothing when
	 * GameApi reports no network.
	 */
	public void reloadData()
	{
		loadHomeAd();
		loadGameTypes();
		loadGamesByType("0");
	}
	
	/**
	 * Stops the banner timer, drops any load task still queued, and quits the worker looper. A
	 * task that is already running is not interrupted, and its result message can still arrive.
	 */
	public void destroy()
	{
		stopBannerTimer();
		
		workHandler.removeCallbacks(bannerLoadTask);
		workHandler.removeCallbacks(homeAdLoadTask);
		workHandler.removeCallbacks(gameTypeLoadTask);
		workHandler.removeCallbacks(gameListLoadTask);
		workHandler.removeCallbacks(allGameLoadTask);
		workHandler.removeCallbacks(pageLoadTask);
		
		bannerLoadTask = null;
		homeAdLoadTask = null;
		gameTypeLoadTask = null;
		gameListLoadTask = null;
		allGameLoadTask = null;
		pageLoadTask = null;
		workThread.quit();
	}
	
	/**
	 * Applies a worker result on the thread that created it. what selects the action: 0 shows a
	 * banner from the network; 1 shows a banner from stored data and then refreshes it; 2 builds
	 * the type buttons; 3 replaces the list; 4 replaces the list from stored data and then fetches
	 * type "0"; 5 appends a page.
	 */
	private static class GameCenterHandler extends Handler
	{
		private GameCenterController owner;
		
		private GameCenterHandler(GameCenterController owner)
		{
			this.owner = owner;
		}
		
		public void handleMessage(Message m)
		{
            switch (m.what)
            {
            case 0:
            	owner.showBanner((List<GameThumbnail>)m.obj);
            	break;
            case 1:
            	owner.showBanner((List<GameThumbnail>)m.obj);
            	owner.loadHomeAd();
            	break;
            case 2:
            	owner.buildTypeButtons((String)m.obj);
            	break;
            case 3:
            	owner.showGames((List<GameItem>)m.obj);
            	break;
            case 4:
            	owner.showGames((List<GameItem>)m.obj);
            	owner.loadGamesByType("0");
            	break;
            case 5:
        		owner.addGameItems((List<GameItem>)m.obj);
        		break;
            }
		}
	}
	
	/**
	 * Replaces the pager's adapter with one ImageButton page per thumbnail, using the thumbnail's
	 * bitmap as the background; an empty list leaves a pager with no pages.
	 */
	private void showBanner(List<GameThumbnail> bannerList)
	{
		List<View> bannerViews = new ArrayList<View>();
		ImageButton bannerItem = null;
		
		for (GameThumbnail item : bannerList)
		{
			bannerItem = new ImageButton(activity);
			bannerItem.setBackgroundDrawable(new BitmapDrawable(item.getIcon()));
			bannerViews.add(bannerItem);
		}
		
		bannerPager.setAdapter(new ViewPagerAdapter(bannerViews));
	}
	
	/**
	 * Clears the list before appending, and addGameItems then re-enables paging.
	 */
	private void showGames(List<GameItem> gameList)
	{
		gameListLayout.removeAllViews();
		addGameItems(gameList);
	}
	
	/**
	 * Moves the pager to the page index carried in what, with smooth scrolling. It is created in
	 * startBannerTimer on the calling thread, so the Timer thread's messages reach the pager on
	 * that thread.
	 */
	private static class BannerPageHandler extends Handler
	{
		private GameCenterController owner;
		
		private BannerPageHandler(GameCenterController owner)
		{
			this.owner = owner;
		}
		
		public void handleMessage(Message m)
		{
			owner.bannerPager.setCurrentItem(m.what, true);
		}
	}
	
	private void initBannerView(View view)
	{
		bannerPager = (ViewPager)view.findViewById(R.id.game_center_banner);
		// Full screen width, with height in the ratio 304:648; a screen 1080 pixels wide gives
		// 1080 * 304 / 648 = 506 pixels after integer division.
		bannerPager.setLayoutParams(new LinearLayout.LayoutParams(displayMetrics.widthPixels, 
													displayMetrics.widthPixels * 304 / 648));

		// The timer starts before any adapter may be set; while there is none, the task skips the
		// wrap back to 0 and the index keeps rising.
		startBannerTimer();
		
		loadBanner();
		
		bannerPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch(event.getAction())
				{
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_DOWN:
					stopBannerTimer();
					break;
					
				case MotionEvent.ACTION_UP:
					startBannerTimer();
					break;
				}

				// Touching pauses the timer and lifting resumes it; returning false leaves the
				// touch to the pager, so it can still be swiped.
				return false;
			}
			
		});
	}
	
	/**
	 * Each call makes a new daemon Timer that fires at once and then every 3000 ms, so the
	 * previous timer has to be stopped first or two timers would advance the same index.
	 */
	private void startBannerTimer()
	{
		final BannerPageHandler handler = new BannerPageHandler(this);
        
        TimerTask task = new TimerTask()
        {
            public void run()
            {
            	// The current index is sent, then advanced. It goes back to 0 at the adapter's page
            	// count; the pager keeps only the pages next to the current one as children.
            	handler.sendEmptyMessage(bannerIndex.get());
            	bannerIndex.incrementAndGet();
                if (bannerPager.getAdapter() != null && bannerIndex.get() >= bannerPager.getAdapter().getCount())
                	bannerIndex.getAndSet(0);
            }
        };

        bannerTimer = new Timer(true);
        bannerTimer.schedule(task, 0, 3000);
	}
	
	/**
	 * Does nothing when no timer is running, so repeated MOVE events cancel only once.
	 */
	private void stopBannerTimer()
	{
		if(bannerTimer != null)
		{
			bannerTimer.cancel();
			bannerTimer = null;
		}
	}
	
	/**
	 * Picks the banner source in this order: the in-memory bannerData, parsed on the worker;
	 * otherwise three built-in images shown at once, followed by the stored response if it exists
	 * and is not the "value_null" marker; otherwise a direct network load. Both stored paths send
	 * message 1, which shows the list and then calls loadHomeAd for fresh data.
	 */
	private void loadBanner()
	{
		List<View> bannerViews = null;
		if(bannerData != null)
		{
			final GameCenterHandler handler = new GameCenterHandler(this);
			
			bannerLoadTask = new Runnable()
			{
				@Override
				public void run()
				{
					List<GameThumbnail> bannerList = GameCenterController.this.parseBannerList(bannerData);
					if(bannerList != null)
					{
						Message msg = new Message();
						msg.what = 1;
						msg.obj = bannerList;
						handler.sendMessage(msg);
					}
				}
			};
			
			workHandler.post(bannerLoadTask);
		}
		else
		{		
			bannerViews = new ArrayList<View>();
			ImageButton bannerItem = new ImageButton(activity);
			bannerItem.setBackgroundResource(R.drawable.adver_game1);
			bannerViews.add(bannerItem);

			bannerItem = new ImageButton(activity);
			bannerItem.setBackgroundResource(R.drawable.adver_game2);
			bannerViews.add(bannerItem);

			bannerItem = new ImageButton(activity);
			bannerItem.setBackgroundResource(R.drawable.adver_game3);
			bannerViews.add(bannerItem);
				
			bannerPager.setAdapter(new ViewPagerAdapter(bannerViews));
			
			final String rollAd = WebServiceCache.loadResponse(activity, "asyx_game_center_webservice", "getHomeRollADData");
			if (rollAd != null && !rollAd.trim().equals("value_null"))
			{
				final GameCenterHandler handler = new GameCenterHandler(this);
				bannerLoadTask = new Runnable()
				{
					@Override
					public void run()
					{
						// Copies the stored response into the static field, so later controllers
						// take the first branch.
						bannerData = rollAd;
						List<GameThumbnail> bannerList = GameCenterController.this.parseBannerList(rollAd);
						if(bannerList != null)
						{
							Message msg = new Message();
							msg.what = 1;
							msg.obj = bannerList;
							handler.sendMessage(msg);
						}
					}
				};
				
				workHandler.post(bannerLoadTask);
			}
			else
				loadHomeAd();
		}
	}
	
	/**
	 * Posts a fetch only when GameApi reports a network. When the response has Success true,
	 * DataInfo becomes the new bannerData, is written back to WebServiceCache, and is parsed and
	 * sent as message 0. A failed or unparsable response leaves the banner as it is.
	 */
	private void loadHomeAd()
	{
		final GameCenterHandler handler = new GameCenterHandler(this);

		if(GameApi.isNetworkConnected(activity))
		{
			homeAdLoadTask = new Runnable()
			{
				@Override
				public void run()
				{
					String json = GameApi.getAdInfoList(8);
					if(json != null)
					{
						try
						{
							JSONObject obj = new JSONObject(json);
							if(obj.getBoolean("Success"))
							{
								bannerData = obj.getString("DataInfo");
								WebServiceCache.saveGameCenterResponse(activity, "getHomeRollADData", bannerData);
								List<GameThumbnail> bannerList = parseBannerList(bannerData);
								if(bannerList != null)
								{
									Message msg = new Message();
									msg.what = 0;
									msg.obj = bannerList;
									handler.sendMessage(msg);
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
			
			workHandler.post(homeAdLoadTask);
		}
	}
	
	/**
	 * Draws the buttons right away from the in-memory or stored type list, then always asks the
	 * network for a fresh list, which rebuilds the bar through message 2.
	 */
	private void initTypeView(View view)
	{
		typeLayout = (LinearLayout)view.findViewById(R.id.game_center_type_layout);

		if(gameTypeData != null)
			buildTypeButtons(gameTypeData);
		else
		{
			String json = WebServiceCache.loadResponse(activity, "asyx_game_center_webservice", "getGameTypeMethodName");
			if(json != null && !json.trim().equals("value_null"))
				buildTypeButtons(json);
		}
		
		loadGameTypes();
	}
	
	/**
	 * On Success, the DataInfo array is kept in memory and in WebServiceCache before it is sent as
	 * message 2.
	 */
	private void loadGameTypes()
	{
		if(GameApi.isNetworkConnected(activity))
		{
			final GameCenterHandler handler = new GameCenterHandler(this);
			gameTypeLoadTask = new Runnable()
			{
				@Override
				public void run()
				{
					String json = GameApi.getGamesTypeList();
					if(json != null)
					{
						try
						{
							JSONObject obj = new JSONObject(json);
							if(obj.getBoolean("Success"))
							{
								gameTypeData = obj.getString("DataInfo");
								WebServiceCache.saveGameCenterResponse(activity, "getGameTypeMethodName", gameTypeData);
								Message msg = new Message();
								msg.what = 2;
								msg.obj = gameTypeData;
								handler.sendMessage(msg);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			};
			
			workHandler.post(gameTypeLoadTask);
		}
	}
	
	private void buildTypeButtons(String json)
	{
		// Keeps the layout's child 1 text colour for the new buttons. It is read on the first build,
		// before removeAllViews, since a rebuilt bar may have no child 1 (a list of one type).
		if(typeTextColor == 0)
			typeTextColor = ((Button)typeLayout.getChildAt(1)).getTextColors().getDefaultColor();
		typeLayout.removeAllViews();
		
		float density = activity.getResources().getDisplayMetrics().density;
		// Sizes are 80 x 48 dp rounded to pixels: at density 1.5, 80 * 1.5 + 0.5 = 120.5 gives
		// 120, and 48 * 1.5 + 0.5 = 72.5 gives 72.
		final int buttonWidth = (int)(80 * density + 0.5f);
		final int buttonHeight = (int)(48 * density + 0.5f);
		
		try
		{
			// On a JSONException, the buttons built before the bad entry stay and the rest are
			// skipped, because the bar was already emptied.
			JSONArray jsonArray = new JSONArray(json);
			JSONObject typeObj = null;
			for (int i = 0; i < jsonArray.length(); i ++)
			{
				typeObj = jsonArray.getJSONObject(i);
				final String typeName = typeObj.getString("GameTypeName");
				final String typeId = typeObj.getString("id");
				final Button button = new Button(activity);
				button.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
				button.setText(typeName);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				if(i == 0)
					button.setBackgroundResource(R.drawable.game_type_selected_background);
				else
					button.setBackgroundColor(Color.WHITE);
				button.setTextColor(typeTextColor);
				
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Every child is cast to Button, so the bar must hold only these buttons;
						// all of them are reset to white before the tapped one is highlighted.
						for (int j = 0; j < typeLayout.getChildCount(); j++)
						{
							((Button)typeLayout.getChildAt(j)).setBackgroundColor(Color.WHITE);
						}
						
						button.setBackgroundResource(R.drawable.game_type_selected_background);
						// Only a request still queued is removed; one that is already running
						// still sends its list, which replaces the shown list when it arrives.
						workHandler.removeCallbacks(gameListLoadTask);
						loadGamesByType(typeId);
					}
				});
				
				typeLayout.addView(button);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Follows the same pattern as loadBanner. The in-memory allGameData, or else the stored
	 * response, is parsed on the worker and sent as message 4, which shows it and then refreshes
	 * type "0" from the network. With neither available, the network load runs directly.
	 */
	private void initGameListView(View view)
	{
		gameListLayout = (LinearLayout)view.findViewById(R.id.fragment_game_list_layout);
		itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		if(allGameData != null)
		{
			final GameCenterHandler handler = new GameCenterHandler(this);
			allGameLoadTask = new Runnable()
			{
				public void run()
				{
					List<GameItem> gameList = parseGames(activity, allGameData);
					Message msg = new Message();
					msg.what = 4;
					msg.obj = gameList;
					handler.sendMessage(msg);
				}
			};
			
			workHandler.post(allGameLoadTask);
		}
		else
		{
			final String json = WebServiceCache.loadResponse(activity, "asyx_game_center_webservice", "getAllGameListMethodName");
			if(json != null && !json.trim().equals("value_null"))
			{
				final GameCenterHandler handler = new GameCenterHandler(this);
				allGameLoadTask = new Runnable()
				{
					public void run()
					{
						List<GameItem> gameList = parseGames(activity, json);
						Message msg = new Message();
						msg.what = 4;
						msg.obj = gameList;
						handler.sendMessage(msg);
					}
				};
				
				workHandler.post(allGameLoadTask);
			}
			else
				loadGamesByType("0");
		}
	}
	
	/**
	 * Fetches the first page for typeId. Only type "0" results are kept in allGameData and
	 * WebServiceCache, which is the data initGameListView reads back.
	 */
	private void loadGamesByType(final String typeId)
	{
		if(GameApi.isNetworkConnected(activity))
		{
			final GameCenterHandler handler = new GameCenterHandler(this);
			gameListLoadTask = new Runnable()
			{
				@Override
				public void run()
				{
					String json = GameApi.getGamesList(typeId, "10", "1");
					if(json != null)
					{
						try
						{
							JSONObject gameJsonObj = new JSONObject(json);
							if(gameJsonObj.getBoolean("Success"))
							{
								if(typeId.equals("0"))
								{
									allGameData = gameJsonObj.getString("DataInfo");
									WebServiceCache.saveGameCenterResponse(activity, "getAllGameListMethodName", allGameData);
								}
								// Changes only on a successful response; loadMoreGames reads it to
								// choose the type for the next page.
								currentTypeId = typeId;
								List<GameItem> gameList = parseGames(activity, gameJsonObj.getString("DataInfo"));
								Message msg = new Message();
								msg.what = 3;
								msg.obj = gameList;
								handler.sendMessage(msg);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			};
			
			workHandler.post(gameListLoadTask);
		}
	}
	
	/**
	 * canLoadMore blocks another page request until addGameItems has handled the pending request's
	 * message 5. With no network, the call does nothing and leaves the flag unchanged.
	 */
	public void loadMoreGames()
	{
		if(GameApi.isNetworkConnected(activity))
		{
			if(canLoadMore)
			{
				canLoadMore = false;
				// The first load fetches 10 items on page 1, and later pages hold 2 items. For
				// example, with 10 rows shown, page = 6, which covers items 11 and 12. An odd count,
				// left by a short last page, rounds up, so that page's last row is not fetched again.
				final int page = (gameListLayout.getChildCount() + 3) / 2;
				final GameCenterHandler handler = new GameCenterHandler(this);
				pageLoadTask = new Runnable()
				{
					@Override
					public void run()
					{
						String json = GameApi.getGamesList(currentTypeId, "2", page + "");
						// A failed request appends no games, but its message still re-enables paging.
						List<GameItem> gameList = new ArrayList<GameItem>();
						if(json != null)
						{	        									
							try
							{
								JSONObject gameJsonObj = new JSONObject(json);
								if(gameJsonObj.getBoolean("Success"))
								{
									gameList = parseGames(activity, gameJsonObj.getString("DataInfo"));
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						Message msg = new Message();
						msg.what = 5;
						msg.obj = gameList;
						handler.sendMessage(msg);
					}
				};
				
				workHandler.post(pageLoadTask);
			}
		}
	}
	
	/**
	 * Inflates one row per game into gameListLayout, all rows sharing the single itemLayoutParams,
	 * and then re-enables paging; it runs for messages 3, 4 and 5.
	 */
	private void addGameItems(List<GameItem> gameList)
	{
		RelativeLayout gameLayout = null;
		
		for(final GameItem item : gameList)
		{
			gameLayout = (RelativeLayout)View.inflate(activity, R.layout.home_game_item_model, null);
			gameLayout.setLayoutParams(itemLayoutParams);
			
			((TextView)gameLayout.findViewById(R.id.home_game_item_title)).setText(item.getName());
			((TextView)gameLayout.findViewById(R.id.home_game_item_type)).setText(item.getGameType());
			((TextView)gameLayout.findViewById(R.id.home_game_item_size_count)).setText("大小:" + item.getSetupSize() + "\t\t下载次数:" + (item.getDownloadBaseCount() + item.getDownloadCount()));
			((ImageView)gameLayout.findViewById(R.id.home_game_item_icon)).setImageBitmap(item.getIcon());
			
			((Button)gameLayout.findViewById(R.id.home_game_item_download)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((MainActivity)activity).startDownload(item.getDownloadPath(), item.getName(), item.getLogoUrl());
				}
			});
			
			gameListLayout.addView(gameLayout);
		}
		
		canLoadMore = true;
	}
	
	/**
	 * Builds one GameItem per array entry and gets each icon through GameThumbnail.downloadIcon
	 * before adding it; here it is called only from worker tasks. A JSONException stops the loop
	 * and returns the items parsed so far, possibly none, so the result is never null.
	 */
	public static List<GameItem> parseGames(Activity activity, final String json)
	{
		List<GameItem> gameList = new ArrayList<GameItem>();
		try
		{
			JSONArray jsonArray = new JSONArray(json);
			JSONObject jsonObj;
			GameItem item;
			for(int i = 0; i < jsonArray.length(); i++)
			{
				jsonObj = jsonArray.getJSONObject(i);
				item = new GameItem(jsonObj.getString("GameName"), 
												jsonObj.getString("GameLogo"), 
												jsonObj.getString("GameId"),
												jsonObj.getString("SetupSize"),
												jsonObj.getString("GameType"),
												jsonObj.getInt("DownloadBaseCount"),
												jsonObj.getInt("DownloadCount"),
												jsonObj.getString("DownloadPath"));
				item.setIcon(GameThumbnail.downloadIcon(activity, item.getLogoUrl()));
				gameList.add(item);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return gameList;
	}
	
	/**
	 * Entries before index 4 are skipped, so a six-entry array gives two thumbnails and four or
	 * fewer give an empty list. Each entry's text has its backslashes removed and is parsed again
	 * before GameId and ImageUrl are read. Any JSONException returns null, and the callers then
	 * send nothing.
	 */
	private List<GameThumbnail> parseBannerList(final String json)
	{	
		List<GameThumbnail> result = null;
		try
		{
			JSONArray src = new JSONArray(json);
			result = new ArrayList<GameThumbnail>();
			for (int i = 4; i < src.length(); i++)
			{
				JSONObject entry = new JSONObject(src.getJSONObject(i).toString().replaceAll("\\\\", ""));
				result.add(new GameThumbnail(entry.getString("GameId"), GameThumbnail.downloadIcon(activity, entry.getString("ImageUrl"))));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
}
