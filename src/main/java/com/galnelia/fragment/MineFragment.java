/*
 * Builds the logged-in player's page from a UserAccount JSON passed in the fragment arguments and
 * fills in the name, rank and money. It also wires five rows that each open another page through
 * open. open gives the next page the player id under the key that page reads, swaps the page in
 * through NavigationManager and sets its title. The account field is set in onCreateView before
 * any row can be clicked, and open depends on it.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelia.data.UserAccount;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;

/**
 * The logged-in player's page: name, rank and money, and the rows that open the player's pages.
 */
public class MineFragment extends Fragment {

    private MainActivity activity;
    private UserAccount account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        activity = (MainActivity) getActivity();
        // This is a top-level page, so the activity's back button is hidden here. The security and
        // profile pages opened from it turn the back button on again.
        activity.signInButton.setVisibility(View.VISIBLE);
        activity.backFragmentButton.setVisibility(View.GONE);

        // The caller must set arguments that hold the account JSON under this key. Without
        // arguments, getArguments() returns null and this line throws.
        account = UserAccount.fromJson(getArguments().getString("AppMineFragmentUserMessageKey"));
        ((TextView) view.findViewById(R.id.mine_login_name)).setText(account.getLoginName());
        ((TextView) view.findViewById(R.id.mine_rank)).setText(account.getRank());
        ((TextView) view.findViewById(R.id.mine_money)).setText("￥" + account.getAccountMoney());

        view.findViewById(R.id.mine_wallet_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new WalletFragment(), "WalletFragmentPlayerIdKey", "钱包");
            }
        });
        view.findViewById(R.id.mine_promote_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new PromoteFragment(), "PromoteFragmentPlayerIdKey", "推广");
            }
        });
        view.findViewById(R.id.mine_gift_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new ReceiveGiftFragment(), "ReceiveGiftFragmentPlayerIdKey", "获得的礼包");
            }
        });
        view.findViewById(R.id.mine_security_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new MineSecurityFragment(), "MineSecurityFragmentPlayerId", "安全中心");
            }
        });
        view.findViewById(R.id.mine_profile_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null key means open sets no arguments. ProfileFragment reads the cached user
                // info instead, and the title is empty.
                open(new ProfileFragment(), null, "");
            }
        });
        return view;
    }

    /**
     * Opens a page of the player, with the player id under the key that page reads (none for the
     * profile, which reads the cached user info).
     */
    private void open(Fragment fragment, String playerIdKey, String title) {
        // When the key is null, the fragment keeps whatever arguments it already had, which is
        // none for a newly built page.
        if (playerIdKey != null) {
            Bundle args = new Bundle();
            // Every page receives the same user id, each under its own key.
            args.putString(playerIdKey, account.getUserId());
            fragment.setArguments(args);
        }
        NavigationManager manager = NavigationManager.getInstance();
        manager.replaceFragment(activity, fragment);
        manager.setPageTitle(activity, title);
    }
}
