/*
 * Lists the game gifts. onCreateView starts a private HandlerThread and immediately posts one
 * getGameGifts request to it, and GameGiftHandler on the main thread receives the parsed reply. A
 * successful reply's DataInfo is read as a JSON array and drawn as one row per gift; a failure
 * shows a dialog. The back button leads to goBack. onDestroy cancels the pending request, stops
 * the thread and detaches the handler.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelia.api.GameApi;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game gifts, opened from the home page's gift button.
 */
public class GameGiftListFragment extends Fragment {

    private LinearLayout listLayout;
    private MainActivity activity;
    // 0: opened from the home page
    private int lastFragment;

    /**
     * Kept so onDestroy can remove it if it has not run yet.
     */
    private Runnable loadGiftsTask;
    private HandlerThread handlerThread;
    private Handler handler;
    private GameGiftHandler messageHandler;

    /** what 0: error text to show; 1: the gifts' DataInfo. */
    private static class GameGiftHandler extends Handler {
        /**
         * Nulled in onDestroy; a reply arriving afterwards is then ignored.
         */
        private GameGiftListFragment fragment;

        private GameGiftHandler(GameGiftListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
            case 0:
                CommonUtils.showDialog(fragment.activity, (String) msg.obj);
                break;
            case 1:
                fragment.showGifts((String) msg.obj);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_gift_list, container, false);
        activity = (MainActivity) getActivity();
        activity.signInButton.setVisibility(View.GONE);
        activity.backFragmentButton.setVisibility(View.VISIBLE);
        activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        listLayout = (LinearLayout) view.findViewById(R.id.game_gift_list_layout);
        // A missing key reads as 0, the same as opened from the home page.
        lastFragment = getArguments().getInt("GameGiftListFragmentLastFragmentKey");

        handlerThread = new HandlerThread("GameGiftListFragmentHandlerThread");
        handlerThread.start();
        // The handler needs the worker's looper, so the thread is started first; getLooper waits
        // until that looper is ready.
        handler = new Handler(handlerThread.getLooper());
        messageHandler = new GameGiftHandler(this);
        // The only request this page makes; nothing reloads it after the first.
        loadGifts();
        return view;
    }

    private void loadGifts() {
        loadGiftsTask = new Runnable() {
            @Override
            public void run() {
                String response = GameApi.getGameGifts();
                messageHandler.sendMessage(GameApi.parseResponse(response, 1));
            }
        };
        handler.post(loadGiftsTask);
    }

    private void showGifts(String data) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Cleared before filling, so a second reply would replace the rows rather than add to
        // them.
        listLayout.removeAllViews();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                // Every element must be an object with GameName and GiftTypeName. The first one
                // that is not stops the loop, and the rows already added stay.
                JSONObject object = array.getJSONObject(i);
                LinearLayout listItem = (LinearLayout) View.inflate(activity, R.layout.game_gift_item, null);
                ((TextView) listItem.findViewById(R.id.game_gift_item_name)).setText(object.getString("GameName"));
                ((TextView) listItem.findViewById(R.id.game_gift_item_type)).setText(object.getString("GiftTypeName"));
                // Each row fills the width and takes its own height.
                listLayout.addView(listItem, layoutParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opened from home (key 0): shows the home page again. showHome would do nothing while
     * currentTab is already 1, so the fragment is replaced directly.
     */
    public void goBack() {
        // Any other lastFragment value leaves the back button doing nothing.
        if (lastFragment == 0) {
            activity.backFragmentButton.setVisibility(View.GONE);
            activity.signInButton.setVisibility(View.VISIBLE);
            NavigationManager navigator = NavigationManager.getInstance();
            navigator.replaceFragment(activity, new AppHomeFragment());
            navigator.setPageTitle(activity, "");
        }
    }

    @Override
    public void onDestroy() {
        // Removing the task only helps if it has not started. A running request still replies, and
        // the nulled handler reference drops that reply.
        handler.removeCallbacks(loadGiftsTask);
        loadGiftsTask = null;
        handlerThread.quit();
        messageHandler.fragment = null;
        super.onDestroy();
    }
}
