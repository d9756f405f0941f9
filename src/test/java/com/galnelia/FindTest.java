/*
 * UI tests of the find page: a keyword search opened from the title bar or from the bottom
 * navigation, both ways back to Find, and the hints shown for a blank keyword or a failing
 * service. search types the keyword, clicks search, waits for SearchFragment and returns its
 * result list.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelia.fragment.FindFragment;
import com.galnelia.fragment.SearchFragment;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FindTest extends AppTest {

    private ViewGroup search(String keyword) {
        type(R.id.find_keyword_input, keyword);
        click(R.id.find_search_button);
        waitForPage(SearchFragment.class);
        return (ViewGroup) view(R.id.search_result_layout);
    }

    @Test
    public void titleBarSearchOpensFindWhereKeywordListsGamesAndBothBacksReturn() {
        click(R.id.main_search_button);
        waitForPage(FindFragment.class);
        // Opening Find from the title bar also changes NavigationManager's current tab, not only
        // the page shown.
        assertEquals(4, NavigationManager.getInstance().currentTab);
        // There are two passes, one for the title bar's back button and one for the phone's, and
        // each pass searches again from Find.
        for (int back = 0; back < 2; back++) {
            // Padded, upper-case input still finds both "Harbor" games, so the keyword is trimmed
            // and matched regardless of case.
            ViewGroup found = search(" HARBOR ");
            waitUntil("two games", () -> found.getChildCount() == 2);
            assertEquals("Pixel Harbor", ((TextView) found.getChildAt(0).findViewById(R.id.home_game_item_title)).getText());
            assertEquals("Star Harbor Tactics", ((TextView) found.getChildAt(1).findViewById(R.id.home_game_item_title)).getText());
            if (back == 0) {
                click(R.id.main_back_fragment_button);
            } else {
                activity.onBackPressed();
            }
            waitForPage(FindFragment.class);
        }
    }

    private static Set<Thread> hintThreads() {
        // Only the threads named as the hint dialog's handler thread are kept.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(thread -> !thread.getName().equals("MessageHintDialogHandlerThread"));
        return threads;
    }

    @Test
    public void blankKeywordAndUnreachableServiceEachShowAHint() {
        click(R.id.main_navigation_found);
        waitForPage(FindFragment.class);
        // The hint threads already alive are recorded so the test can later see that the new
        // hint's thread has ended.
        Set<Thread> earlier = hintThreads();
        int hints = hintCount();
        type(R.id.find_keyword_input, "  ");
        click(R.id.find_search_button);
        waitForHint(hints);
        assertTrue(page() instanceof FindFragment);
        // Every hint thread alive now existed before, so the one this hint started has ended after
        // the hint closed.
        waitUntil("the closed hint's thread to end", () -> earlier.containsAll(hintThreads()));

        hints = hintCount();
        // With the test's service stopped, the search request fails.
        server.stop();
        ViewGroup none = search("moon");
        assertEquals("服务器请求失败！", waitForHint(hints));
        assertEquals(0, none.getChildCount());
    }
}
