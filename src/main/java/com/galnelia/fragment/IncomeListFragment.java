/*
 * Shows a player's income or withdrawal records, starting from the first page that arrives in the
 * arguments. More pages are requested on a private HandlerThread with getPlayerIncomes or
 * getPlayerCashs. IncomeListHandler on the main thread appends each successful page through
 * populateList. The more button appears while fewer rows are shown than the server's ItemsCount,
 * and moreReady stops a second request while one is outstanding. The back button rebuilds
 * WalletFragment with the same player id.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelia.api.GameApi;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Income records (list type 1) or withdrawal records (list type 2) handed on by the wallet.
 */
public class IncomeListFragment extends Fragment {

    private String playerId;
    /**
     * 1 selects income records; any other value, such as 2, selects withdrawals.
     */
    private int listType;

    private MainActivity activity;
    private LinearLayout content;
    private Button moreButton;

    private Runnable moreTask;
    private HandlerThread handlerThread;
    private Handler handler;
    private IncomeListHandler messageHandler;
    /**
     * False from sending a page request until its reply, success or failure, reaches
     * IncomeListHandler.
     */
    private boolean moreReady = true;

    private static class IncomeListHandler extends Handler {
        private IncomeListFragment fragment;

        private IncomeListHandler(IncomeListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment != null) {
                // Reset before the what check, so a failed page can be retried with the more
                // button.
                fragment.moreReady = true;
                switch (msg.what) {
                case 0:
                    CommonUtils.showDialog(fragment.activity, (String) msg.obj);
                    break;
                case 1:
                    fragment.populateList((String) msg.obj);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Loads the next page of 10 with the call that the list type names.
     */
    private void loadMore() {
        if (!moreReady) {
            return;
        }
        if (GameApi.isNetworkConnected(activity)) {
            moreReady = false;
            // Counted here on the UI thread, which owns the list's views.
            final String page = String.valueOf(content.getChildCount() / 10 + 1);
            moreTask = new Runnable() {
                @Override
                public void run() {
                    // The withdrawal call always passes "9" as state and "10" as page size.
                    String response = listType == 1 ? GameApi.getPlayerIncomes(playerId, "10", page)
                            : GameApi.getPlayerCashs(playerId, "9", "10", page);
                    messageHandler.sendMessage(GameApi.parseResponse(response, 1));
                }
            };
            handler.post(moreTask);
        } else {
            CommonUtils.showDialog(activity, "网络未连接！");
        }
    }

    private void populateList(String data) {
        // A new formatter is made for each page, and it is only used on the main thread.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        int itemsCount = 0;
        try {
            JSONArray records = new JSONArray(data);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                View item = View.inflate(activity, R.layout.income_list_item, null);
                ((TextView) item.findViewById(R.id.income_item_money)).setText("￥" + record.getString("Money"));
                // CreateDate is text holding epoch milliseconds.
                Date date = new Date(Long.valueOf(record.getString("CreateDate")));
                ((TextView) item.findViewById(R.id.income_item_date)).setText(formatter.format(date));
                // Each record repeats the total, and the value from the last record is the one
                // kept.
                itemsCount = record.getInt("ItemsCount");
                content.addView(item);
            }
            // Rows accumulate across pages, so the total is compared with all rows shown. With
            // ItemsCount 23, 10 or 20 rows keep the button, and the third page's 3 rows reach 23
            // and hide it. An empty page leaves itemsCount at 0 and hides it.
            if (content.getChildCount() < itemsCount) {
                moreButton.setVisibility(View.VISIBLE);
                // Set again on every page; the new listener replaces the old one.
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMore();
                    }
                });
            } else {
                moreButton.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_income_list, container, false);
        activity = (MainActivity) getActivity();
        activity.signInButton.setVisibility(View.GONE);
        activity.backFragmentButton.setVisibility(View.VISIBLE);
        activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        playerId = getArguments().getString("WalletFragmentPlayerIdKey");
        listType = getArguments().getInt("IncomeListFragmentListType");

        content = (LinearLayout) view.findViewById(R.id.income_list_content);
        moreButton = (Button) view.findViewById(R.id.income_list_more);
        handlerThread = new HandlerThread("IncomeListFragmentHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        messageHandler = new IncomeListHandler(this);
        // The first page comes from the arguments, so opening the list makes no request.
        populateList(getArguments().getString("IncomeListFragmentData"));
        return view;
    }

    @Override
    public void onDestroy() {
        // Only a queued task is removed. A running one still replies, and that reply is dropped
        // once the handler's fragment is null.
        handler.removeCallbacks(moreTask);
        moreTask = null;
        handlerThread.quit();
        messageHandler.fragment = null;
        super.onDestroy();
    }

    /**
     * Shows the wallet again.
     */
    public void refresh() {
        NavigationManager manager = NavigationManager.getInstance();
        WalletFragment fragment = new WalletFragment();
        Bundle args = new Bundle();
        // WalletFragment gets back the player id this page was given, under the same key.
        args.putString("WalletFragmentPlayerIdKey", playerId);
        fragment.setArguments(args);
        manager.replaceFragment(getActivity(), fragment);
        manager.setPageTitle(getActivity(), "钱包");
    }
}
