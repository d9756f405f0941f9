/*
 * Exercises the password-reset page reached from the login page. One test does a full reset with a
 * code read back from the test server; the other checks the hint that each bad input raises. Hints
 * are checked by index, so each wait expects exactly the next hint an action should produce.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;

import com.galnelia.fragment.FeedbackFragment;
import com.galnelia.fragment.LoginFragment;
import com.galnelia.fragment.PasswordFindFragment;
import com.galnelia.gamesapp.R;

import org.junit.Test;

public class PasswordResetTest extends AppTest {

    private static final String PHONE = "13800138000";

    /**
     * Returns with PHONE already typed; tests that retype the field overwrite it.
     */
    private void openReset() {
        click(R.id.main_navigation_mine);
        waitForPage(LoginFragment.class);
        click(R.id.login_password_find);
        waitForPage(PasswordFindFragment.class);
        type(R.id.retrieve_password_phone_number, PHONE);
    }

    @Test
    public void resetWithSmsCodeThenNewPasswordLogsIn() {
        openReset();
        int hints = hintCount();
        click(R.id.find_password_get_sms);
        assertEquals("验证码已发送至 " + PHONE, waitForHint(hints));
        // The button text turns into a countdown, and the test waits for its first tick before
        // going on.
        waitUntil("the countdown", () -> text(R.id.find_password_get_sms).equals("重新获取(59)秒"));
        type(R.id.find_password_verification_code, server.smsCode(PHONE));
        type(R.id.find_password_new_password, "fresh1");
        type(R.id.find_password_confirm_password, "fresh1");
        click(R.id.find_password_input_submit);
        waitForPage(FeedbackFragment.class);

        click(R.id.feedback_submit_button);
        submitLogin("demo", "demo123");
        // The old password must now fail. Its refusal is the hint after the send confirmation, at
        // index hints + 1.
        assertEquals("用户名或密码错误！", waitForHint(hints + 1));
        login("demo", "fresh1");
    }

    @Test
    public void resetPageRefusesBadInputBeforeSending() {
        openReset();
        int hints = hintCount();
        type(R.id.retrieve_password_phone_number, "138001380");
        click(R.id.find_password_get_sms);
        // hints++ waits on the current index and then moves past it, so the count check at the end
        // proves that each refusal raised exactly one hint.
        assertEquals("请输入正确的手机号码！", waitForHint(hints++));
        click(R.id.find_password_input_submit);
        assertEquals("请输入正确的手机号码！", waitForHint(hints++));
        type(R.id.retrieve_password_phone_number, PHONE);
        type(R.id.find_password_verification_code, "12345");
        click(R.id.find_password_input_submit);
        assertEquals("请输入你收到的6位验证码！", waitForHint(hints++));
        type(R.id.find_password_verification_code, "123456");
        click(R.id.find_password_input_submit);
        assertEquals("请输入新密码！", waitForHint(hints++));
        type(R.id.find_password_new_password, "fresh1");
        // The trailing space is enough to make the confirmation differ, so the two passwords are
        // compared without trimming.
        type(R.id.find_password_confirm_password, "fresh1 ");
        click(R.id.find_password_input_submit);
        assertEquals("两次输入密码不一致！", waitForHint(hints++));
        type(R.id.find_password_confirm_password, "fresh1");
        click(R.id.find_password_input_submit);
        // Every field now passes the page's own checks, but no code was ever sent in this test, so
        // the refusal concerns the code itself.
        assertEquals("验证码错误！", waitForHint(hints++));
        assertEquals(hints, hintCount());
        assertEquals(PasswordFindFragment.class, page().getClass());

        clickForHint(R.id.find_password_get_sms);
        type(R.id.find_password_verification_code, server.smsCode(PHONE));
        // Submits a real code and leaves inside whileServiceHolds. The test must then end on the
        // login page, not on the feedback page that a finished reset opens.
        whileServiceHolds(() -> {
            click(R.id.find_password_input_submit);
            click(R.id.main_back_fragment_button);
        });
        waitForPage(LoginFragment.class);
    }
}
