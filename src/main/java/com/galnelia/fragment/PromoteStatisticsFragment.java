/*
 * Shows promotion statistics for a player, first from JSON passed in the arguments and later from
 * fresh GameApi calls run on a private HandlerThread. Pull-to-refresh posts a statistics request
 * and, behind it, a one-second wait that ends the refresh spinner. Tapping the payment entry
 * fetches the player's account info and opens WithdrawalFragment only when the account name,
 * number and type are all non-blank. Worker Runnables report to StatisticsHandler on the UI
 * thread, which updates the views, shows a dialog or navigates. The back button returns to
 * PromoteFragment with the same playerId.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PromoteStatisticsFragment extends Fragment {
    /**
     * Filled by showStatistics, both from the arguments on creation and from each refresh.
     */
    private TextView channelNameView;
    private TextView guildNameView;
    private TextView usersCountView;
    private TextView usersOrdersView;
    private TextView androidMoneyView;
    private TextView iosMoneyView;
    private TextView ordersMoneyView;
    private TextView paymentMoneyView;

    private MainActivity activity;
    private StatisticsHandler handler;
    private String playerId;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Kept so onDestroy can remove any of these still queued on the worker.
     */
    private Runnable refreshRunnable;
    private Runnable statisticsRunnable;
    private Runnable accountInfoRunnable;

    /**
     * Static, with a fragment reference cleared in onDestroy, so replies that arrive later are
     * ignored.
     */
    private static class StatisticsHandler extends Handler {
        private PromoteStatisticsFragment fragment;

        private StatisticsHandler(PromoteStatisticsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment != null) {
                // what 0 shows obj as dialog text; 1 stops the spinner; 2 carries statistics JSON;
                // 3 carries the account DataInfo JSON for the withdrawal page.
                switch (msg.what) {
                    case 0:
                        CommonUtils.showDialog(fragment.activity, (String) msg.obj);
                        break;
                    case 1:
                        // Checked so the stop only applies while the spinner is actually showing.
                        if (fragment.swipeRefresh.isRefreshing()) {
                            fragment.swipeRefresh.setRefreshing(false);
                        }
                        break;
                    case 2:
                        fragment.showStatistics((String) msg.obj);
                        break;
                    case 3:
                        fragment.openWithdrawalFragment((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * A separate instance is attached to the value, the row and the label; each runs the same
     * account-info request.
     */
    class PaymentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!GameApi.isNetworkConnected(activity)) {
                CommonUtils.showDialog(activity, "");
            } else {
                accountInfoRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker thread and chooses between the dialog (what 0) and
                        // opening the withdrawal page (what 3).
                        String response = GameApi.getPlayerInfoById(playerId);
                        Message message = new Message();

                        // A null response is shown as a dialog with fixed text.
                        if (response == null) {
                            message.what = 0;
                            message.obj = "";
                        } else {
                            try {
                                JSONObject responseJsonObject = new JSONObject(response);

                                // On a false Success the server's Message is shown; on true the
                                // three account fields are checked.
                                if (responseJsonObject.getBoolean("Success")) {
                                    JSONObject dataInfoJsonObject = responseJsonObject.getJSONObject("DataInfo");
                                    // getString throws when a key is absent. The catch below then
                                    // only logs it, and the Message is still sent with its default
                                    // what 0 and no obj.
                                    if (CommonUtils.isBlank(dataInfoJsonObject.getString("AccountName"))
                                            || CommonUtils.isBlank(dataInfoJsonObject.getString("AccountNumber"))
                                            || CommonUtils.isBlank(dataInfoJsonObject.getString("AccountType"))) {
                                        message.what = 0;
                                        message.obj = "";
                                    } else {
                                        message.what = 3;
                                        // DataInfo is passed as its JSON text, since Message obj
                                        // here carries a String.
                                        message.obj = responseJsonObject.getString("DataInfo");
                                    }
                                } else {
                                    message.what = 0;
                                    message.obj = responseJsonObject.getString("Message");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Sent on every path, including after a JSONException.
                        handler.sendMessage(message);
                    }
                };
                workerHandler.post(accountInfoRunnable);
            }
        }
    }

    /**
     * Only the account info is passed on; playerId is not included in this bundle.
     */
    private void openWithdrawalFragment(String accountInfo) {
        NavigationManager navigationManager = NavigationManager.getInstance();
        WithdrawalFragment withdrawalFragment = new WithdrawalFragment();
        Bundle bundle = new Bundle();
        bundle.putString("WithdrawalFragmentUserKey", accountInfo);
        withdrawalFragment.setArguments(bundle);
        navigationManager.replaceFragment(getActivity(), withdrawalFragment);
        navigationManager.setPageTitle(getActivity(), "");
    }

    /**
     * Its reply goes through parseResponse with code 2, which StatisticsHandler sends to
     * showStatistics.
     */
    private void loadStatistics() {
        statisticsRunnable = new Runnable() {
            @Override
            public void run() {
                String response = GameApi.getChannelStatInfo(playerId);
                handler.sendMessage(GameApi.parseResponse(response, 2));
            }
        };
        workerHandler.post(statisticsRunnable);
    }

    /**
     * Fills the views in order, each from a fixed key, e.g. ordersMoneyView shows ChannelCount. If
     * a key is missing, getString throws, the rest are skipped and those views keep their previous
     * text.
     */
    private void showStatistics(String statisticsData) {
        try {
            JSONObject jsonObject = new JSONObject(statisticsData);
            channelNameView.setText(jsonObject.getString("LoginName"));
            guildNameView.setText(jsonObject.getString("NickName"));
            usersCountView.setText(jsonObject.getString("PlayersCount"));
            usersOrdersView.setText(jsonObject.getString("OrderCount"));
            androidMoneyView.setText(jsonObject.getString("AccountMoney"));
            iosMoneyView.setText(jsonObject.getString("AccountMoneyIOS"));
            ordersMoneyView.setText(jsonObject.getString("ChannelCount"));
            paymentMoneyView.setText(jsonObject.getString("PaymentMoney"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes playerId under the key PromoteFragment reads, so the menu works again after going
     * back.
     */
    public void openPromoteFragment() {
        NavigationManager navigationManager = NavigationManager.getInstance();
        PromoteFragment promoteFragment = new PromoteFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PromoteFragmentPlayerIdKey", playerId);
        promoteFragment.setArguments(bundle);
        navigationManager.replaceFragment(getActivity(), promoteFragment);
        navigationManager.setPageTitle(getActivity(), "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promote_statistics, container, false);
        activity = (MainActivity) getActivity();
        activity.signInButton.setVisibility(View.GONE);
        activity.backFragmentButton.setVisibility(View.VISIBLE);
        activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPromoteFragment();
            }
        });

        channelNameView = (TextView) view.findViewById(R.id.promote_statistics_channel_name);
        guildNameView = (TextView) view.findViewById(R.id.promote_statistics_guild_name);
        usersCountView = (TextView) view.findViewById(R.id.promote_statistics_users_count);
        usersOrdersView = (TextView) view.findViewById(R.id.promote_statistics_users_orders);
        androidMoneyView = (TextView) view.findViewById(R.id.promote_statistics_android_money);
        iosMoneyView = (TextView) view.findViewById(R.id.promote_statistics_ios_money);
        ordersMoneyView = (TextView) view.findViewById(R.id.promote_statistics_orders_money);
        paymentMoneyView = (TextView) view.findViewById(R.id.promote_statistics_payment_money);
        // The value, the payment row and its label each get a listener, so a tap on any of them
        // fetches the account info.
        paymentMoneyView.setOnClickListener(new PaymentClickListener());

        LinearLayout paymentLayout = (LinearLayout) view.findViewById(R.id.promote_statistics_payment_layout);
        paymentLayout.setOnClickListener(new PaymentClickListener());
        TextView paymentName = (TextView) view.findViewById(R.id.promote_statistics_payment_name);
        paymentName.setOnClickListener(new PaymentClickListener());

        // swipe refresh
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.promote_statistics_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner is not stopped here, since no message 1 is sent.
                if (!GameApi.isNetworkConnected(activity)) {
                    CommonUtils.showDialog(activity, "");
                } else {
                    // Both Runnables go to the same single worker, so the one-second wait starts
                    // only after the statistics call returns. The spinner therefore stops at least
                    // a second after the reply.
                    loadStatistics();
                    refreshRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Sleeps on the worker thread, which holds back any request queued
                                // after it, such as a payment tap, for that second.
                                Thread.sleep(1000L);
                                handler.sendEmptyMessage(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    workerHandler.post(refreshRunnable);
                }
            }
        });

        playerId = getArguments().getString("PromoteStatisticsFragmentPlayerIdKey");
        // Fills the views from the argument JSON right away; this needs only the views found
        // above, not the worker.
        showStatistics(getArguments().getString("PromoteStatisticsFragmentDataKey"));
        // Created after the first showStatistics, but still before the view is returned, so it
        // exists before any refresh or tap.
        workerThread = new HandlerThread("PromoteStatisticsFragmentHandlerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        handler = new StatisticsHandler(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Removes only Runnables still waiting; a running one finishes, and its reply is ignored
        // after handler.fragment is cleared.
        workerHandler.removeCallbacks(statisticsRunnable);
        workerHandler.removeCallbacks(refreshRunnable);
        workerHandler.removeCallbacks(accountInfoRunnable);

        statisticsRunnable = null;
        refreshRunnable = null;
        accountInfoRunnable = null;
        // Stops the worker Looper without running the rest of its queue.
        workerThread.quit();
        handler.fragment = null;
        super.onDestroy();
    }
}
