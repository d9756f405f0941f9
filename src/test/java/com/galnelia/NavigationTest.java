/*
 * Taps through the start screen and the tab bar using the AppTest helpers, and checks that the two
 * MD5 helpers agree. No test here logs in, so the mine tab opens the login page.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galnelia.fragment.AppHomeFragment;
import com.galnelia.fragment.FindFragment;
import com.galnelia.fragment.GameFragment;
import com.galnelia.fragment.LoginFragment;
import com.galnelia.fragment.RechargeFragment;
import com.galnelia.gamesapp.R;
import com.galnelia.util.Md5Hasher;
import com.galnelia.util.Md5Utils;

import org.junit.Test;

public class NavigationTest extends AppTest {

    @Test
    public void startShowsHomeWithTitleBarAndTabs() {
        waitForPage(AppHomeFragment.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_back_fragment_button).getVisibility());
        for (int id : new int[] {R.id.main_navigation_home, R.id.main_navigation_game, R.id.main_navigation_recharge,
                R.id.main_navigation_found, R.id.main_navigation_mine}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void everyPartOfEveryTabOpensItsPage() {
        // Each row lists one tab's three tappable ids in the order button, layout, text. pages
        // uses the same order, so pages[tab] is the page that tabs[tab] must open.
        int[][] tabs = {
            {R.id.main_navigation_game, R.id.navigation_game_layout, R.id.navigation_game_text},
            {R.id.main_navigation_recharge, R.id.navigation_recharge_layout, R.id.navigation_recharge_text},
            {R.id.main_navigation_found, R.id.navigation_find_layout, R.id.navigation_find_text},
            {R.id.main_navigation_mine, R.id.navigation_mine_layout, R.id.navigation_mine_text},
            {R.id.main_navigation_home, R.id.navigation_home_layout, R.id.navigation_home_text},
        };
        Class<?>[] pages = {GameFragment.class, RechargeFragment.class, FindFragment.class, LoginFragment.class,
            AppHomeFragment.class};
        waitForPage(AppHomeFragment.class);
        // Parts are the outer loop, so each pass taps every tab through one kind of view. Each
        // pass ends on home, so the next pass's first tap on game is a real page change.
        for (int part = 0; part < 3; part++) {
            for (int tab = 0; tab < tabs.length; tab++) {
                click(tabs[tab][part]);
                // asSubclass gives waitForPage a Fragment class. It throws ClassCastException if
                // an entry is not an android.app.Fragment.
                waitForPage(pages[tab].asSubclass(android.app.Fragment.class));
            }
        }
    }

    @Test
    public void md5HexGivesTheKnownDigest() {
        // The expected value is the standard MD5 of "abc" in uppercase hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Utils.md5Hex("abc"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Hasher.getInstance().hashString("abc"));
        // On a URL with non-ASCII characters the helpers must still agree, so both must turn text
        // into bytes the same way.
        assertEquals(Md5Utils.md5Hex("http://127.0.0.1/files/图标.png"), Md5Hasher.getInstance().hashString("http://127.0.0.1/files/图标.png"));
    }
}
