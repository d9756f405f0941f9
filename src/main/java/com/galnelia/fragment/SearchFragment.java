/*
 * Lists the games that match a keyword taken from the arguments. The search runs on a background
 * HandlerThread, and the game list is parsed there as well. The result is handed to SearchHandler
 * on the main thread, which rebuilds the list as rows, each with a download button. refresh can be
 * called again: it drops a pending search before posting a new one. onDestroy cancels the work,
 * stops the thread and detaches the handler so late replies are dropped. Back returns to
 * FindFragment.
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
import com.galnelia.custom.GameCenterController;
import com.galnelia.data.GameItem;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import java.util.List;

/**
 * Games whose name holds the keyword from FindFragment, as download rows.
 */
public class SearchFragment extends Fragment {

    private LinearLayout resultLayout;
    private MainActivity activity;
    private String keyword;

    /**
     * Kept so refresh and onDestroy can remove the search from the queue before it starts.
     */
    private Runnable searchTask;
    private HandlerThread handlerThread;
    private Handler handler;
    private SearchHandler messageHandler;

    /** what 0: error text to show; 1: the parsed List of GameItem. */
    private static class SearchHandler extends Handler {
        private SearchFragment fragment;

        private SearchHandler(SearchFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // fragment is set to null in onDestroy. A search that finishes after that still
            // delivers its message here, and the message is dropped.
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
            case 0:
                CommonUtils.showDialog(fragment.activity, (String) msg.obj);
                break;
            case 1:
                // The unchecked cast depends on run having replaced obj with the parsed list
                // before sending what 1.
                fragment.showGames((List<GameItem>) msg.obj);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        activity = (MainActivity) getActivity();
        activity.signInButton.setVisibility(View.GONE);
        activity.backFragmentButton.setVisibility(View.VISIBLE);
        activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        resultLayout = (LinearLayout) view.findViewById(R.id.search_result_layout);
        keyword = getArguments().getString("SearchFragmentKeywordKey");

        handlerThread = new HandlerThread("SearchFragmentHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        messageHandler = new SearchHandler(this);
        refresh();
        return view;
    }

    /** Loads the search result again. */
    public void refresh() {
        // Removing first leaves at most one search waiting in the queue. A search that is already
        // running still delivers, and showGames clears the rows each time, so the last reply wins.
        handler.removeCallbacks(searchTask);
        searchTask = new Runnable() {
            @Override
            public void run() {
                String response = GameApi.searchGames(keyword);
                Message message = GameApi.parseResponse(response, 1);
                // Games are parsed only on success and on the background thread. For what 0, obj
                // stays the error text.
                if (message.what == 1) {
                    message.obj = GameCenterController.parseGames(activity, (String) message.obj);
                }
                messageHandler.sendMessage(message);
            }
        };
        handler.post(searchTask);
    }

    /** Shows the find page again. */
    public void goBack() {
        NavigationManager navigator = NavigationManager.getInstance();
        navigator.replaceFragment(activity, new FindFragment());
        // The find page has no title, so it is cleared.
        navigator.setPageTitle(activity, "");
    }

    private void showGames(List<GameItem> gameList) {
        // Without clearing, a second refresh would append a second copy of the rows.
        resultLayout.removeAllViews();
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // An empty list leaves the result area blank, with no message.
        for (final GameItem item : gameList) {
            RelativeLayout gameLayout = (RelativeLayout) View.inflate(activity, R.layout.home_game_item_model, null);
            gameLayout.setLayoutParams(itemLayoutParams);

            ((TextView) gameLayout.findViewById(R.id.home_game_item_title)).setText(item.getName());
            ((TextView) gameLayout.findViewById(R.id.home_game_item_type)).setText(item.getGameType());
            ((TextView) gameLayout.findViewById(R.id.home_game_item_size_count)).setText("大小:" + item.getSetupSize() + "\t\t下载次数:" + (item.getDownloadBaseCount() + item.getDownloadCount()));
            ((ImageView) gameLayout.findViewById(R.id.home_game_item_icon)).setImageBitmap(item.getIcon());

            ((Button) gameLayout.findViewById(R.id.home_game_item_download)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is final and captured per loop pass, so each button downloads its own
                    // game.
                    activity.startDownload(item.getDownloadPath(), item.getName(), item.getLogoUrl());
                }
            });

            resultLayout.addView(gameLayout);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(searchTask);
        searchTask = null;
        handlerThread.quit();
        // This breaks the handler's link to the fragment. handleMessage checks it and ignores
        // messages that arrive after destruction.
        messageHandler.fragment = null;
        super.onDestroy();
    }
}
