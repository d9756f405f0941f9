/*
 * Lists the gift codes this player has received. Each row holds the game name, gift type and
 * platform, expiry date, the code with a copy button, and the game icon. The first 10 records load
 * on a private HandlerThread when the view is created, and the more button fetches further pages
 * of 5 and appends them. Replies return to the UI thread through ReceiveGiftHandler. After each
 * render, loadImages downloads the icons in the background, and GiftImageHandler sets each bitmap
 * on the view at the same index. onDestroy removes queued tasks, stops the thread and unhooks the
 * handler.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelia.api.GameApi;
import com.galnelia.custom.GameThumbnail;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "获得的礼包"页面
 * 
 */
public class ReceiveGiftFragment extends Fragment {

    private LinearLayout listLayout;
    private Button moreButton;
    private MainActivity activity;
    private String playerId;
    /**
     * Parallel lists: entry i of imageUrls is the icon for entry i of imageViews. Both only grow,
     * so their indexes stay aligned across pages.
     */
    private List<String> imageUrls = new ArrayList<String>();
    private List<ImageView> imageViews = new ArrayList<ImageView>();

    private Runnable loadGiftsTask;
    private Runnable loadImagesTask;
    private Runnable loadPageTask;
    private HandlerThread handlerThread;
    private Handler handler;
    private ReceiveGiftHandler messageHandler;

    /**
     * Static, with a fragment field that onDestroy clears, so replies arriving later are dropped.
     */
    private static class ReceiveGiftHandler extends Handler {
        private ReceiveGiftFragment fragment;

        private ReceiveGiftHandler(ReceiveGiftFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
			if (fragment == null) {
				return;
			}

			switch (msg.what) {
            // Case 0 shows error text, case 1 replaces the list with the first page, and case 2
            // appends a further page.
            case 0:
                CommonUtils.showDialog(fragment.activity, (String) msg.obj);
                break;
            case 1:
                fragment.refreshGifts((String) msg.obj);
                break;
            case 2:
                fragment.renderGifts((String) msg.obj);
                break;
            default:
                break;
			}
        }
    }

    private static class GiftImageHandler extends Handler {

        private ReceiveGiftFragment fragment;

        private GiftImageHandler(ReceiveGiftFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
			if (fragment == null) {
				return;
			}
            // A null bitmap leaves the view's default image in place.
            if (msg.obj != null) {
                // Here the what field carries a list index, not a message type.
                int index = msg.what;
                ImageView imageView = fragment.imageViews.get(index);
                imageView.setImageBitmap((Bitmap) msg.obj);
            }
        }
    }

    private void loadMoreGifts() {
        this.loadPageTask = new Runnable() {
            @Override
            public void run() {
                int views = listLayout.getChildCount();
                int pagerSize = 5;
                // With the first 10 rows shown, page = 10 / 5 + 1 = 3, requested at 5 records per
                // page.
                int page = views / pagerSize + 1;
                String response = GameApi.getGiftRecords(playerId, String.valueOf(pagerSize), String.valueOf(page));
                messageHandler.sendMessage(GameApi.parseResponse(response, 2));
            }
        };
        handler.post(this.loadPageTask);
    }

    private void refreshGifts(String data) {
        // Requires more than two characters, so an empty JSON array "[]" leaves the list as it is.
        if (data.trim().length() > 2) {
            listLayout.removeAllViews();
            renderGifts(data);
        }
    }

    private void loadGifts() {
        loadGiftsTask = new Runnable() {
            @Override
            public void run() {
                // The first load asks for page 1 with a size of 10.
                String response = GameApi.getGiftRecords(playerId, "10", "1");
                messageHandler.sendMessage(GameApi.parseResponse(response, 1));
            }
        };
        handler.post(loadGiftsTask);
    }

    private void renderGifts(String data) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int totalCount = 0;
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                LinearLayout listItem = (LinearLayout) View.inflate(getActivity(), R.layout.receive_gift_item, null);

                // 游戏名称
                TextView gameNameView = (TextView) listItem.findViewById(R.id.receive_gift_game_name);
                // 礼包类别
                TextView platform = (TextView) listItem.findViewById(R.id.receive_gift_type_platform);
                // 到期时间
                TextView expirationView = (TextView) listItem.findViewById(R.id.receive_gift_expiration_time);
                // 激活码
                TextView activationCodeView = (TextView) listItem.findViewById(R.id.receive_gift_activation_code_view);
                // 游戏图标
                ImageView iconView = (ImageView) listItem.findViewById(R.id.receive_gift_game_logo);

                // 复制激活码
                Button copyCode = (Button) listItem.findViewById(R.id.receive_gift_copy_code);

                JSONObject object = array.getJSONObject(i);
                String gameName = object.getString("GameName");
                gameNameView.setText(gameName);

                // 游戏类型
                int waiterType = object.getInt("WaiterType");
                String platformName = "";
                switch (waiterType) {
                case 1:
                    platformName = "";
                    break;

                case 2:
                    platformName = "Android";
                    break;

                case 3:
                    platformName = "";
                    break;
                }
                String giftTypeName = object.getString("GiftTypeName");// 礼包类型
                String type = "" + giftTypeName + "" + platformName;
                platform.setText(type);

                // 到期时间
                long expireTime = Long.valueOf(object.getString("DrawDate"));
                Date dt = new Date(expireTime);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
                String expireDate = sdf.format(dt);
                expirationView.setText("" + expireDate);

                // 激活码：点击复制激活码
                final String giftKey = object.getString("GiftKey");
                activationCodeView.setText(giftKey);

                copyCode.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.copyToClipboard(activity, giftKey);
                        CommonUtils.showDialog(activity, "");
                    }
                });

                // Every record carries the overall total, so the last one read sets it. An empty
                // array leaves 0, which hides the button.
                totalCount = object.getInt("ItemCount");
                // The regex matches a single backslash, so every backslash is removed; for
                // example, a\/b becomes a/b.
                String iconUrl = object.getString("CoverSmallImage").replaceAll("\\\\", "");
                this.imageUrls.add(iconUrl);
                this.imageViews.add(iconView);
                listLayout.addView(listItem, layoutParams);
            }
            // 加载更多
            if (listLayout.getChildCount() < totalCount) {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMoreGifts();
                    }
                });
            } else {
                moreButton.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when parsing failed, so icons still load for rows added before the error.
        loadImages();
    }

    private void loadImages() {
        if (this.imageUrls.size() < 1) {
            return;
        }

        // Created on the UI thread, where renderGifts runs, so the bitmaps are set there.
        final GiftImageHandler imageHandler = new GiftImageHandler(this);
        loadImagesTask = new Runnable() {
            @Override
            public void run() {
                // Walks every URL collected so far, starting from index 0, so icons for earlier
                // pages are fetched again after each new page.
                for (int i = 0; i < imageUrls.size(); i++) {
                    String urlString = imageUrls.get(i);
                    Bitmap bitmap = GameThumbnail.downloadIcon(activity, urlString);
                    Message message = new Message();
                    message.what = i;
                    message.obj = bitmap;
                    imageHandler.sendMessage(message);
                }
            }
        };
        handler.post(loadImagesTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine_gift, container, false);
        activity = (MainActivity) getActivity();
        activity.signInButton.setVisibility(View.GONE);
        activity.backFragmentButton.setVisibility(View.VISIBLE);

        activity.backFragmentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes to the Mine page through the navigation manager.
                NavigationManager navigationManager = NavigationManager.getInstance();
                navigationManager.showMineFragment(activity);
            }
        });

        listLayout = (LinearLayout) view.findViewById(R.id.receive_gift_content);
        moreButton = (Button) view.findViewById(R.id.receive_gift_more);

        playerId = this.getArguments().getString("ReceiveGiftFragmentPlayerIdKey");
        handlerThread = new HandlerThread("ReceiveGiftFragmentHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        messageHandler = new ReceiveGiftHandler(this);
        // Must come after handler and messageHandler are created, because the task uses both.
        loadGifts();
        return view;
    }

    @Override
    public void onDestroy() {
        // Removes queued tasks. A task already running finishes, and its reply is dropped by a
        // handler with no fragment.
        handler.removeCallbacks(this.loadGiftsTask);
        handler.removeCallbacks(this.loadImagesTask);
        handler.removeCallbacks(this.loadPageTask);
        this.loadGiftsTask = null;
        this.loadImagesTask = null;
        this.loadPageTask = null;
        handlerThread.quit();
        messageHandler.fragment = null;
        super.onDestroy();
    }
}
