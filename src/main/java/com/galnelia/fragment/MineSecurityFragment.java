/*
 * Shows the security center. onCreateView wires four rows and posts a task to a background
 * HandlerThread that fetches the player by id. The reply goes to SecurityHandler on the main
 * thread, which either shows an error dialog or stores the player JSON. It also hides the
 * phone-unbinding row when the player has no phone number. Rows do nothing until the player is
 * stored, and then open passes the player's fields to the chosen page. onDestroy drops a load that
 * has not started and stops the thread.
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

import com.galnelia.api.GameApi;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security center: loads the player, then its rows open the pay password, real name, phone
 * unbinding and withdrawal way pages with the player's data.
 */
public class MineSecurityFragment extends Fragment {

    private MainActivity activity;
    private String playerId;
    /**
     * Stays null until a load succeeds. open treats null as "not ready" and ignores clicks.
     */
    private JSONObject player;
    private View unbindingRow;

    private HandlerThread handlerThread;
    private Handler handler;
    private Runnable loadTask;

    /**
     * Built on the main thread in onCreateView, so it is bound to the main looper, and the
     * background task's messages are handled there. what 0 carries dialog text and what 1 carries
     * the player JSON string. Any other what is ignored.
     */
    private static class SecurityHandler extends Handler {
        private MineSecurityFragment fragment;

        private SecurityHandler(MineSecurityFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    CommonUtils.showDialog(fragment.activity, (String) msg.obj);
                    break;
                case 1:
                    fragment.showPlayer((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * player is assigned before the phone check. So a reply without PhoneNumber still enables the
     * rows, but the unbinding row keeps the visibility it already had. A reply that is not a JSON
     * object leaves player null, and the rows stay inert.
     */
    private void showPlayer(String data) {
        try {
            player = new JSONObject(data);
            unbindingRow.setVisibility(CommonUtils.isBlank(player.getString("PhoneNumber")) ? View.GONE : View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a page with the player id and the player's fields under the keys that page reads:
     * keysAndFields holds pairs of argument key and player field.
     */
    private void open(Fragment fragment, String title, String... keysAndFields) {
        // Clicks made before the load finishes, while offline, or after a failed parse do nothing.
        if (player == null) {
            return;
        }
        Bundle args = new Bundle();
        // Every page gets the id under the same key that MineFragment used to pass it here.
        args.putString("MineSecurityFragmentPlayerId", playerId);
        // keysAndFields is walked two at a time: the argument key at i and the player field at i +
        // 1. The withdrawal row passes ten strings, which gives i = 0, 2, 4, 6, 8 and five
        // arguments. An odd count makes the last keysAndFields[i + 1] throw. optString turns a
        // missing field into an empty string.
        for (int i = 0; i < keysAndFields.length; i += 2) {
            args.putString(keysAndFields[i], player.optString(keysAndFields[i + 1]));
        }
        fragment.setArguments(args);
        NavigationManager manager = NavigationManager.getInstance();
        manager.replaceFragment(activity, fragment);
        manager.setPageTitle(activity, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine_security, container, false);
        activity = (MainActivity) getActivity();
        activity.signInButton.setVisibility(View.GONE);
        activity.backFragmentButton.setVisibility(View.VISIBLE);
        // Back goes straight to the mine page rather than through a back stack.
        activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getInstance().showMineFragment(activity);
            }
        });
        playerId = getArguments().getString("MineSecurityFragmentPlayerId");

        view.findViewById(R.id.mine_security_pay_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new PayPasswordFragment(), "支付密码", "PayPasswordFragmentPhoneNumberKey", "PhoneNumber");
            }
        });
        view.findViewById(R.id.mine_security_real_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new RealNameFragment(), "实名认证", "RealNameFragmentLoginNameKey", "Loginname",
                        "RealNameFragmentRealNameKey", "realname", "RealNameFragmentIDCardKey", "IDCard",
                        "RealNameFragmentPhoneNumberKey", "PhoneNumber");
            }
        });
        // Kept in a field so showPlayer can hide it once the phone number is known.
        unbindingRow = view.findViewById(R.id.mine_security_unbinding);
        unbindingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new UnbindingFragment(), "手机解绑", "UnbindingFragmentLoginNameKey", "Loginname",
                        "UnbindingFragmentPhoneNumberKey", "PhoneNumber");
            }
        });
        view.findViewById(R.id.mine_security_withdrawal_way).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new WithdrawalWayFragment(), "提现方式", "WithdrawalWayFragmentBankTypeKey", "AccountType",
                        "WithdrawalWayFragmentBankNameKey", "AccountName",
                        "WithdrawalWayFragmentBankAccountKey", "AccountNumber",
                        "WithdrawalWayFragmentPhoneNumberKey", "PhoneNumber",
                        "WithdrawalWayFragmentIdCardNoKey", "IDCard");
            }
        });

        // The network call must run off the main thread. The plain handler posts work to this
        // thread's looper.
        handlerThread = new HandlerThread("MineSecurityFragmentHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        final SecurityHandler securityHandler = new SecurityHandler(this);
        // When offline, no task is posted, so player and loadTask stay null and every row stays
        // inert.
        if (!GameApi.isNetworkConnected(activity)) {
            CommonUtils.showDialog(activity, "网络未连接！");
        } else {
            loadTask = new Runnable() {
                @Override
                public void run() {
                    // Runs on the background thread. GameApi.parseResponse builds the Message
                    // whose what SecurityHandler switches on.
                    String response = GameApi.getPlayerInfoById(playerId);
                    securityHandler.sendMessage(GameApi.parseResponse(response, 1));
                }
            };
            handler.post(loadTask);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Removes the load only if it has not started yet. A load that is already running still
        // finishes and sends its message. Removing comes before quit so the thread is stopped with
        // nothing pending.
        handler.removeCallbacks(loadTask);
        loadTask = null;
        handlerThread.quit();
        super.onDestroy();
    }
}
