package com.galnelia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Income records (list type 1) or withdrawal records (list type 2) handed on by the wallet.
 */
public class IncomeListFragment extends Fragment {

    private String playerId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_income_list, container, false);
        MainActivity activity = (MainActivity) getActivity();
        activity.signInButton.setVisibility(View.GONE);
        activity.backFragmentButton.setVisibility(View.VISIBLE);
        activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        playerId = getArguments().getString("WalletFragmentPlayerIdKey");

        LinearLayout content = (LinearLayout) view.findViewById(R.id.income_list_content);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        try {
            JSONArray records = new JSONArray(getArguments().getString("IncomeListFragmentData"));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                View item = View.inflate(activity, R.layout.income_list_item, null);
                ((TextView) item.findViewById(R.id.income_item_money)).setText("￥" + record.getString("Money"));
                Date date = new Date(Long.valueOf(record.getString("CreateDate")));
                ((TextView) item.findViewById(R.id.income_item_date)).setText(formatter.format(date));
                content.addView(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Shows the wallet again.
     */
    public void refresh() {
        NavigationManager manager = NavigationManager.getInstance();
        WalletFragment fragment = new WalletFragment();
        Bundle args = new Bundle();
        args.putString("WalletFragmentPlayerIdKey", playerId);
        fragment.setArguments(args);
        manager.replaceFragment(getActivity(), fragment);
        manager.setPageTitle(getActivity(), "钱包");
    }
}
