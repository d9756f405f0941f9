/*
 * Binds a child channel account to a player and then moves to the channel list or back to the
 * promote page. Network calls run as Runnables on a private HandlerThread, and each result comes
 * back as a Message to ChildChannelResultHandler on the main thread, which picks the next step
 * from msg.what. A submit whose result arrives as what 3 shows a dialog and then calls
 * loadChannels. loadChannels then opens the child channel page with the returned data, or falls
 * back to the promote page. The worker thread and result handler exist only after onCreateView
 * runs, so both submit and loadChannels depend on it.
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
import android.widget.EditText;

import com.galnelia.api.GameApi;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddChildChannelFragment extends Fragment {
    /**
     * Read from the arguments and passed on under the same key to both pages this fragment can
     * open.
     */
    private String playerId;
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Both tasks are kept in fields only so onDestroy can remove them if they are still queued on
     * the worker thread.
     */
    private Runnable queryTask;
    private Runnable submitTask;
    private EditText accountInput;
    private EditText passwordInput;
    private MainActivity mainActivity;
    /**
     * One-shot gate for loadChannels: the first call clears it, and nothing here sets it back, so
     * any later call does nothing.
     */
    private boolean loadReady = true;
    private ChildChannelResultHandler resultHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        View rootView = inflater.inflate(R.layout.fragment_add_child_channel, container, false);
        // The cast assumes the host activity is MainActivity, whose shared back button is rewired
        // below.
        mainActivity = (MainActivity) getActivity();
        // Back loads the channel list instead of simply popping, so it follows the same route as a
        // successful bind.
        mainActivity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChannels();
            }
        });
        accountInput = (EditText) rootView.findViewById(R.id.add_channel_game_username);
        passwordInput = (EditText) rootView.findViewById(R.id.add_channel_game_password);
        Button submitButton = (Button) rootView.findViewById(R.id.add_child_channel_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // getArguments() must be non-null and carry this key, or the fragment cannot address
        // either request.
        playerId = getArguments().getString("PromoteFragmentPlayerIdKey");
        workerThread = new HandlerThread("AddChildChannelFragmentHandlerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // Created on the main thread, so handleMessage runs there and may touch views and
        // navigation.
        resultHandler = new ChildChannelResultHandler(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // removeCallbacks drops only tasks still waiting; a task already running can still send a
        // message, which the cleared fragment reference below makes the handler ignore.
        workerHandler.removeCallbacks(queryTask);
        workerHandler.removeCallbacks(submitTask);
        queryTask = null;
        submitTask = null;
        workerThread.quit();
        resultHandler.fragment = null;
        super.onDestroy();
    }

    /**
     * Checks run in order (network, account, password), and the first failure shows a dialog and
     * stops.
     */
    private void submit() {
        if (!GameApi.isNetworkConnected(mainActivity)) {
            CommonUtils.showDialog(mainActivity, "");
        } else {
            final String account = accountInput.getText().toString().trim();
            // The password is not trimmed, so a value of only spaces passes the length check.
            final String password = passwordInput.getText().toString();
            if (account.length() < 1) {
                CommonUtils.showDialog(mainActivity, "");
            } else if (password.length() < 1) {
                CommonUtils.showDialog(mainActivity, "");
            } else {
                submitTask = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker thread; the parsed result is dispatched by msg.what
                        // in ChildChannelResultHandler.
                        String response = GameApi.addChannel(playerId, account, password);
                        resultHandler.sendMessage(GameApi.parseResponse(response, 3));
                    }
                };
                workerHandler.post(submitTask);
            }
        }
    }

    private void openPromote() {
        NavigationManager navigationManager = NavigationManager.getInstance();
        PromoteFragment promote = new PromoteFragment();
        Bundle args = new Bundle();
        args.putString("PromoteFragmentPlayerIdKey", playerId);
        promote.setArguments(args);
        navigationManager.replaceFragment(getActivity(), promote);
        navigationManager.setPageTitle(getActivity(), "");
    }

    public void loadChannels() {
        if (loadReady) {
            // Cleared before the network check, so an offline call also uses up the single allowed
            // load.
            loadReady = false;
            if (!GameApi.isNetworkConnected(mainActivity)) {
                openPromote();
            } else {
                queryTask = new Runnable() {
                    @Override
                    public void run() {
                        String response = GameApi.getChannelsList(playerId, "", "10", "1");
                        Message msg = new Message();
                        // Defaults to 1 (open promote) for a null response, unparsable JSON or
                        // Success false; only Success true switches to 2 with the DataInfo string.
                        msg.what = 1;
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getBoolean("Success")) {
                                    msg.what = 2;
                                    msg.obj = jsonObject.getString("DataInfo");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        resultHandler.sendMessage(msg);
                    }
                };
                workerHandler.post(queryTask);
            }
        }
    }

    private void openChildChannel(String data) {
        NavigationManager navigationManager = NavigationManager.getInstance();
        ChildChannelFragment childChannel = new ChildChannelFragment();
        Bundle args = new Bundle();
        args.putString("PromoteFragmentPlayerIdKey", playerId);
        args.putString("ChildChannelFragmentDataKey", data);
        childChannel.setArguments(args);
        navigationManager.replaceFragment(getActivity(), childChannel);
        navigationManager.setPageTitle(getActivity(), "");
    }

    /**
     * A static nested class with an explicit fragment reference, so onDestroy can detach it by
     * nulling the field.
     */
    private static class ChildChannelResultHandler extends Handler {
        private AddChildChannelFragment fragment;

        private ChildChannelResultHandler(AddChildChannelFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment != null) {
                switch (msg.what) {
                    case 0:
                        CommonUtils.showDialog(fragment.mainActivity, (String) msg.obj);
                        break;
                    case 1:
                        fragment.openPromote();
                        break;
                    case 2:
                        fragment.openChildChannel((String) msg.obj);
                        break;
                    // Shows a dialog, then tries to load channels; this does nothing if loadReady
                    // was already used.
                    case 3:
                        CommonUtils.showDialog(fragment.mainActivity, "");
                        fragment.loadChannels();
                }
            }
        }
    }
}
