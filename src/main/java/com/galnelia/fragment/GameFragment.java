/*
 * Hosts the game center tab and hands all its content to GameCenterController, adding
 * pull-to-refresh and load-more on scroll around it. A pull reloads the controller's data and
 * posts a one-second wait to the controller's workHandler. After that wait, RefreshHandler on the
 * main thread hides the spinner. A touch listener on the ScrollView asks the controller for more
 * games whenever a drag reaches the bottom. onDestroy removes the pending wait, then destroys the
 * controller.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.galnelia.custom.GameCenterController;
import com.galnelia.gamesapp.R;

/**
 * Game center tab: banner, game types and a paged game list, all run by GameCenterController.
 */
public class GameFragment extends Fragment {

    private DisplayMetrics displayMetrics = new DisplayMetrics();

    private GameCenterController gameCenterController;

    private SwipeRefreshLayout refreshLayout;
    private ScrollView scrollView;

    private Runnable refreshRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Filled before the controller is built, since the controller keeps this same object.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        View view = inflater.inflate(R.layout.fragment_game, container, false);

        gameCenterController = new GameCenterController(getActivity(), displayMetrics);
        gameCenterController.initialize(view);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.game_center_swipe_refresh);
        // The spinner takes the navigation highlight colour resource.
        refreshLayout.setColorSchemeResources(R.color.navigation_selected_color);

        // Created on the main thread, so it may change refreshLayout.
        final RefreshHandler refreshHandler = new RefreshHandler(this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                gameCenterController.reloadData();
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Keeps the spinner for about a second on the controller's worker
                            // thread, then asks RefreshHandler to hide it.
                            Thread.sleep(1000);
                            refreshHandler.sendEmptyMessage(0);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                };
                // The sleep blocks the thread behind workHandler for that second, so other work
                // posted there waits behind it.
                gameCenterController.workHandler.post(refreshRunnable);
            }
        });

        scrollView = (ScrollView) view.findViewById(R.id.game_center_scrollview);
        scrollView.setOnTouchListener(new GameListTouchListener(this));

        return view;
    }

    @Override
    public void onDestroy() {
        // The pending wait is removed before the controller is destroyed, since it was posted on
        // the controller's own handler.
        gameCenterController.workHandler.removeCallbacks(refreshRunnable);
        refreshRunnable = null;
        gameCenterController.destroy();

        super.onDestroy();
    }

    /**
     * Static, with its own fragment reference. It hides the spinner only while it still shows, so
     * a message arriving after the refresh already ended does nothing.
     */
    private static class RefreshHandler extends Handler {

        private GameFragment fragment;

        private RefreshHandler(GameFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment != null && msg.what == 0) {
                if (fragment.refreshLayout.isRefreshing()) {
                    fragment.refreshLayout.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Attached to the scroll view itself, so v and fragment.scrollView are the same view.
     */
    private static class GameListTouchListener implements View.OnTouchListener {

        private GameFragment fragment;

        private GameListTouchListener(GameFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Only at the exact bottom of the content: ask for the next page.
                if (v.getScrollY() + v.getHeight() == fragment.scrollView.getChildAt(0).getMeasuredHeight()) {
                    fragment.gameCenterController.loadMoreGames();
                }
            }
            // False leaves the touch to the ScrollView so it still scrolls.
            return false;
        }
    }
}
