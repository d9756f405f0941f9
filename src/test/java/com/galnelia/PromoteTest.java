package com.galnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelia.api.GameApi;
import com.galnelia.fragment.AddChannelGameFragment;
import com.galnelia.fragment.AddChildChannelFragment;
import com.galnelia.fragment.ChannelGameFragment;
import com.galnelia.fragment.ChildChannelFragment;
import com.galnelia.fragment.PromoteFragment;
import com.galnelia.fragment.PromoteStatisticsFragment;
import com.galnelia.fragment.PromoteUsersListFragment;
import com.galnelia.fragment.WithdrawalFragment;
import com.galnelia.gamesapp.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PromoteTest extends AppTest {

    private void openPromote() {
        loginAsDemo();
        click(R.id.mine_promote_row);
        waitForPage(PromoteFragment.class);
    }

    private int rows(int id) {
        return ((LinearLayout) view(id)).getChildCount();
    }

    private View row(int listId, int row) {
        return ((LinearLayout) view(listId)).getChildAt(row);
    }

    private String rowText(int listId, int row, int textId) {
        return ((TextView) row(listId, row).findViewById(textId)).getText().toString();
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void myUsersListTheRecommendedPlayersPageByPage() {
        for (int i = 1; i <= 11; i++) {
            GameApi.registerPlayerByLoginName("fan" + i, "fan12345", "10001", "device");
        }
        openPromote();
        click(R.id.promote_users_list_name);
        waitForPage(PromoteUsersListFragment.class);
        assertEquals(10, rows(R.id.promote_users_list_content));
        assertEquals("friend01", rowText(R.id.promote_users_list_content, 0, R.id.promote_users_item_username));
        assertTrue(text(R.id.promote_users_list_total).endsWith("12"));
        click(R.id.promote_users_list_more);
        waitUntil("the next page", () -> rows(R.id.promote_users_list_content) == 12);
        assertEquals("fan11", rowText(R.id.promote_users_list_content, 11, R.id.promote_users_item_username));
        assertEquals(View.GONE, view(R.id.promote_users_list_more).getVisibility());
        click(R.id.main_back_fragment_button);
        waitForPage(PromoteFragment.class);
    }

    @Test
    public void statisticsRefreshOnPullAndThePaymentRowOpensWithdrawal() {
        openPromote();
        click(R.id.promote_statistics_arrow);
        waitForPage(PromoteStatisticsFragment.class);
        assertEquals("demo", text(R.id.promote_statistics_channel_name));
        assertEquals("1", text(R.id.promote_statistics_users_count));
        assertEquals("12", text(R.id.promote_statistics_users_orders));
        assertEquals("360.00", text(R.id.promote_statistics_android_money));
        assertEquals("300.00", text(R.id.promote_statistics_payment_money));

        GameApi.registerPlayerByLoginName("fan", "fan12345", "10001", "device");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.promote_statistics_swipe_refresh);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // The layout calls its listener when its spinner's animation ends, which Robolectric does not run.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil("the refreshed count", () -> text(R.id.promote_statistics_users_count).equals("2"));
        waitUntil("the spinner to stop", () -> !swipe.isRefreshing());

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
        assertEquals(1, rows(R.id.channel_game_content_layout));
        assertEquals("Ember Knights", rowText(R.id.channel_game_content_layout, 0, R.id.channel_game_item_name));
        assertEquals("Android", rowText(R.id.channel_game_content_layout, 0, R.id.channel_game_item_platform));
        assertEquals("12", rowText(R.id.channel_game_content_layout, 0, R.id.channel_game_item_order_total));

        row(R.id.channel_game_content_layout, 0).findViewById(R.id.channel_game_item_copy_path).performClick();
        String link = server.url().replace("/WebService/", "/files/ember_knights.apk");
        assertEquals(link, clipboard());
        row(R.id.channel_game_content_layout, 0).findViewById(R.id.channel_game_item_download_apk).performClick();
        assertTrue(activity.downloadPaths.contains(link));

        click(R.id.channel_game_add_title);
        waitForPage(AddChannelGameFragment.class);
        waitUntil("the suggestions", () -> ((AutoCompleteTextView) view(R.id.add_channel_game_username)).getAdapter() != null
                && ((AutoCompleteTextView) view(R.id.add_channel_game_game)).getAdapter() != null);
        AutoCompleteTextView games = (AutoCompleteTextView) view(R.id.add_channel_game_game);
        assertEquals("Moon Garden", games.getAdapter().getItem(1));
        type(R.id.add_channel_game_username, "channel01");
        type(R.id.add_channel_game_game, "Moon Garden");
        type(R.id.add_channel_game_prorata, "20");
        click(R.id.add_channel_game_submit);
        waitForPage(ChannelGameFragment.class);
        assertEquals(2, rows(R.id.channel_game_content_layout));
        click(R.id.main_back_fragment_button);
        waitForPage(PromoteFragment.class);
    }

    @Test
    public void childChannelsListMaskedPhonesAndAddAChannel() {
        openPromote();
        click(R.id.promote_child_channel_layout);
        waitForPage(ChildChannelFragment.class);
        assertEquals(1, rows(R.id.child_channel_content_layout));
        assertEquals("channel01", rowText(R.id.child_channel_content_layout, 0, R.id.child_channel_item_name));
        assertEquals("139****9000", rowText(R.id.child_channel_content_layout, 0, R.id.child_channel_item_phone));

        click(R.id.child_channel_add_logo);
        waitForPage(AddChildChannelFragment.class);
        type(R.id.add_channel_game_username, "channel02");
        type(R.id.add_channel_game_password, "channel456");
        click(R.id.add_child_channel_submit);
        waitForPage(ChildChannelFragment.class);
        assertEquals(2, rows(R.id.child_channel_content_layout));
        assertEquals("channel02", rowText(R.id.child_channel_content_layout, 1, R.id.child_channel_item_name));
        click(R.id.main_back_fragment_button);
        waitForPage(PromoteFragment.class);
    }
}
