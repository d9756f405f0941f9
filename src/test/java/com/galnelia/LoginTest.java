/*
 * UI tests of login: the demo player reaches the mine page and is then known to sign-in and
 * recharge, a player without a phone is sent to the binding page, empty fields and a wrong
 * password show hints, and leaving the page while a login runs is respected. login and submitLogin
 * come from AppTest.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;

import com.galnelia.dialog.SignInDialog;
import com.galnelia.fragment.AppHomeFragment;
import com.galnelia.fragment.BindAccountFragment;
import com.galnelia.fragment.LoginFragment;
import com.galnelia.fragment.RechargeFragment;
import com.galnelia.gamesapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {

    @Test
    public void demoPlayerReachesMinePageAndIsKnownToSignInAndRecharge() {
        login("demo", "demo123");
        assertEquals("demo", text(R.id.mine_login_name));
        // The balance is shown with ￥ and two decimals.
        assertEquals("￥500.00", text(R.id.mine_money));

        click(R.id.main_sign_in_button);
        waitUntil("the sign-in dialog", () -> ShadowDialog.getLatestDialog() instanceof SignInDialog);

        click(R.id.main_navigation_recharge);
        waitForPage(RechargeFragment.class);
        assertEquals("demo", text(R.id.recharge_player_username));
    }

    @Test
    public void playerWithoutPhoneReachesBindingPageAndBackShowsLogin() {
        // This account goes to the binding page instead of the mine page.
        submitLogin("nophone", "nophone123");
        waitForPage(BindAccountFragment.class);
        assertEquals("nophone", text(R.id.bind_account_username));

        click(R.id.main_back_fragment_button);
        waitForPage(LoginFragment.class);

        submitLogin("nophone", "nophone123");
        waitForPage(BindAccountFragment.class);
        activity.onBackPressed();
        waitForPage(LoginFragment.class);
    }

    @Test
    public void emptyNameOrPasswordSendsNothingAndWrongPasswordShowsServiceMessage() {
        int hints = hintCount();
        // A name of only spaces counts as empty.
        submitLogin("  ", "demo123");
        assertEquals("请输入用户名！", waitForHint(hints));
        submitLogin("demo", "");
        // Each refusal adds exactly one hint, so the expected count rises by one each time.
        assertEquals("请输入密码！", waitForHint(hints + 1));
        submitLogin("demo", "wrong");
        assertEquals("用户名或密码错误！", waitForHint(hints + 2));

        // Replies come back in order, so a reply to either empty form would show before this page.
        login("demo", "demo123");
        assertEquals(hints + 3, hintCount());
    }

    @Test
    public void leavingTheLoginPageWhileTheLoginRunsStaysOnThePageLeftTo() {
        // The login is sent and Home clicked before the service replies.
        whileServiceHolds(() -> {
            submitLogin("demo", "demo123");
            click(R.id.main_navigation_home);
        });
        // The late login reply must not pull the page away from home.
        waitForPage(AppHomeFragment.class);
    }
}
