/*
 * Covers the promotion pages that the logged-in demo player reaches from the mine tab: recommended
 * players, statistics with pull-to-refresh, channel games, child channels and their add pages.
 * Data comes from the test server and is seeded through GameApi before a page opens. "10001"
 * serves as demo's player id: registering a player under it raises demo's user count, and the
 * direct-arguments test passes it as the promote player. Several tests tap and leave inside
 * whileServiceHolds, then check which page the app lands on.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.galnelia.api.GameApi;
import com.galnelia.fragment.AddChannelGameFragment;
import com.galnelia.fragment.AddChildChannelFragment;
import com.galnelia.fragment.AppHomeFragment;
import com.galnelia.fragment.ChannelGameFragment;
import com.galnelia.fragment.ChildChannelFragment;
import com.galnelia.fragment.PromoteFragment;
import com.galnelia.fragment.PromoteStatisticsFragment;
import com.galnelia.fragment.PromoteUsersListFragment;
import com.galnelia.fragment.WithdrawalFragment;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PromoteTest extends AppTest {
    /**
     * Container ids whose children are the rows that rows counts and rowText reads.
     */
    private static final int GAMES = R.id.channel_game_content_layout;
    private static final int CHANNELS = R.id.child_channel_content_layout;

    private void openPromote() {
        login("demo", "demo123");
        click(R.id.mine_promote_row);
        waitForPage(PromoteFragment.class);
    }

    /**
     * Waits for both suggestion adapters, which appear only after the page opens, so typing starts
     * once both lists exist.
     */
    private void openAddChannelGame() {
        click(R.id.channel_game_add_title);
        waitForPage(AddChannelGameFragment.class);
        waitUntil("the suggestions", () -> ((AutoCompleteTextView) view(R.id.add_channel_game_username)).getAdapter() != null
                && ((AutoCompleteTextView) view(R.id.add_channel_game_game)).getAdapter() != null);
    }

    private void typeChannelGame(String channel, String game, String prorata) {
        type(R.id.add_channel_game_username, channel);
        type(R.id.add_channel_game_game, game);
        type(R.id.add_channel_game_prorata, prorata);
    }

    /**
     * The add-child-channel page reuses the add_channel_game ids for its name and password fields.
     */
    private void typeChildChannel(String name, String password) {
        type(R.id.add_channel_game_username, name);
        type(R.id.add_channel_game_password, password);
    }

    @Test
    public void myUsersListTheRecommendedPlayersPageByPage() {
        // Eleven players registered under demo's id join the seeded friend01, for a total of 12:
        // ten on the first page and two on the next.
        for (int i = 1; i <= 11; i++) {
            GameApi.registerPlayerByLoginName("fan" + i, "fan12345", "10001", "device");
        }
        openPromote();
        click(R.id.promote_users_list_name);
        waitForPage(PromoteUsersListFragment.class);
        assertEquals(10, rows(R.id.promote_users_list_content));
        assertEquals("friend01", rowText(R.id.promote_users_list_content, 0, R.id.promote_users_item_username));
        assertTrue(text(R.id.promote_users_list_total).endsWith("12"));
        // Two taps on more inside whileServiceHolds must still add the next page only once, giving
        // 12 rows, not 14.
        whileServiceHolds(() -> {
            click(R.id.promote_users_list_more);
            click(R.id.promote_users_list_more);
        });
        waitUntil("the next page", () -> rows(R.id.promote_users_list_content) == 12);
        assertEquals("fan11", rowText(R.id.promote_users_list_content, 11, R.id.promote_users_item_username));
        assertEquals(View.GONE, view(R.id.promote_users_list_more).getVisibility());
        click(R.id.main_back_fragment_button);
        waitForPage(PromoteFragment.class);
        // The test lands on MineFragment, not on the promote page. So the list had not opened when
        // back was tapped, back closed the promote page itself, and the late answer opened
        // nothing.
        whileServiceHolds(() -> {
            click(R.id.promote_users_list_name);
            click(R.id.main_back_fragment_button);
        });
        waitForPage(com.galnelia.fragment.MineFragment.class);
    }

    @Test
    public void statisticsRefreshOnPullAndThePaymentRowOpensWithdrawalOnlyWithAnAccount() {
        openPromote();
        click(R.id.promote_statistics_arrow);
        waitForPage(PromoteStatisticsFragment.class);
        assertEquals("demo", text(R.id.promote_statistics_channel_name));
        // Seeded statistics for demo: one player, 12 orders and 300.00 paid.
        assertEquals("1", text(R.id.promote_statistics_users_count));
        assertEquals("12", text(R.id.promote_statistics_users_orders));
        assertEquals("300.00", text(R.id.promote_statistics_payment_money));

        // A second recommended player, so a refresh must change the count from 1 to 2.
        GameApi.registerPlayerByLoginName("fan", "fan12345", "10001", "device");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.promote_statistics_swipe_refresh);
        long t = SystemClock.uptimeMillis();
        // Fakes a downward drag of 31 events, 20 px apart, at x 100 and y 10 to 610. DOWN comes
        // first, UP comes at step 600, and MOVE fills between; each event is stamped y ms after t.
        // A 600 px pull is long enough for the layout to report refreshing.
        for (int y = 0; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN
                    : y == 600 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y + 10, 0));
        }
        assertTrue(swipe.isRefreshing());
        // The layout calls its listener when its spinner's animation ends, which Robolectric does not run.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil("the refreshed count", () -> text(R.id.promote_statistics_users_count).equals("2"));
        waitUntil("the spinner to stop", () -> !swipe.isRefreshing());

        // With no account bound, tapping the payment row only raises a hint, and the page stays on
        // statistics.
        clickForHint(R.id.promote_statistics_payment_money);
        assertTrue(page() instanceof PromoteStatisticsFragment);
        bindAccountThroughService();
        // Tapping the row and leaving inside whileServiceHolds ends on PromoteFragment, so the
        // late answer does not push the withdrawal page.
        whileServiceHolds(() -> {
            click(R.id.promote_statistics_payment_money);
            click(R.id.main_back_fragment_button);
        });
        waitForPage(PromoteFragment.class);
        click(R.id.promote_statistics_arrow);
        waitForPage(PromoteStatisticsFragment.class);
        // Now that an account is bound, the row opens withdrawal with the channel name and the
        // 300.00 paid as balance.
        click(R.id.promote_statistics_payment_money);
        waitForPage(WithdrawalFragment.class);
        assertEquals("demo", text(R.id.withdrawal_username_view));
        assertEquals("300.00", text(R.id.withdrawal_balance));
    }

    @Test
    public void channelGamesCopyDownloadAndAddAGameForAChildChannel() {
        openPromote();
        click(R.id.promote_channel_game_name);
        waitForPage(ChannelGameFragment.class);
        assertEquals(1, rows(GAMES));
        assertEquals("Ember Knights", rowText(GAMES, 0, R.id.channel_game_item_name));
        assertEquals("Android", rowText(GAMES, 0, R.id.channel_game_item_platform));
        assertEquals("12", rowText(GAMES, 0, R.id.channel_game_item_order_total));

        // Row 0's copy and download buttons sit inside the row, so they are tapped directly.
        View item = ((ViewGroup) view(GAMES)).getChildAt(0);
        item.findViewById(R.id.channel_game_item_copy_path).performClick();
        // The apk link lives on the service's host: "/WebService/" in the server URL is replaced
        // by the file path.
        String link = server.url().replace("/WebService/", "/files/ember_knights.apk");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        item.findViewById(R.id.channel_game_item_download_apk).performClick();
        // The test activity's downloadPaths records each download a row asks for.
        assertTrue(activity.downloadPaths.contains(link));

        openAddChannelGame();
        // channel01 is the seeded child channel and Moon Garden a known game. The new game is
        // appended as row 1.
        typeChannelGame("channel01", "Moon Garden", "20");
        click(R.id.add_channel_game_submit);
        waitForPage(ChannelGameFragment.class);
        assertEquals(2, rows(GAMES));
        assertEquals("Moon Garden", rowText(GAMES, 1, R.id.channel_game_item_name));
        click(R.id.main_back_fragment_button);
        waitForPage(PromoteFragment.class);

        click(R.id.promote_channel_game_name);
        waitForPage(ChannelGameFragment.class);
        openAddChannelGame();
        // Leaving the add page and tapping home inside whileServiceHolds must still end on the
        // home page.
        whileServiceHolds(() -> {
            click(R.id.main_back_fragment_button);
            click(R.id.main_navigation_home);
        });
        waitForPage(AppHomeFragment.class);
    }

    @Test
    public void channelGamesMoreLoadsEachPageOnceAndNotAfterLeaving() {
        // Five games added under "10001" join the seeded one, for a total of six: a first page of
        // five and one more on the next.
        for (int game = 1; game <= 5; game++) {
            GameApi.addChannelGame("10001", "10003", String.valueOf(game), "Android", "10");
        }
        openPromote();
        click(R.id.promote_channel_game_name);
        waitForPage(ChannelGameFragment.class);
        assertEquals(5, rows(GAMES));
        // A more tap left pending before going back must add nothing after leaving. The page is
        // then reopened fresh.
        whileServiceHolds(() -> {
            click(R.id.channel_game_more);
            click(R.id.main_back_fragment_button);
        });
        waitForPage(PromoteFragment.class);
        click(R.id.promote_channel_game_name);
        waitForPage(ChannelGameFragment.class);
        whileServiceHolds(() -> {
            click(R.id.channel_game_more);
            click(R.id.channel_game_more);
        });
        // Waiting for at least six and then requiring exactly six makes a duplicated page fail the
        // equality check instead of timing out.
        waitUntil("the next page", () -> rows(GAMES) >= 6);
        assertEquals(6, rows(GAMES));
        assertEquals(View.GONE, view(R.id.channel_game_more).getVisibility());
    }

    @Test
    public void childChannelsListMaskedPhonesAndAddAChannel() {
        openPromote();
        click(R.id.promote_child_channel_layout);
        waitForPage(ChildChannelFragment.class);
        assertEquals(1, rows(CHANNELS));
        assertEquals("channel01", rowText(CHANNELS, 0, R.id.child_channel_item_name));
        // An 11-digit phone keeps its first three and last four digits; the middle four become
        // stars.
        assertEquals("139****9000", rowText(CHANNELS, 0, R.id.child_channel_item_phone));

        click(R.id.child_channel_add_logo);
        waitForPage(AddChildChannelFragment.class);
        typeChildChannel("channel02", "channel456");
        click(R.id.add_child_channel_submit);
        waitForPage(ChildChannelFragment.class);
        assertEquals(2, rows(CHANNELS));
        assertEquals("channel02", rowText(CHANNELS, 1, R.id.child_channel_item_name));
        click(R.id.main_back_fragment_button);
        waitForPage(PromoteFragment.class);

        click(R.id.promote_child_channel_layout);
        waitForPage(ChildChannelFragment.class);
        click(R.id.child_channel_add_logo);
        waitForPage(AddChildChannelFragment.class);
        whileServiceHolds(() -> {
            click(R.id.main_back_fragment_button);
            click(R.id.main_navigation_home);
        });
        waitForPage(AppHomeFragment.class);
    }

    @Test
    public void childChannelsShowAShortPhoneAsItIs() {
        // Builds the list straight from arguments instead of opening it from the promote page,
        // using one channel whose phone has five digits.
        Bundle args = new Bundle();
        args.putString("PromoteFragmentPlayerIdKey", "10001");
        args.putString("ChildChannelFragmentDataKey", "[{\"PlayerID\":\"10009\",\"Loginname\":\"channel09\","
                + "\"Lock\":false,\"PhoneNumber\":\"12345\",\"ItemsCount\":1}]");
        ChildChannelFragment channels = new ChildChannelFragment();
        channels.setArguments(args);
        NavigationManager.getInstance().replaceFragment(activity, channels);
        waitForPage(ChildChannelFragment.class);
        // A phone too short to mask is shown unchanged.
        assertEquals("12345", rowText(CHANNELS, 0, R.id.child_channel_item_phone));
    }

    @Test
    public void addPagesRefuseMissingOrUnknownFields() {
        openPromote();
        // The arrow and add-layout ids are other tappable parts of the rows that earlier tests
        // open by name and logo.
        click(R.id.promote_channel_game_arrow);
        waitForPage(ChannelGameFragment.class);
        openAddChannelGame();
        // Each entry breaks one rule: empty channel, empty game, empty proportion, friend01 as the
        // channel, a partial game name, or a proportion of 120. clickForHint requires a hint for
        // every one.
        String[][] games = {{"", "Moon Garden", "20"}, {"channel01", "", "20"}, {"channel01", "Moon Garden", ""},
            {"friend01", "Moon Garden", "20"}, {"channel01", "Moon", "20"}, {"channel01", "Moon Garden", "120"}};
        for (String[] game : games) {
            typeChannelGame(game[0], game[1], game[2]);
            clickForHint(R.id.add_channel_game_submit);
        }
        click(R.id.main_back_fragment_button);
        waitForPage(ChannelGameFragment.class);
        assertEquals(1, rows(GAMES));

        click(R.id.main_back_fragment_button);
        waitForPage(PromoteFragment.class);
        click(R.id.promote_child_channel_arrow);
        waitForPage(ChildChannelFragment.class);
        click(R.id.child_channel_add_layout);
        waitForPage(AddChildChannelFragment.class);
        // An empty name, an empty password, and channel01, which already exists; none of them may
        // be added.
        String[][] channels = {{"", "channel456"}, {"channel02", ""}, {"channel01", "channel456"}};
        for (String[] channel : channels) {
            typeChildChannel(channel[0], channel[1]);
            clickForHint(R.id.add_child_channel_submit);
        }
        click(R.id.main_back_fragment_button);
        waitForPage(ChildChannelFragment.class);
        assertEquals(1, rows(CHANNELS));
    }
}
