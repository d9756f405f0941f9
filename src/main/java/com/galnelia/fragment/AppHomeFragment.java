/*
 * Builds the home page through HomeUiController and adds pull-to-refresh and load-more on scroll.
 * A refresh calls refreshData, then posts a Runnable to the controller's handler that waits one
 * second and sends code 0 to RefreshHandler, which stops the spinner. Reaching the bottom while
 * dragging asks the controller for more hot games. onDestroy removes the pending refresh Runnable
 * and releases the controller.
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

import com.galnelia.custom.HomeUiController;
import com.galnelia.gamesapp.R;

/**
 * 应用首页
 */
public class AppHomeFragment extends Fragment {

    private DisplayMetrics displayMetrics = new DisplayMetrics();

    private HomeUiController homeController;

    private SwipeRefreshLayout refreshLayout;
    private ScrollView scrollView;

    private Runnable refreshRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Filled before the controller is built, since the controller receives these metrics.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        homeController = new HomeUiController(getActivity(), displayMetrics);
        homeController.setup(view);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.app_home_swiperefresh_layout);
        refreshLayout.setColorSchemeResources(R.color.navigation_selected_color);

        // Created on the main thread in onCreateView, so its handleMessage can change the refresh
        // layout.
        final RefreshHandler refreshHandler = new RefreshHandler(this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                homeController.refreshData();
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Holds the refresh spinner for about one second on the thread behind
                            // homeController.handler, then asks RefreshHandler to hide it.
                            Thread.sleep(1000);
                            // While this sleeps, anything else posted to that same handler waits
                            // behind it.
                            refreshHandler.sendEmptyMessage(0);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                };
                // Each pull replaces refreshRunnable, so onDestroy can remove only the latest one
                // still queued.
                homeController.handler.post(refreshRunnable);
            }
        });

        scrollView = (ScrollView) view.findViewById(R.id.app_home_bounce_scrollview);
        scrollView.setOnTouchListener(new BounceTouchListener(this));

        homeController.checkUpdate();

        return view;
    }

    @Override
    public void onDestroy() {
        homeController.handler.removeCallbacks(refreshRunnable);
        homeController.release();

        super.onDestroy();
    }

    private static class RefreshHandler extends Handler {

        private AppHomeFragment fragment;

        private RefreshHandler(AppHomeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.fragment != null) {
                switch (msg.what) {
                    case 0: {
                        if (fragment.refreshLayout.isRefreshing()) {
                            fragment.refreshLayout.setRefreshing(false);
                        }
                        break;
                    }
                }
            }
        }
    }

    class BounceTouchListener implements View.OnTouchListener {

        private AppHomeFragment fragment;

        private BounceTouchListener(AppHomeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    // True only when the bottom edges line up exactly: with a child 2000 px tall
                    // and a view 800 px tall, scrollY 1200 gives 2000 and loads more, while 1199
                    // does not. Every move event at the bottom calls loadMoreHotGames again.
                    if (v.getScrollY() + v.getHeight() == fragment.scrollView.getChildAt(0).getMeasuredHeight()) {
                        fragment.homeController.loadMoreHotGames();
                    }
                    break;
                }
            }
            // Returning false lets the ScrollView still handle the touch, so scrolling works
            // normally.
            return false;
        }
    }

}
