/*
 * Shows a paged list of the players this player has recommended, with a running total and a button
 * that loads more. The first page arrives as a JSON string in the fragment arguments and is drawn
 * at once. Later pages are fetched on a private HandlerThread and handed back to
 * PromoteUsersHandler, which runs on the UI thread and appends rows through populateList. Both
 * sides share the moreReady flag: loadMore clears it, and any reply sets it again. onDestroy
 * removes pending work, stops the thread and unhooks the handler so that late replies are dropped.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
 * "推广"中的"我的推广用户"页面
 * 
 */
public class PromoteUsersListFragment extends Fragment {

    private LinearLayout contentLayout;
    private TextView totalView;
    private Button moreButton;

    /**
     * Read from the arguments in onCreateView, sent to the server with each page request, and
     * handed back to PromoteFragment when navigating back.
     */
    private String playerId;

    private MainActivity activity;

    /**
     * Kept only so that onDestroy can remove the latest page request if it has not started yet.
     */
    private Runnable refreshTask;
    private HandlerThread handlerThread;
    private Handler handler;
    private PromoteUsersHandler messageHandler;
    /**
     * True while no page request is in flight; loadMore ignores taps while it is false.
     */
    private boolean moreReady = true;

    /**
     * Static, and it reaches the fragment only through a field that onDestroy sets to null, so a
     * reply arriving after destruction is ignored instead of touching dead views.
     */
    private static class PromoteUsersHandler extends Handler {
        private PromoteUsersListFragment fragment;

        private PromoteUsersHandler(PromoteUsersListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment != null) {
                // Reset for every message, error or data, so a failed request still lets the user
                // ask again.
                fragment.moreReady = true;
                switch (msg.what) {
                // Case 0 carries text to show in a dialog; case 1 carries a JSON array of rows to
                // append. These match the code loadMore passes to parseResponse.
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
     * Clears and rebuilds the list from a JSON string; null or whitespace-only input leaves the
     * list untouched.
     */
    private void refreshList(String data) {
        if ((data != null) && (data.trim().length() >= 1)) {
            contentLayout.removeAllViews();
            populateList(data);
        }
    }

    private void loadMore() {
        if (!moreReady) {
            return;
        }
        if (GameApi.isNetworkConnected(getActivity())) {
            moreReady = false;
            // Counted here on the UI thread, which owns the list's views.
            int views = contentLayout.getChildCount();
            final int pagerSize = 5;
            // The next page follows from the rows already shown: 5 rows gives page 2 and 10 rows
            // gives page 3, while a partial page such as 7 rows still gives page 2.
            final int page = views / pagerSize + 1;
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler thread, which keeps the blocking network call off the UI
                    // thread; pagerSize and page are final copies captured on the UI thread.
                    String response = GameApi.getPlayerRecommenders(playerId, String.valueOf(pagerSize), String.valueOf(page));
                    messageHandler.sendMessage(GameApi.parseResponse(response, 1));
                }
            };
            handler.post(refreshTask);
        } else {
            CommonUtils.showDialog(this.getActivity(), "");
        }
    }

    private void populateList(String data) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Every record carries the overall total, so the value from the last record wins. An empty
        // array leaves 0, which hides the button.
        int itemsCount = 0;
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                LinearLayout listItem = (LinearLayout) View.inflate(getActivity(), R.layout.promote_users_list_item, null);
                listItem.setLayoutParams(layoutParams);
                JSONObject object = array.getJSONObject(i);
                TextView user = (TextView) listItem.findViewById(R.id.promote_users_item_username);
                user.setText(object.getString("Loginname"));

                TextView vip = (TextView) listItem.findViewById(R.id.promote_users_item_vip);
                vip.setText(object.getString("rank"));

                TextView registerTime = (TextView) listItem.findViewById(R.id.promote_users_item_register);
                // RegistingTime is a millisecond timestamp sent as a string and is shown as a
                // year-month-day date.
                Date date = new Date(Long.valueOf(object.getString("RegistingTime")));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
                String time = simpleDateFormat.format(date);
                registerTime.setText(time);

                itemsCount = object.getInt("ItemsCount");
                contentLayout.addView(listItem);
            }
            // A JSONException skips this and the button logic, so rows already added stay on
            // screen and the old total text remains.
            String total = "目前为止已推广人数：" + itemsCount;
            totalView.setText(total);
            int views = contentLayout.getChildCount();
            // More records remain while fewer rows are shown than the total; for example, 5 shown
            // of 12 keeps the button visible.
            if (views < itemsCount) {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(new OnClickListener() {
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
        View view = inflater.inflate(R.layout.fragment_promote_users_list, container, false);
        activity = (MainActivity) getActivity();
        activity.backFragmentButton.setVisibility(View.VISIBLE);
        activity.signInButton.setVisibility(View.GONE);
        activity.backFragmentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPromoteFragment();
            }
        });

        Bundle arguments = this.getArguments();
        // getArguments() must not be null here, because the player id and the first page of data
        // are read from it.
        playerId = arguments.getString("PromoteUsersListFragmentPlayerIdKey");
        contentLayout = (LinearLayout) view.findViewById(R.id.promote_users_list_content);
        totalView = (TextView) view.findViewById(R.id.promote_users_list_total);
        moreButton = (Button) view.findViewById(R.id.promote_users_list_more);

        handlerThread = new HandlerThread("PromoteUsersListFragmentHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        String data = arguments.getString("PromoteUsersListFragmentDataKey");
        // The initial page is drawn synchronously before messageHandler exists; this works because
        // nothing on this path sends a message.
        refreshList(data);
        messageHandler = new PromoteUsersHandler(this);
        return view;
    }

    /**
     * 显示"推广"页面
     */
    public void openPromoteFragment() {
        NavigationManager navigationManager = NavigationManager.getInstance();
        PromoteFragment promoteFragment = new PromoteFragment();
        Bundle arguments = new Bundle();
        arguments.putString("PromoteFragmentPlayerIdKey", playerId);
        promoteFragment.setArguments(arguments);
        navigationManager.replaceFragment(getActivity(), promoteFragment);
        navigationManager.setPageTitle(getActivity(), "");
    }

    @Override
    public void onDestroy() {
        // Removes the request only if it is still queued. A running request finishes, and the
        // handler discards its reply once fragment is null.
        handler.removeCallbacks(refreshTask);
        refreshTask = null;
        handlerThread.quit();
        messageHandler.fragment = null;
        super.onDestroy();
    }
}
