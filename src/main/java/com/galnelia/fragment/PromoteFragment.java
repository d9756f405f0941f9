/*
 * Shows a promotion menu of four rows, each of which fetches one data set from GameApi and opens a
 * detail fragment that receives the response text. Each row's listener checks connectivity on the
 * UI thread, then posts a Runnable to a private HandlerThread. That Runnable calls the API and
 * sends a Message built by GameApi.parseResponse with a distinct code from 1 to 4. PromoteHandler,
 * created on the UI thread, shows what 0 as a dialog and sends what 1 to 4 to the matching open
 * method, each of which also passes playerId. onDestroy drops queued requests and detaches the
 * handler.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnelia.api.GameApi;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

public class PromoteFragment extends Fragment {
    private MainActivity activity;
    private String playerId;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private PromoteHandler handler;
    /**
     * One field per request type, kept so onDestroy can remove any still queued on the worker.
     */
    private Runnable usersListRunnable;
    private Runnable statisticsRunnable;
    private Runnable channelGameRunnable;
    private Runnable childChannelRunnable;

    /**
     * Static, with a fragment reference that onDestroy sets to null, so late replies from the
     * worker are ignored.
     */
    private static class PromoteHandler extends Handler {
        private PromoteFragment fragment;

        private PromoteHandler(PromoteFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment != null) {
                // Each what value matches the code one listener passes to parseResponse: 1 users
                // list, 2 statistics, 3 channel games, 4 child channels. obj is cast to String in
                // every case.
                switch (msg.what) {
                    case 0:
                        CommonUtils.showDialog(fragment.activity, (String) msg.obj);
                        break;
                    case 1:
                        fragment.openUsersListFragment((String) msg.obj);
                        break;
                    case 2:
                        fragment.openStatisticsFragment((String) msg.obj);
                        break;
                    case 3:
                        fragment.openChannelGameFragment((String) msg.obj);
                        break;
                    case 4:
                        fragment.openChildChannelFragment((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Inner (non-static) so it can read activity, playerId, workerHandler and handler from the
     * enclosing fragment.
     */
    class UsersListClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!GameApi.isNetworkConnected(activity)) {
                CommonUtils.showDialog(activity, "");
            } else {
                // Always requests the first page with 10 records per page.
                final String initialPageIndex = "1";
                final String recordsPerPage = "10";
                // Each click creates a new Runnable and overwrites the field, so onDestroy can
                // remove only the one from the latest click.
                usersListRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String response = GameApi.getPlayerRecommenders(playerId, recordsPerPage
                                , initialPageIndex);
                        // Sent from the worker thread; PromoteHandler handles it on the UI thread
                        // and opens the users list.
                        handler.sendMessage(GameApi.parseResponse(response, 1));
                    }
                };
                workerHandler.post(usersListRunnable);
            }
        }
    }

    class StatisticsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!GameApi.isNetworkConnected(activity)) {
                CommonUtils.showDialog(activity, "");
            } else {
                statisticsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Takes only playerId, with no paging. It is the same call
                        // PromoteStatisticsFragment makes when refreshing.
                        String response = GameApi.getChannelStatInfo(playerId);
                        handler.sendMessage(GameApi.parseResponse(response, 2));
                    }
                };
                workerHandler.post(statisticsRunnable);
            }
        }
    }

    class ChannelGameClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!GameApi.isNetworkConnected(activity)) {
                CommonUtils.showDialog(activity, "");
            } else {
                // Fixed query values for this request: the first page of 5 records.
                final String commissionRatio = "-10";
                final String gameId = "";
                final String recordsPerPage = "5";
                final String initialPageIndex = "1";
                channelGameRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String response = GameApi.getChannelGamesList(playerId, commissionRatio,
                                gameId, recordsPerPage, initialPageIndex);
                        handler.sendMessage(GameApi.parseResponse(response, 3));
                    }
                };
                workerHandler.post(channelGameRunnable);
            }
        }
    }

    class ChildChannelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!GameApi.isNetworkConnected(activity)) {
                CommonUtils.showDialog(activity, "");
            } else {
                // Fixed query values for this request: the first page of 10 records.
                final String channelIdKey = "";
                final String recordsPerPage = "10";
                final String initialPageIndex = "1";
                childChannelRunnable = new Runnable() {
                    @Override
                    public void run() {
                        String response = GameApi.getChannelsList(playerId, channelIdKey,
                                recordsPerPage, initialPageIndex);
                        handler.sendMessage(GameApi.parseResponse(response, 4));
                    }
                };
                workerHandler.post(childChannelRunnable);
            }
        }
    }

    /**
     * Attaches one listener to a row's container, label and arrow, so a tap on any of them starts
     * the same request. Each id must exist in view, or findViewById returns null and the
     * setOnClickListener call throws.
     */
    private void bindClickListener(View view, int relativeLayoutViewId, int nameTextViewId,
            int imageViewId, View.OnClickListener onClickListener) {
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(relativeLayoutViewId);
        relativeLayout.setOnClickListener(onClickListener);

        TextView nameView = (TextView) view.findViewById(nameTextViewId);
        nameView.setOnClickListener(onClickListener);

        ImageView arrowView = (ImageView) view.findViewById(imageViewId);
        arrowView.setOnClickListener(onClickListener);
    }

    /**
     * Puts the response text and playerId in a Bundle under the keys the target reads, replaces
     * this fragment, then sets the title. The other three open methods follow the same steps.
     */
    private void openUsersListFragment(String recommendersData) {
        NavigationManager navigationManager = NavigationManager.getInstance();
        PromoteUsersListFragment usersListFragment = new PromoteUsersListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PromoteUsersListFragmentDataKey", recommendersData);
        bundle.putString("PromoteUsersListFragmentPlayerIdKey", playerId);
        usersListFragment.setArguments(bundle);
        navigationManager.replaceFragment(getActivity(), usersListFragment);
        navigationManager.setPageTitle(getActivity(), "");
    }

    /**
     * playerId goes under the key that PromoteStatisticsFragment reads in its onCreateView.
     */
    private void openStatisticsFragment(String statisticsData) {
        NavigationManager navigationManager = NavigationManager.getInstance();
        PromoteStatisticsFragment statisticsFragment = new PromoteStatisticsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PromoteStatisticsFragmentDataKey", statisticsData);
        bundle.putString("PromoteStatisticsFragmentPlayerIdKey", playerId);
        statisticsFragment.setArguments(bundle);
        navigationManager.replaceFragment(getActivity(), statisticsFragment);
        navigationManager.setPageTitle(getActivity(), "");
    }

    private void openChannelGameFragment(String gamesListData) {
        NavigationManager navigationManager = NavigationManager.getInstance();
        ChannelGameFragment channelGameFragment = new ChannelGameFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ChannelGameFragmentDataKey", gamesListData);
        // The channel game and child channel pages receive playerId under this fragment's own key,
        // not a key of their own.
        bundle.putString("PromoteFragmentPlayerIdKey", playerId);
        channelGameFragment.setArguments(bundle);
        navigationManager.replaceFragment(getActivity(), channelGameFragment);
        navigationManager.setPageTitle(getActivity(), "");
    }

    private void openChildChannelFragment(String childChannelsData) {
        NavigationManager navigationManager = NavigationManager.getInstance();
        ChildChannelFragment childChannelFragment = new ChildChannelFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PromoteFragmentPlayerIdKey", playerId);
        bundle.putString("ChildChannelFragmentDataKey", childChannelsData);
        childChannelFragment.setArguments(bundle);
        navigationManager.replaceFragment(getActivity(), childChannelFragment);
        navigationManager.setPageTitle(getActivity(), "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promote, container, false);
        // The host must be MainActivity. Its shared header is set for this page: sign-in hidden,
        // back shown and leading to the mine page.
        activity = (MainActivity) getActivity();
        activity.signInButton.setVisibility(View.GONE);
        activity.backFragmentButton.setVisibility(View.VISIBLE);
        activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getInstance().showMineFragment(activity);
            }
        });

        // Read before any row can be tapped, since every request Runnable captures it through the
        // fragment.
        playerId = getArguments().getString("PromoteFragmentPlayerIdKey");

        // my users
        bindClickListener(view, R.id.promote_users_list_layout, R.id.promote_users_list_name,
                R.id.promote_users_list_arrow, new UsersListClickListener());

        // promote statistics
        bindClickListener(view, R.id.promote_statistics_layout, R.id.promote_statistics_name,
                R.id.promote_statistics_arrow, new StatisticsClickListener());

        // channel games
        bindClickListener(view, R.id.promote_channel_game_layout, R.id.promote_channel_game_name,
                R.id.promote_channel_game_arrow, new ChannelGameClickListener());

        // child channels 
        bindClickListener(view, R.id.promote_child_channel_layout, R.id.promote_child_channel_name,
                R.id.promote_child_channel_arrow, new ChildChannelClickListener());

        // One worker serves all four rows. Two quick taps run their requests one after another,
        // and whichever reply arrives last navigates last.
        workerThread = new HandlerThread("PromoteFragmentHandlerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // Created on the UI thread here, so its messages are handled there.
        handler = new PromoteHandler(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Removes only requests still waiting in the queue; a request already running is covered
        // by clearing handler.fragment below.
        workerHandler.removeCallbacks(usersListRunnable);
        workerHandler.removeCallbacks(statisticsRunnable);
        workerHandler.removeCallbacks(channelGameRunnable);
        workerHandler.removeCallbacks(childChannelRunnable);

        usersListRunnable = null;
        statisticsRunnable = null;
        channelGameRunnable = null;
        childChannelRunnable = null;
        // Stops the worker Looper without running what is left in its queue.
        workerThread.quit();
        handler.fragment = null;
        super.onDestroy();
    }
}
