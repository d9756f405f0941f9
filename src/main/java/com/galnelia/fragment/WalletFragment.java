/*
 * Shows the wallet page: balance figures, plus rows that open income records, the withdrawal page
 * and withdrawal records. onCreateView sets up the shared top bar, reads the player id, binds
 * views and click listeners, starts a background HandlerThread and a main-thread WalletHandler,
 * then loads the balance. Each request runs on the background thread and wraps its GameApi
 * response with parseResponse under a code from 1 to 4, which WalletHandler uses to update the
 * figures or open the next page. onDestroy removes queued Runnables, quits the thread and detaches
 * the handler.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包信息
 */
public class WalletFragment extends Fragment {

    private MainActivity activity;
    private String playerId;

    private TextView usefulMoneyView;
    private TextView todayIncomeView;
    private TextView totalIncomeView;
    private TextView withdrawalView;

    private HandlerThread handlerThread;
    private Handler handler;

    private WalletHandler uiHandler;

    /**
     * Kept only so onDestroy can remove them from the queue; each tap makes a new Runnable and
     * overwrites its field, so only the newest one can be removed.
     */
    private Runnable balanceRunnable;
    private Runnable incomeRunnable;
    private Runnable withdrawalRunnable;
    private Runnable withdrawalListRunnable;

    /**
     * Offline, shows a dialog instead; online, the result comes back as code 1 and fills the four
     * figures in showBalance.
     */
    private void loadBalance() {
        if (!GameApi.isNetworkConnected(this.getActivity())) {
            CommonUtils.showDialog(this.getActivity(), "网络未连接！");
        } else {
            balanceRunnable = new Runnable() {
                @Override
                public void run() {
                    String response = GameApi.getPlayerIncomeStatistics(playerId);
                    uiHandler.sendMessage(GameApi.parseResponse(response, 1));
                }
            };
            handler.post(balanceRunnable);
        }
    }

    /**
     * Gives one listener to five views of a row, so a tap on the row, its arrow, its text block or
     * either label does the same thing. Each id must point to a view of the cast type, or the cast
     * throws.
     */
    private void setClickListeners(View rootView,
                                   int rowLayoutId,
                                   int arrowImageId,
                                   int textLayoutId,
                                   int leftTextId,
                                   int rightTextId,
                                   View.OnClickListener listener) {
        ((RelativeLayout) rootView.findViewById(rowLayoutId)).setOnClickListener(listener);
        ((ImageView) rootView.findViewById(arrowImageId)).setOnClickListener(listener);
        ((RelativeLayout) rootView.findViewById(textLayoutId)).setOnClickListener(listener);
        ((TextView) rootView.findViewById(leftTextId)).setOnClickListener(listener);
        ((TextView) rootView.findViewById(rightTextId)).setOnClickListener(listener);
    }

    /**
     * Uses the same IncomeListFragment as openIncomeRecords; the two differ only in list type (2
     * here, 1 there) and page title, with the same data and player id keys.
     */
    private void openWithdrawalRecords(String data) {
        NavigationManager manager = NavigationManager.getInstance();

        IncomeListFragment fragment = new IncomeListFragment();

        Bundle args = new Bundle();

        args.putString("IncomeListFragmentData", data);
        args.putString("WalletFragmentPlayerIdKey", this.playerId);
        args.putInt("IncomeListFragmentListType", 2);
        fragment.setArguments(args);

        manager.replaceFragment(this.getActivity(), fragment);
        manager.setPageTitle(this.getActivity(), "提现记录");
    }

    private void setupTopBar() {
        // The sign-in and back buttons belong to the activity and are shared by pages, so this
        // page sets their visibility and replaces the back listener with one that goes to the mine
        // page.
        this.activity.signInButton.setVisibility(View.GONE);
        this.activity.backFragmentButton.setVisibility(View.VISIBLE);

        this.activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager manager = NavigationManager.getInstance();
                manager.showMineFragment(activity);
            }
        });
    }

    /**
     * user is the raw player info from code 3; the withdrawal page opens only when account name,
     * number and type are all non-blank, and it receives the whole string. A missing key throws
     * JSONException, which is printed, and nothing opens.
     */
    private void openWithdrawal(String user) {
        try {
            JSONObject obj = new JSONObject(user);

            if (CommonUtils.isBlank(obj.getString("AccountName"))
                    || CommonUtils.isBlank(obj.getString("AccountNumber"))
                    || CommonUtils.isBlank(obj.getString("AccountType"))) {
                CommonUtils.showDialog(this.activity, "未绑定有效的提现方式！");
            } else {
                NavigationManager manager = NavigationManager.getInstance();

                WithdrawalFragment fragment = new WithdrawalFragment();
                Bundle args = new Bundle();
                args.putString("WithdrawalFragmentUserKey", user);

                fragment.setArguments(args);

                manager.replaceFragment(this.getActivity(), fragment);
                manager.setPageTitle(this.getActivity(), "提现");
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    private void openIncomeRecords(String data) {
        // Returns quietly while activity is null; openWithdrawalRecords has no such check and uses
        // getActivity instead.
        if (this.activity != null) {
            NavigationManager manager = NavigationManager.getInstance();

            IncomeListFragment fragment = new IncomeListFragment();

            Bundle args = new Bundle();
            args.putString("IncomeListFragmentData", data);
            args.putString("WalletFragmentPlayerIdKey", this.playerId);
            args.putInt("IncomeListFragmentListType", 1);
            fragment.setArguments(args);

            manager.replaceFragment(this.activity, fragment);
            manager.setPageTitle(this.activity, "收益记录");
        }
    }

    /**
     * The same PaymentMoney value fills both the available balance and the withdrawable line. A
     * missing key stops at the first failing getString: if Total were missing, the available and
     * today figures update, but the total and withdrawable lines keep their old text.
     */
    private void showBalance(String response) {
        try {
            JSONObject obj = new JSONObject(response);

            String text = "￥" + obj.getString("PaymentMoney");
            this.usefulMoneyView.setText(text);

            text = "￥" + obj.getString("Today");
            this.todayIncomeView.setText(text);

            text = "￥" + obj.getString("Total");
            this.totalIncomeView.setText(text);

            text = "可提现金额：￥" + obj.getString("PaymentMoney");
            this.withdrawalView.setText(text);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);

        this.activity = (MainActivity) this.getActivity();
        // Must come after the activity cast, since setupTopBar reads this.activity.
        setupTopBar();

        this.playerId = getArguments().getString("WalletFragmentPlayerIdKey");

        this.usefulMoneyView = (TextView) view.findViewById(R.id.wallet_useful_money);
        this.todayIncomeView = (TextView) view.findViewById(R.id.wallet_today_income);
        this.totalIncomeView = (TextView) view.findViewById(R.id.wallet_total_income);
        this.withdrawalView = (TextView) view.findViewById(R.id.wallet_withdrawal);

        setClickListeners(view,
                R.id.wallet_income_list_layout,
                R.id.wallet_income_list_arrow,
                R.id.wallet_income_list_content,
                R.id.wallet_income_list_name,
                R.id.wallet_income_list_hint,
                new IncomeListClickListener());

        setClickListeners(view,
                R.id.wallet_withdrawal_layout,
                R.id.wallet_withdrawal_arrow,
                R.id.wallet_withdrawal_content_layout,
                R.id.wallet_withdrawal_name,
                R.id.wallet_withdrawal,
                new WithdrawalClickListener());

        // The withdrawal records row wires three views by hand, each with its own listener
        // instance; all three post through the shared withdrawalListRunnable field.
        RelativeLayout withdrawalRecordLayout = (RelativeLayout) view.findViewById(R.id.wallet_withdrawal_list_layout);
        withdrawalRecordLayout.setOnClickListener(new WithdrawalListClickListener());

        TextView withdrawalRecordText = (TextView) view.findViewById(R.id.wallet_withdrawal_list_name);
        withdrawalRecordText.setOnClickListener(new WithdrawalListClickListener());

        ImageView withdrawalRecordArrow = (ImageView) view.findViewById(R.id.wallet_withdrawal_list_arrow);
        withdrawalRecordArrow.setOnClickListener(new WithdrawalListClickListener());

        // The thread and uiHandler must exist before loadBalance below posts to handler and
        // replies to uiHandler.
        this.handlerThread = new HandlerThread("WalletFragmentHandlerThread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        this.uiHandler = new WalletHandler(this);

        loadBalance();
        return view;
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacks(balanceRunnable);
        this.handler.removeCallbacks(incomeRunnable);
        this.handler.removeCallbacks(withdrawalRunnable);
        this.handler.removeCallbacks(withdrawalListRunnable);

        balanceRunnable = null;
        incomeRunnable = null;
        withdrawalRunnable = null;
        withdrawalListRunnable = null;

        // The removals above keep queued requests from starting; a request already running still
        // finishes, and clearing fragment makes WalletHandler drop its reply.
        this.handlerThread.quit();
        this.uiHandler.fragment = null;
        super.onDestroy();
    }

    /**
     * Built on the main thread in onCreateView, so handleMessage runs there. Code 0 shows msg.obj
     * as dialog text, and codes 1 to 4 pass msg.obj to showBalance, openIncomeRecords,
     * openWithdrawal and openWithdrawalRecords in that order.
     */
    private static class WalletHandler extends Handler {

        private WalletFragment fragment;

        private WalletHandler(WalletFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.fragment != null) {
                switch (msg.what) {
                    case 0: {
                        CommonUtils.showDialog(this.fragment.getActivity(), (String) msg.obj);
                        break;
                    }
                    case 1: {
                        this.fragment.showBalance((String) msg.obj);
                        break;
                    }
                    case 2: {
                        this.fragment.openIncomeRecords((String) msg.obj);
                        break;
                    }
                    case 3: {
                        this.fragment.openWithdrawal((String) msg.obj);
                        break;
                    }
                    case 4: {
                        this.fragment.openWithdrawalRecords((String) msg.obj);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    class IncomeListClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Each tap posts its own request, and each reply that arrives opens the records page
            // with its data.
            if (!GameApi.isNetworkConnected(getActivity())) {
                CommonUtils.showDialog(getActivity(), "大人，网络不通！");
            } else {
                incomeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The reply comes back as code 2 and opens income records with the raw
                        // response string.
                        String response = GameApi.getPlayerIncomes(playerId, "10", "1");
                        uiHandler.sendMessage(GameApi.parseResponse(response, 2));
                    }
                };
                handler.post(incomeRunnable);
            }
        }
    }

    class WithdrawalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!GameApi.isNetworkConnected(activity)) {
                CommonUtils.showDialog(activity, "网络未连接！");
            } else {
                withdrawalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Fetches the player's info rather than a balance; the reply comes back as
                        // code 3, and openWithdrawal checks it for a bound account.
                        String response = GameApi.getPlayerInfoById(playerId);
                        uiHandler.sendMessage(GameApi.parseResponse(response, 3));
                    }
                };
                handler.post(withdrawalRunnable);
            }
        }
    }

    class WithdrawalListClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!GameApi.isNetworkConnected(activity)) {
                CommonUtils.showDialog(activity, "网络未连接！");
            } else {
                withdrawalListRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The reply comes back as code 4 and opens the withdrawal records list.
                        String response = GameApi.getPlayerCashs(playerId, "9", "10", "1");
                        uiHandler.sendMessage(GameApi.parseResponse(response, 4));
                    }
                };
                handler.post(withdrawalListRunnable);
            }
        }
    }

}
