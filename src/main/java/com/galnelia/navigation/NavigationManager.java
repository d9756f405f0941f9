/*
 * Drives the bottom-tab navigation of an activity that hosts one fragment container,
 * main_activity_frame_layout. A single shared instance records the selected tab in currentTab.
 * Each tab method restyles the five tab icons and labels, swaps the container's fragment and
 * clears the toolbar title, and does nothing if its tab is already selected. The mine tab picks
 * LoginFragment or MineFragment from the user-message response cached by WebServiceCache.
 * refreshCurrentFragment checks which fragment class is showing, then either returns to the mine
 * screen or calls a method on that fragment.
 */
package com.galnelia.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnelia.data.WebServiceCache;
import com.galnelia.fragment.AddChannelGameFragment;
import com.galnelia.fragment.AddChildChannelFragment;
import com.galnelia.fragment.AppHomeFragment;
import com.galnelia.fragment.BindAccountFragment;
import com.galnelia.fragment.ChannelGameFragment;
import com.galnelia.fragment.ChildChannelFragment;
import com.galnelia.fragment.FeedbackFragment;
import com.galnelia.fragment.FindFragment;
import com.galnelia.fragment.GameFragment;
import com.galnelia.fragment.IncomeListFragment;
import com.galnelia.fragment.LoginFragment;
import com.galnelia.fragment.MineFragment;
import com.galnelia.fragment.MineSecurityFragment;
import com.galnelia.fragment.PasswordFindFragment;
import com.galnelia.fragment.PayPasswordFragment;
import com.galnelia.fragment.ProfileFragment;
import com.galnelia.fragment.PromoteFragment;
import com.galnelia.fragment.PromoteStatisticsFragment;
import com.galnelia.fragment.PromoteUsersListFragment;
import com.galnelia.fragment.RealNameFragment;
import com.galnelia.fragment.ReceiveGiftFragment;
import com.galnelia.fragment.RechargeFragment;
import com.galnelia.fragment.RegisterFragment;
import com.galnelia.fragment.SearchFragment;
import com.galnelia.fragment.UnbindingFragment;
import com.galnelia.fragment.WalletFragment;
import com.galnelia.fragment.WithdrawalFragment;
import com.galnelia.fragment.WithdrawalWayFragment;
import com.galnelia.gamesapp.R;

/**
 * Every method looks up views and fragments by fixed resource ids, so the activity passed in must
 * use a layout that contains them; a missing view or an empty container leads to
 * NullPointerException.
 */
public class NavigationManager {

    // selected tab: 1 home, 2 game, 3 recharge, 4 find, 5 mine
    public int currentTab = 1;

    /**
     * Created lazily by getInstance and kept for the life of the process, so currentTab carries
     * over from one activity to the next. Creation is unsynchronized, so a single instance is only
     * guaranteed while all calls stay on one thread.
     */
    private static NavigationManager instance = null;

    public static NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
        }
        return instance;
    }

    /**
     * Chooses an action from the class of the fragment now in the container. Register,
     * password-recovery and feedback screens go back to the mine screen, BindAccountFragment
     * refreshes itself, and the remaining listed screens either return to the mine screen or run a
     * method of their own. A fragment class not named here is left untouched.
     */
    public void refreshCurrentFragment(Activity activity) {
        if (isShowingFragment(activity, RegisterFragment.class) ||
                isShowingFragment(activity, PasswordFindFragment.class) ||
                isShowingFragment(activity, FeedbackFragment.class)) {
            // showMineFragment picks the screen from the cache, so this shows MineFragment once a
            // user message has been saved, and LoginFragment otherwise.
            showMineFragment(activity);
        } else if (isShowingFragment(activity, BindAccountFragment.class)) {
            // The cast cannot fail because isShowingFragment has just matched this exact class.
            BindAccountFragment bindAccountFragment = (BindAccountFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
            bindAccountFragment.refresh();
        } else {
            // These screens return to the mine screen the same way the first branch does. The
            // checks below are separate ifs that each look up the container again; the replacement
            // queued here is committed asynchronously, so they still see the old fragment.
            if (isShowingFragment(activity, WalletFragment.class) ||
                    isShowingFragment(activity, PromoteFragment.class) ||
                    isShowingFragment(activity, MineSecurityFragment.class) ||
                    isShowingFragment(activity, ReceiveGiftFragment.class) ||
                    isShowingFragment(activity, ProfileFragment.class)) {
                showMineFragment(activity);
            }

            // IncomeListFragment reloads in place instead of leaving the screen.
            if (isShowingFragment(activity, IncomeListFragment.class)) {
                IncomeListFragment incomeListFragment = (IncomeListFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                incomeListFragment.refresh();
            }

            // From here on, each matching fragment gets control through one of its own methods, so
            // what the user sees next is decided by that fragment.
            if (isShowingFragment(activity, WithdrawalFragment.class)) {
                WithdrawalFragment withdrawalFragment = (WithdrawalFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                withdrawalFragment.openWalletFragment();
            }

            if (isShowingFragment(activity, PromoteUsersListFragment.class)) {
                PromoteUsersListFragment promoteUsersListFragment = (PromoteUsersListFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                promoteUsersListFragment.openPromoteFragment();
            }

            if (isShowingFragment(activity, PromoteStatisticsFragment.class)) {
                PromoteStatisticsFragment promoteStatisticsFragment = (PromoteStatisticsFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                promoteStatisticsFragment.openPromoteFragment();
            }

            if (isShowingFragment(activity, ChannelGameFragment.class)) {
                ChannelGameFragment channelGameFragment = (ChannelGameFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                channelGameFragment.openPromoteFragment();
            }

            if (isShowingFragment(activity, AddChannelGameFragment.class)) {
                AddChannelGameFragment addChannelGameFragment = (AddChannelGameFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                addChannelGameFragment.loadChannelGames();
            }

            if (isShowingFragment(activity, ChildChannelFragment.class)) {
                ChildChannelFragment childChannelFragment = (ChildChannelFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                childChannelFragment.openPromoteFragment();
            }

            if (isShowingFragment(activity, AddChildChannelFragment.class)) {
                AddChildChannelFragment addChildChannelFragment = (AddChildChannelFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                addChildChannelFragment.loadChannels();
            }

            if (isShowingFragment(activity, SearchFragment.class)) {
                SearchFragment searchFragment = (SearchFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                searchFragment.refresh();
            }

            if (isShowingFragment(activity, UnbindingFragment.class)) {
                UnbindingFragment unbindingFragment = (UnbindingFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                unbindingFragment.showSecurityCenter();
            }

            if (isShowingFragment(activity, RealNameFragment.class)) {
                RealNameFragment realNameFragment = (RealNameFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                realNameFragment.openSecurityFragment();
            }

            if (isShowingFragment(activity, WithdrawalWayFragment.class)) {
                WithdrawalWayFragment withdrawalWayFragment = (WithdrawalWayFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                withdrawalWayFragment.openMineSecurity();
            }

            if (isShowingFragment(activity, PayPasswordFragment.class)) {
                PayPasswordFragment payPasswordFragment = (PayPasswordFragment) activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
                payPasswordFragment.openSecurityFragment();
            }
        }
    }

    /**
     * Resets all five labels to the normal colour, then colours selectedId, so only the chosen
     * label ends up highlighted; reversing the two steps would leave none highlighted when
     * selectedId is one of the five. selectedId must name a TextView in the layout, or the cast
     * fails.
     */
    public void updateNavigationTextColors(Activity activity, int selectedId) {
        TextView home = (TextView) activity.findViewById(R.id.navigation_home_text);
        TextView game = (TextView) activity.findViewById(R.id.navigation_game_text);
        TextView recharge = (TextView) activity.findViewById(R.id.navigation_recharge_text);
        TextView find = (TextView) activity.findViewById(R.id.navigation_find_text);
        TextView mine = (TextView) activity.findViewById(R.id.navigation_mine_text);

        int normalColor = ContextCompat.getColor(activity, R.color.navigation_normal_color);
        int selectedColor = ContextCompat.getColor(activity, R.color.navigation_selected_color);

        home.setTextColor(normalColor);
        game.setTextColor(normalColor);
        recharge.setTextColor(normalColor);
        find.setTextColor(normalColor);
        mine.setTextColor(normalColor);

        //change color for the selected tab
        ((TextView) activity.findViewById(selectedId)).setTextColor(selectedColor);
    }

    /**
     * Uses the same reset-then-select pattern as the label colours: every button gets its normal
     * drawable, then the button named by buttonId gets selectedIconResource. The caller must
     * therefore pair each button id with its own selected drawable.
     */
    public void updateNavigationIcons(Activity activity, int buttonId, int selectedIconResource) {
        ImageButton home = (ImageButton) activity.findViewById(R.id.main_navigation_home);
        ImageButton game = (ImageButton) activity.findViewById(R.id.main_navigation_game);
        ImageButton recharge = (ImageButton) activity.findViewById(R.id.main_navigation_recharge);
        ImageButton found = (ImageButton) activity.findViewById(R.id.main_navigation_found);
        ImageButton mine = (ImageButton) activity.findViewById(R.id.main_navigation_mine);

        home.setImageResource(R.drawable.navigation_home_normal);
        game.setImageResource(R.drawable.navigation_game_normal);
        recharge.setImageResource(R.drawable.navigation_pay_normal);
        found.setImageResource(R.drawable.navigation_found_normal);
        mine.setImageResource(R.drawable.navigation_mine_normal);

        //change icon for the selected tab
        ImageButton selectedButton = (ImageButton) activity.findViewById(buttonId);
        selectedButton.setImageResource(selectedIconResource);
    }

    /**
     * Replaces whatever fragment the container holds without adding it to the back stack, so the
     * back button does not return to the previous screen. commit only queues the change, and it
     * throws IllegalStateException if called after the activity has saved its state.
     */
    public void replaceFragment(Activity activity, Fragment fragment){
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.main_activity_frame_layout, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Every tab method passes an empty string, which clears the toolbar title.
     */
    public void setPageTitle(Activity activity, String title) {
        TextView toolbarTitle = (TextView) activity.findViewById(R.id.main_activity_title);
        toolbarTitle.setText(title);
    }

    /**
     * Compares fully qualified class names, so only the exact class matches and a subclass of
     * fragmentClass does not. If the container holds no fragment, fragment is null and getClass
     * throws NullPointerException.
     */
    public boolean isShowingFragment(Activity activity, Class fragmentClass) {
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
        String currentFragmentName = fragment.getClass().getName();
        String fragmentName = fragmentClass.getName();
        return currentFragmentName.equals(fragmentName);
    }

    /**
     * The currentTab guard keeps repeated taps on the selected tab from rebuilding its fragment.
     * For example, with currentTab at 1 a second call does nothing; from tab 3 it restyles the
     * bar, shows a new AppHomeFragment and sets currentTab to 1.
     */
    public void showHome(Activity activity) {
        if (currentTab != 1) {
            updateNavigationIcons(activity, R.id.main_navigation_home, R.drawable.navigation_home_selected);
            updateNavigationTextColors(activity, R.id.navigation_home_text);
            replaceFragment(activity, new AppHomeFragment());
            setPageTitle(activity, "");
            currentTab = 1;
        }
    }

    /**
     * Tab 2, the same sequence as showHome but with GameFragment.
     */
    public void showGame(Activity activity) {
        if (currentTab != 2) {
            updateNavigationIcons(activity, R.id.main_navigation_game, R.drawable.navigation_game_selected);
            updateNavigationTextColors(activity, R.id.navigation_game_text);
            replaceFragment(activity, new GameFragment());
            setPageTitle(activity, "");
            currentTab = 2;
        }
    }

    /**
     * Tab 3 with RechargeFragment; its icons use the navigation_pay drawables.
     */
    public void showRecharge(Activity activity) {
        if (currentTab != 3) {
            updateNavigationIcons(activity, R.id.main_navigation_recharge, R.drawable.navigation_pay_selected);
            updateNavigationTextColors(activity, R.id.navigation_recharge_text);
            replaceFragment(activity, new RechargeFragment());
            setPageTitle(activity, "");
            currentTab = 3;
        }
    }

    /**
     * Tab 4 with FindFragment; the icon button uses the found ids while the label uses the find
     * id.
     */
    public void showFind(Activity activity) {
        if (currentTab != 4) {
            updateNavigationIcons(activity, R.id.main_navigation_found, R.drawable.navigation_found_selected);
            updateNavigationTextColors(activity, R.id.navigation_find_text);
            replaceFragment(activity, new FindFragment());
            setPageTitle(activity, "");
            currentTab = 4;
        }
    }

    /**
     * Tab 5 restyles the bar itself but leaves the choice of fragment and the title to
     * showMineFragment.
     */
    public void showMine(Activity activity) {
        if (currentTab != 5) {
            updateNavigationIcons(activity, R.id.main_navigation_mine, R.drawable.navigation_mine_selected);
            updateNavigationTextColors(activity, R.id.navigation_mine_text);

            showMineFragment(activity);
            currentTab = 5;
        }
    }

    /**
     * Looks up the cached user message. A null result (no mine table or row yet) or the seeded
     * marker value_null means nothing has been saved, so LoginFragment is shown; otherwise
     * MineFragment receives the raw text. It leaves currentTab and the tab bar alone, which lets
     * refreshCurrentFragment call it from sub-screens.
     */
    public void showMineFragment(Activity activity) {
        String cachedResponse = WebServiceCache.loadResponse(activity, "asyx_mine_webservice", "getUserMessageMethodName");
        if ((cachedResponse == null) || (cachedResponse.equals("value_null"))) {
            replaceFragment(activity, new LoginFragment());
            setPageTitle(activity, "");
        } else {
            MineFragment mineFragment = new MineFragment();

            Bundle fragmentBundle = new Bundle();
            // The cached string is passed as it is, not parsed into a UserAccount here.
            fragmentBundle.putString("AppMineFragmentUserMessageKey", cachedResponse);
            mineFragment.setArguments(fragmentBundle);

            replaceFragment(activity, mineFragment);
            setPageTitle(activity, "");
        }
    }
}
