/*
 * UI tests of the game center page: game types and games loaded from the service, more games
 * loaded by swiping past the end of the scroll view, filtering by type, a download started from a
 * row, and a stored one-type reply that is replaced. GameCenterController's cached statics are
 * reset before each start, so every test loads from the service.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnelia.custom.GameCenterController;
import com.galnelia.data.WebServiceCache;
import com.galnelia.fragment.GameFragment;
import com.galnelia.gamesapp.R;

import org.junit.Before;
import org.junit.Test;

public class GamesTest extends AppTest {

    @Before
    @Override
    public void startApp() {
        resetStatics(GameCenterController.class, "bannerData", "gameTypeData", "allGameData");
        super.startApp();
    }

    private static String title(ViewGroup list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.home_game_item_title)).getText().toString();
    }

    @Test
    public void typesFromTheServiceFilterTheListWhichPagesOnAndDownloads() throws Exception {
        click(R.id.main_navigation_game);
        waitForPage(GameFragment.class);
        ViewGroup types = (ViewGroup) view(R.id.game_center_type_layout);
        ViewGroup games = (ViewGroup) view(R.id.fragment_game_list_layout);
        // The first page of the list holds ten games.
        waitUntil("four types and ten games", () -> types.getChildCount() == 4 && games.getChildCount() == 10);
        String[] names = {"角色扮演", "休闲益智", "动作射击", "策略经营"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], ((TextView) types.getChildAt(i)).getText().toString());
        }

        ScrollView scroll = (ScrollView) view(R.id.game_center_scrollview);
        // Content height minus viewport height scrolls to the very bottom, where an upward swipe
        // asks for the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getHeight());
        // The service URL property now points at a port with nothing listening, so the swipe's
        // page request fails and the list must stay at ten rows.
        System.setProperty("gameapi.url", "http://127.0.0.1:1/WebService/");
        swipe(scroll, -60);
        Thread.sleep(500);
        idle();
        assertEquals(10, games.getChildCount());
        // Once the real URL is restored, the same swipe adds page two as rows 10 and 11, for
        // twelve in all.
        System.setProperty("gameapi.url", server.url());
        swipe(scroll, -60);
        waitUntil("the next page", () -> games.getChildCount() == 12);
        assertEquals("Lantern Rally", title(games, 10));
        assertEquals("Quiet Pines", title(games, 11));

        // Type 1 is 休闲益智, which the list filters down to three games.
        types.getChildAt(1).performClick();
        waitUntil("the puzzle games", () -> games.getChildCount() == 3);
        assertEquals("Moon Garden", title(games, 0));
        assertEquals("Word Orchard", title(games, 2));
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getHeight());
        // A swipe at the end of this three-game list must add nothing, because the filtered list
        // is complete.
        swipe(scroll, -60);
        Thread.sleep(500);
        idle();
        assertEquals(3, games.getChildCount());
        assertEquals("休闲益智", ((TextView) games.getChildAt(1).findViewById(R.id.home_game_item_type)).getText());
        // The clicked type shows the selected background.
        assertEquals(R.drawable.game_type_selected_background,
                shadowOf(types.getChildAt(1).getBackground()).getCreatedFromResId());

        // The middle puzzle row downloads its own apk.
        games.getChildAt(1).findViewById(R.id.home_game_item_download).performClick();
        assertTrue(waitForInstall().getData().getPath().endsWith("/tidy_tiles.apk"));
    }

    @Test
    public void aStoredListOfOneTypeIsRebuiltFromTheService() {
        // Only one type is stored before the page opens, and the page must still end with the
        // service's four types.
        WebServiceCache.saveGameCenterResponse(activity, "getGameTypeMethodName", "[{\"id\":\"1\",\"GameTypeName\":\"角色扮演\"}]");
        click(R.id.main_navigation_game);
        waitForPage(GameFragment.class);
        ViewGroup types = (ViewGroup) view(R.id.game_center_type_layout);
        waitUntil("four types", () -> types.getChildCount() == 4);
    }
}
