/*
 * Exercises the home screen's sign-in button and dialog. The dialog shows seven day slots and a
 * run count for the cached player, allows one sign-in per day, and must still work after a screen
 * rotation that cuts off a request. The tests also check the hints shown when there is no player,
 * an unknown player or no network. A last test checks that the home page keeps its hot games and
 * notices offline, both from memory and after its static caches are cleared. The player is put in
 * place by writing a service record into WebServiceCache, as login would.
 */
package com.galnelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelia.api.GameApi;
import com.galnelia.custom.HomeUiController;
import com.galnelia.data.WebServiceCache;
import com.galnelia.dialog.SignInDialog;
import com.galnelia.fragment.AppHomeFragment;
import com.galnelia.gamesapp.R;
import com.galnelia.gamesapp.SignInListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SignInTest extends AppTest {

    private static final int[] SLOTS = {R.id.sign_in_first_image, R.id.sign_in_second_image, R.id.sign_in_third_image,
        R.id.sign_in_fourth_image, R.id.sign_in_fifth_image, R.id.sign_in_sixth_image, R.id.sign_in_seventh_image};

    @Before
    @Override
    public void startApp() {
        // Clears these static fields before each start, so a sign-in flag or cached home data from
        // an earlier test cannot leak into this one.
        resetStatics(SignInListener.class, "signingIn");
        resetStatics(HomeUiController.class, "cachedBannerData", "cachedNoticeData", "cachedHotGameData");
        super.startApp();
    }

    /** Caches the demo player as login does (the service's record), under the given id. */
    private void cachePlayer(String playerId) throws Exception {
        // Takes DataInfo from the reply for 10001 and replaces only PlayerID. cachePlayer("99999")
        // thus caches a complete record for an id the service does not know.
        JSONObject player = new JSONObject(new JSONObject(GameApi.getPlayerInfoById("10001")).getString("DataInfo"));
        WebServiceCache.saveMineResponse(activity, "getUserMessageMethodName", player.put("PlayerID", playerId).toString());
    }

    /** The drawable each of the seven slots shows. */
    private int[] slots(Dialog dialog) {
        int[] shown = new int[7];
        for (int i = 0; i < 7; i++) {
            // getCreatedFromResId gives the resource each ImageView's drawable came from, so slots
            // compare as resource ids.
            shown[i] = shadowOf(((ImageView) dialog.findViewById(SLOTS[i])).getDrawable()).getCreatedFromResId();
        }
        return shown;
    }

    private static int[] expected(int signedDays) {
        int[][] images = {
            {R.drawable.sign_in_ten_complete, R.drawable.sign_in_ten_selected, R.drawable.sign_in_ten_normal},
            {R.drawable.sign_in_thirty_complete, R.drawable.sign_in_thirty_selected, R.drawable.sign_in_thirty_normal},
            {R.drawable.sign_in_fifty_complete, R.drawable.sign_in_fifty_seclected, R.drawable.sign_in_fifty_normal},
        };
        int[] slots = new int[7];
        for (int i = 0; i < 7; i++) {
            // Slot 3 uses the thirty images, slot 7 the fifty ones and the rest the ten ones.
            // Signed days show complete, the next day selected and later days normal. For
            // signedDays 2: slots 1 and 2 are ten_complete, slot 3 is thirty_selected, slots 4 to
            // 6 are ten_normal and slot 7 is fifty_normal.
            slots[i] = images[i == 2 ? 1 : i == 6 ? 2 : 0][signedDays > i ? 0 : signedDays == i ? 1 : 2];
        }
        return slots;
    }

    @Test
    public void signInShowsSevenDaysSignsOnceAndRedraws() throws Exception {
        cachePlayer("10001");
        click(R.id.main_sign_in_button);
        waitUntil("the sign-in dialog", () -> latest(SignInDialog.class) != null);
        Dialog dialog = latest(SignInDialog.class);
        TextView days = (TextView) dialog.findViewById(R.id.sign_in_continuous_sign_in);
        // The cached demo player starts with a run of two days.
        assertEquals("------已连续签到2天------", days.getText().toString());
        assertArrayEquals(expected(2), slots(dialog));

        dialog.findViewById(R.id.sign_in_submit).performClick();
        // The sign-in reply arrives asynchronously, so the test waits for the count to reach 3
        // before checking the slots.
        waitUntil("three days", () -> days.getText().toString().contains("3"));
        assertArrayEquals(expected(3), slots(dialog));

        int hints = hintCount();
        // A second sign-in on the same day must be refused with this hint and leave the slots
        // unchanged.
        dialog.findViewById(R.id.sign_in_submit).performClick();
        assertEquals("今天已经签到过了！", waitForHint(hints));
        assertArrayEquals(expected(3), slots(dialog));
        dialog.findViewById(R.id.sign_in_close_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSignInCutOffByTurningTheScreenShowsNothingAndTheTurnedScreenSignsIn() throws Exception {
        cachePlayer("10001");
        whileServiceHolds(() -> {
            click(R.id.main_sign_in_button);
            try {
                // The pause gives the click's request time to start before the activity is
                // recreated.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            controller.recreate();
        });
        // recreate makes a new activity, so the field is refreshed before any dialog is looked
        // for.
        activity = controller.get();
        // The held reply belonged to the destroyed activity and must show nothing. A fresh tap on
        // the new screen must still open the dialog.
        assertNull(latest(SignInDialog.class));
        click(R.id.main_sign_in_button);
        waitUntil("the sign-in dialog", () -> latest(SignInDialog.class) != null);
    }

    @Test
    public void signInWithoutAPlayerOrANetworkSaysWhy() throws Exception {
        int hints = hintCount();
        click(R.id.main_sign_in_button);
        // Nothing has been cached yet, so the hint asks the user to log in first.
        assertEquals("请先登录，再进行签到！", waitForHint(hints));

        cachePlayer("99999");
        hints = hintCount();
        click(R.id.main_sign_in_button);
        assertEquals("玩家不存在！", waitForHint(hints));
    }

    @Test
    public void offlineSignInHintsAndHomeKeepsItsCachedContent() throws Exception {
        waitForPage(AppHomeFragment.class);
        ViewGroup games = (ViewGroup) view(R.id.home_hot_game_layout);
        // The home page first fills from the network: five hot games with the fifth one titled,
        // and four notices.
        waitUntil("five hot games", () -> games.getChildCount() == 5
                && ((TextView) games.getChildAt(4).findViewById(R.id.home_game_item_title)).length() > 0);
        waitUntil("four notices", () -> ((ViewGroup) view(R.id.home_game_notice_layout)).getChildCount() == 4);
        cachePlayer("10001");
        // With no active network, the app sees itself as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        int hints = hintCount();
        click(R.id.main_sign_in_button);
        assertEquals("网络未连接！", waitForHint(hints));

        // Round 0 switches tabs while the static home caches are still filled. Round 1 clears them
        // first, so with no network, what shows must come from data saved while online.
        for (int fromDisk = 0; fromDisk < 2; fromDisk++) {
            if (fromDisk == 1) {
                resetStatics(HomeUiController.class, "cachedBannerData", "cachedNoticeData", "cachedHotGameData");
            }
            click(R.id.main_navigation_game);
            click(R.id.main_navigation_home);
            waitForPage(AppHomeFragment.class);
            ViewGroup cached = (ViewGroup) view(R.id.home_hot_game_layout);
            waitUntil("the cached games", () -> cached.getChildCount() == 5
                    && ((TextView) cached.getChildAt(4).findViewById(R.id.home_game_item_title)).length() > 0);
            assertEquals("Cloud Keep", ((TextView) cached.getChildAt(4).findViewById(R.id.home_game_item_title)).getText());
            ViewGroup notices = (ViewGroup) view(R.id.home_game_notice_layout);
            assertEquals(4, notices.getChildCount());
            assertEquals("新版本上线", ((TextView) notices.getChildAt(0).findViewById(R.id.game_notice_item_title)).getText());
        }
    }
}
