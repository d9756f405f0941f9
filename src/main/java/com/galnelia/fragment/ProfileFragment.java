/*
 * Shows the logged-in player's login name, nickname, rank, phone, real name and money. The values
 * come from the user-info response cached through WebServiceCache, not from fragment arguments, so
 * MineFragment opens this page without any. The back button returns to the mine page.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelia.data.UserAccount;
import com.galnelia.data.WebServiceCache;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;

/**
 * The logged-in player's fields, read from the cached user info.
 */
public class ProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        final MainActivity activity = (MainActivity) getActivity();
        activity.signInButton.setVisibility(View.GONE);
        activity.backFragmentButton.setVisibility(View.VISIBLE);
        // The listener is replaced on every page that shows the back button, so each page sets its
        // own back target.
        activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getInstance().showMineFragment(activity);
            }
        });

        // Reads the reply stored under this store and method name. The page therefore shows what
        // was last cached, not a fresh fetch.
        String user = WebServiceCache.loadResponse(activity, "asyx_mine_webservice", "getUserMessageMethodName");
        UserAccount account = UserAccount.fromJson(user);
        ((TextView) view.findViewById(R.id.profile_login_name)).setText(account.getLoginName());
        ((TextView) view.findViewById(R.id.profile_nickname)).setText(account.getNickname());
        ((TextView) view.findViewById(R.id.profile_rank)).setText(account.getRank());
        ((TextView) view.findViewById(R.id.profile_phone)).setText(account.getPhoneNumber());
        ((TextView) view.findViewById(R.id.profile_real_name)).setText(account.getRealName());
        ((TextView) view.findViewById(R.id.profile_account_money)).setText(account.getAccountMoney());
        return view;
    }
}
