/*
 * Shows the find tab: it reads a trimmed keyword and, when that is non-empty, replaces the current
 * page with a SearchFragment that receives the keyword in its arguments.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;
import com.galnelia.util.CommonUtils;

/**
 * Find tab: a keyword field and a search button that opens SearchFragment.
 */
public class FindFragment extends Fragment {

    private EditText keywordInput;

    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find, container, false);

        activity = (MainActivity) getActivity();
        // As a top-level tab, it shows the sign-in button and hides the back button that inner
        // pages use.
        activity.signInButton.setVisibility(View.VISIBLE);
        activity.backFragmentButton.setVisibility(View.GONE);

        keywordInput = (EditText) view.findViewById(R.id.find_keyword_input);

        ((Button) view.findViewById(R.id.find_search_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        return view;
    }

    private void search() {
        // Trimming means a keyword made only of spaces counts as blank.
        String keyword = keywordInput.getText().toString().trim();
        // A blank keyword only shows a hint; no search page opens.
        if (keyword.length() < 1) {
            CommonUtils.showDialog(activity, "");
            return;
        }

        SearchFragment searchFragment = new SearchFragment();
        Bundle arguments = new Bundle();
        // The keyword travels only through this argument key; the search page is given nothing
        // else from here.
        arguments.putString("SearchFragmentKeywordKey", keyword);
        searchFragment.setArguments(arguments);

        NavigationManager navigator = NavigationManager.getInstance();
        navigator.replaceFragment(activity, searchFragment);
        navigator.setPageTitle(activity, "");
    }
}
