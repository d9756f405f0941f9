/*
 * Shows a form that links a game to a sub-channel account with a platform and a share ratio, then
 * returns to the channel game list. onCreateView binds the views, reads the player id, starts one
 * background HandlerThread and a main-thread AddChannelGameHandler, and at once loads the account
 * and game suggestions. Every network call runs as a Runnable posted to the background handler and
 * reports back through a Message whose what code picks the main-thread action. submit can only
 * resolve ids once those lists have filled, and onDestroy clears pending work and detaches the
 * handler from the fragment.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.galnelia.api.GameApi;
import com.galnelia.data.GameItem;
import com.galnelia.data.UserAccount;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增渠道游戏
 */
public class AddChannelGameFragment extends Fragment {

    private MainActivity activity;
    /**
     * Set false on the first back request and never set true again here, so loadChannelGames does
     * its work at most once for each instance of this fragment.
     */
    private boolean canLoadChannels = true;
    /**
     * Blocks a second submit while one is in flight; submit clears it, and the UI handler sets it
     * back to true on every message it handles, not only on the submit result.
     */
    private boolean canSubmit = true;
    private String playerId;

    /**
     * One background thread runs all four request Runnables in posting order, so a submit posted
     * while the suggestion lists are still loading waits behind them.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Each Runnable is kept in a field only so onDestroy can remove it from the queue; a new
     * request overwrites its field, so only the newest one can then be removed.
     */
    private Runnable loadChannelsRunnable;
    private Runnable submitRunnable;
    private Runnable usernameListRunnable;
    private Runnable gameListRunnable;

    /**
     * Filled on the background thread and read on the main thread in submit; copy-on-write
     * iteration walks a snapshot, so a list growing during a lookup does not throw.
     */
    private List<UserAccount> usernameList = new CopyOnWriteArrayList<>();
    private List<GameItem> gameList = new CopyOnWriteArrayList<>();

    /**
     * Both boxes suggest names from the fetched lists, but submit accepts a typed value only if,
     * after trimming, it equals a fetched name exactly.
     */
    private AutoCompleteTextView usernameInput;
    private AutoCompleteTextView gameInput;
    private Spinner platformSpinner;
    private EditText prorataInput;

    private AddChannelGameHandler uiHandler;

    /**
     * Created in onCreateView on the main thread, so handleMessage runs there and may touch views.
     * Code 0 shows msg.obj as dialog text, 1 opens the promote page, 2 opens the channel game list
     * with DataInfo, 3 and 4 set the account and game suggestions, and 5 reports success and goes
     * back to the list.
     */
    private static class AddChannelGameHandler extends Handler {

        private AddChannelGameFragment owner;

        private AddChannelGameHandler(AddChannelGameFragment owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.owner != null) {
                // Reset before the switch, so any message, including a suggestion list arriving,
                // makes submit usable again.
                this.owner.canSubmit = true;
                switch (msg.what) {
                    case 0: {
                        CommonUtils.showDialog(this.owner.activity, (String) msg.obj);
                        break;
                    }
                    case 1: {
                        this.owner.openPromoteFragment();
                        break;
                    }
                    case 2: {
                        this.owner.showChannelGames((String) msg.obj);
                        break;
                    }
                    case 3: {
                        this.owner.setUsernameAdapter((String[]) msg.obj);
                        break;
                    }
                    case 4: {
                        this.owner.setGameAdapter((String[]) msg.obj);
                        break;
                    }
                    case 5: {
                        CommonUtils.showDialog(this.owner.activity, "添加成功！");
                        this.owner.loadChannelGames();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * channelsData is the raw DataInfo string from loadChannelGames; the target fragment receives
     * it unparsed, along with the player id under the promote page's key.
     */
    private void showChannelGames(String channelsData) {
        NavigationManager manager = NavigationManager.getInstance();

        ChannelGameFragment fragment = new ChannelGameFragment();

        Bundle args = new Bundle();
        args.putString("ChannelGameFragmentDataKey", channelsData);
        args.putString("PromoteFragmentPlayerIdKey", this.playerId);

        fragment.setArguments(args);

        manager.replaceFragment(this.getActivity(), fragment);
        manager.setPageTitle(this.getActivity(), "渠道游戏");
    }

    private void setUsernameAdapter(String[] usernames) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, R.layout.dropdown_item, usernames);
        this.usernameInput.setAdapter(adapter);
    }

    /**
     * Offline, nothing is posted and no message is shown; the username suggestions then stay empty
     * and submit later fails its account lookup.
     */
    private void fetchUsernames() {
        if (GameApi.isNetworkConnected(this.activity)) {
            usernameListRunnable = new Runnable() {
                @Override
                public void run() {
                    // On a null response, Success false or a JSON error, no message is sent, so
                    // the suggestions stay empty without any dialog.
                    String response = GameApi.getChannelsList(playerId, "", "1000", "1");
                    if (response != null) {
                        Message message = new Message();

                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getBoolean("Success")) {
                                JSONArray array = new JSONArray(obj.getString("DataInfo"));
                                String[] usernames = new String[array.length()];

                                for (int i = 0; i < array.length(); i++) {
                                    // If an item lacks Loginname or PlayerID the loop stops with
                                    // JSONException; accounts added before that item stay in
                                    // usernameList, but no suggestion list is shown.
                                    usernames[i] = array.getJSONObject(i).getString("Loginname");
                                    UserAccount account = new UserAccount();
                                    account.setLoginName(usernames[i]);
                                    account.setUserId(array.getJSONObject(i).getString("PlayerID"));
                                    usernameList.add(account);
                                }

                                message.obj = usernames;
                                message.what = 3;

                                uiHandler.sendMessage(message);
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }
            };
            handler.post(usernameListRunnable);
        }
    }

    private void setGameAdapter(String[] gameNames) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, R.layout.dropdown_item, gameNames);
        this.gameInput.setAdapter(adapter);
    }

    /**
     * Works like fetchUsernames, with Game as the suggestion text and GameID as the id, message
     * code 4, and the same silent outcome when offline or on null or bad data.
     */
    private void fetchGames() {
        if (GameApi.isNetworkConnected(this.activity)) {
            gameListRunnable = new Runnable() {
                @Override
                public void run() {
                    String response = GameApi.getAllChannelGames(playerId);
                    if (response != null) {
                        Message message = new Message();

                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getBoolean("Success")) {
                                JSONArray array = new JSONArray(obj.getString("DataInfo"));
                                String[] games = new String[array.length()];

                                for (int i = 0; i < array.length(); i++) {
                                    games[i] = array.getJSONObject(i).getString("Game");
                                    // The game id is stored in the item; submit()
                                    // reads it back with getGameId().
                                    GameItem item = new GameItem(games[i], array.getJSONObject(i).getString("GameID"));
                                    gameList.add(item);
                                }

                                message.obj = games;
                                message.what = 4;

                                uiHandler.sendMessage(message);
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }
            };
            handler.post(gameListRunnable);
        }
    }

    /**
     * Checks run in order: submit guard, network, the three non-empty fields, then the account id
     * and game id lookups; the first failing check shows its dialog and stops. Only emptiness of
     * the ratio is checked here.
     */
    private void submit() {
        if (this.canSubmit) {
            if (!GameApi.isNetworkConnected(this.activity)) {
                CommonUtils.showDialog(this.activity, "网络未连接");
            } else {
                final String username = this.usernameInput.getText().toString().trim();
                final String game = this.gameInput.getText().toString().trim();
                // The selected platform is sent lower-cased, so a spinner item "IOS" goes out as
                // "ios".
                final String plat = this.platformSpinner.getSelectedItem().toString().toLowerCase();
                final String prorata = this.prorataInput.getText().toString().trim();

                if (username.length() < 1) {
                    CommonUtils.showDialog(this.activity, "请输入渠道账号！");
                } else if (game.length() < 1) {
                    CommonUtils.showDialog(this.activity, "请输入要代理的游戏名称！");
                } else if (prorata.length() < 1) {
                    CommonUtils.showDialog(this.activity, "请输入分成比例！");
                } else {
                    String accountId = null;

                    // There is no break, so when two accounts share a login name, the id of the
                    // last one in the list is used.
                    for (UserAccount account : this.usernameList) {
                        if (account.getLoginName().equals(username)) {
                            accountId = account.getUserId();
                        }
                    }
                    if (accountId == null) {
                        CommonUtils.showDialog(this.activity, "如果无下拉列表数据，则子渠道数据获取失败，请再次进入此页面进行添加！");
                    } else {
                        String gameId = null;

                        for (GameItem item : this.gameList) {
                            if (item.getName().equals(game)) {
                                gameId = item.getGameId();
                            }
                        }

                        if (gameId == null) {
                            CommonUtils.showDialog(this.activity, "只能选取智能提示的游戏，如果没有提示游戏，请再次进入此页面进行添加！");
                        } else {
                            // Cleared only once every check has passed, so a failed check leaves
                            // the form free to submit again.
                            this.canSubmit = false;

                            // Copied into final locals because the anonymous Runnable can only
                            // capture effectively final values, and accountId and gameId are
                            // reassigned in the loops.
                            final String selectedAccountId = accountId;
                            final String selectedGameId = gameId;
                            this.submitRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    String result = GameApi.addChannelGame(playerId, selectedAccountId, selectedGameId, plat, prorata);
                                    // parseResponse turns the raw result into the Message; the
                                    // handler then acts on its what code, and a what of 5 shows
                                    // the success dialog and calls loadChannelGames.
                                    uiHandler.sendMessage(GameApi.parseResponse(result, 5));
                                }
                            };
                            this.handler.post(this.submitRunnable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Used when the channel list cannot be loaded; the promote page only needs the player id.
     */
    private void openPromoteFragment() {
        NavigationManager manager = NavigationManager.getInstance();

        PromoteFragment fragment = new PromoteFragment();

        Bundle args = new Bundle();
        args.putString("PromoteFragmentPlayerIdKey", this.playerId);

        fragment.setArguments(args);

        manager.replaceFragment(this.getActivity(), fragment);
        manager.setPageTitle(this.getActivity(), "推广");
    }

    /**
     * Back navigation from this page. Offline, it opens the promote page at once.
     */
    public void loadChannelGames() {
        // Because canLoadChannels is cleared here and never restored, a second back tap, or a
        // success after a back tap, does nothing more.
        if (this.canLoadChannels) {
            this.canLoadChannels = false;

            if (!GameApi.isNetworkConnected(this.activity)) {
                openPromoteFragment();
                return;
            }

            this.loadChannelsRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each outcome here sends one message: code 2 with DataInfo when Success is
                    // true, otherwise code 1, so back leads either to the list or to the promote
                    // page.
                    String response = GameApi.getChannelGamesList(playerId, "-10", "", "5", "1");

                    Message msg = new Message();
                    if (response == null) {
                        msg.what = 1;
                    } else {
                        try {
                            JSONObject obj = new JSONObject(response);

                            if (obj.getBoolean("Success")) {
                                String dataInfo = obj.getString("DataInfo");

                                msg.what = 2;
                                msg.obj = dataInfo;
                            } else {
                                msg.what = 1;
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                            msg.what = 1;
                        }
                    }
                    uiHandler.sendMessage(msg);
                }
            };
            this.handler.post(loadChannelsRunnable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_channel_game, container, false);

        this.activity = (MainActivity) this.getActivity();
        // The back button belongs to the activity and is shared by pages; setting its listener
        // here replaces whatever listener the previous page set.
        this.activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChannelGames();
            }
        });

        this.usernameInput = (AutoCompleteTextView) view.findViewById(R.id.add_channel_game_username);
        this.gameInput = (AutoCompleteTextView) view.findViewById(R.id.add_channel_game_game);
        this.prorataInput = (EditText) view.findViewById(R.id.add_channel_game_prorata);
        this.platformSpinner = (Spinner) view.findViewById(R.id.add_channel_game_platform);

        Button submitButton = (Button) view.findViewById(R.id.add_channel_game_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // The caller must supply arguments, or getArguments returns null and this line throws; a
        // missing key leaves playerId null, and every request then passes that null on.
        this.playerId = this.getArguments().getString("PromoteFragmentPlayerIdKey");

        // The thread must be running and uiHandler built before the two fetches below post work
        // and send replies.
        this.handlerThread = new HandlerThread("AddChannelGameFragmentHandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());

        this.uiHandler = new AddChannelGameHandler(this);

        fetchUsernames();
        fetchGames();

        return view;
    }

    @Override
    public void onDestroy() {
        // Pending requests are dropped before the thread quits. A request already running is not
        // interrupted; uiHandler drops its result once owner is cleared.
        this.handler.removeCallbacks(this.loadChannelsRunnable);
        this.handler.removeCallbacks(this.submitRunnable);
        this.handler.removeCallbacks(this.usernameListRunnable);
        this.handler.removeCallbacks(this.gameListRunnable);

        this.loadChannelsRunnable = null;
        this.submitRunnable = null;
        this.usernameListRunnable = null;
        this.gameListRunnable = null;

        // Quitting ends the thread's looper, so work posted to handler after this point no longer
        // runs.
        this.handlerThread.quit();
        this.uiHandler.owner = null;
        super.onDestroy();
    }

}
