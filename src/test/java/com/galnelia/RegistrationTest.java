/*
 * Covers the register page in its phone and account modes, the bind-phone page that an account
 * without a phone is sent to, and the login that follows. SMS codes are read back from the test
 * server. Hints are checked by index, so each action must raise exactly the hints expected and no
 * more.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.galnelia.fragment.BindAccountFragment;
import com.galnelia.fragment.FeedbackFragment;
import com.galnelia.fragment.LoginFragment;
import com.galnelia.fragment.MineFragment;
import com.galnelia.fragment.RegisterFragment;
import com.galnelia.gamesapp.R;

import org.junit.Test;

public class RegistrationTest extends AppTest {

    private void openRegistration() {
        click(R.id.main_navigation_mine);
        waitForPage(LoginFragment.class);
        click(R.id.login_fragment_register);
        waitForPage(RegisterFragment.class);
    }

    @Test
    public void phoneRegistrationWithSmsCodeThenLogin() {
        String phone = "13912345678";
        openRegistration();
        type(R.id.register_phone_number, phone);
        int hints = hintCount();
        click(R.id.register_get_sms_code);
        assertEquals("验证码已发送至 " + phone, waitForHint(hints));
        // Keeps the code sent for this phone, so the test can later check that a second tap asked
        // for no other.
        String code = server.smsCode(phone);
        assertNotNull(code);
        waitUntil("the countdown", () -> text(R.id.register_get_sms_code).equals("重新获取(59)秒"));

        click(R.id.register_get_sms_code);
        type(R.id.register_verification_code, code);
        type(R.id.register_phone_password, "pw1234");
        click(R.id.register_input_submit);
        waitForPage(FeedbackFragment.class);
        // A second tap during the countdown asked for no new code.
        assertEquals(code, server.smsCode(phone));
        // Only the send confirmation raised a hint; the tap during the countdown raised none.
        assertEquals(hints + 1, hintCount());
        assertEquals(View.VISIBLE, view(R.id.feedback_register_success).getVisibility());

        click(R.id.feedback_submit_button);
        login(phone, "pw1234");
        // The phone number serves as the login name.
        assertEquals(phone, text(R.id.mine_login_name));
    }

    @Test
    public void accountRegistrationThenBindingAPhoneLogsIn() {
        String phone = "13911112222";
        openRegistration();
        click(R.id.register_normal_button);
        // The spaces around the name are trimmed, as the bind page's "newbie" shows.
        type(R.id.register_normal_account, " newbie ");
        type(R.id.register_normal_password, "pw");
        click(R.id.register_input_submit);
        // A new account without a phone is taken straight to binding one.
        waitForPage(BindAccountFragment.class);
        assertEquals("newbie", text(R.id.bind_account_username));

        type(R.id.bind_account_phone, phone);
        int hints = hintCount();
        click(R.id.bind_account_get_sms);
        waitForHint(hints);
        type(R.id.bind_account_code, server.smsCode(phone));
        click(R.id.bind_account_submit);
        waitForPage(MineFragment.class);
        assertEquals("newbie", text(R.id.mine_login_name));

        // The player is cached: the mine tab shows them again, not the login page.
        click(R.id.main_navigation_home);
        click(R.id.main_navigation_mine);
        waitForPage(MineFragment.class);
        assertEquals("newbie", text(R.id.mine_login_name));
    }

    @Test
    public void registrationPageRefusesBadInputBeforeSending() {
        openRegistration();
        int hints = hintCount();
        // Four digits are refused both when asking for a code and when submitting, before any
        // other field is checked.
        type(R.id.register_phone_number, "1234");
        click(R.id.register_get_sms_code);
        assertEquals("请输入正确的手机号码！", waitForHint(hints++));
        click(R.id.register_input_submit);
        assertEquals("请输入正确的手机号码！", waitForHint(hints++));
        type(R.id.register_phone_number, "13922223333");
        click(R.id.register_input_submit);
        assertEquals("请输入密码！", waitForHint(hints++));
        type(R.id.register_phone_password, "pw");
        click(R.id.register_input_submit);
        assertEquals("请输入验证码！", waitForHint(hints++));
        type(R.id.register_verification_code, "000000");
        click(R.id.register_input_submit);
        assertEquals("验证码错误！", waitForHint(hints++));

        // Account mode has its own fields, so the "pw" typed in phone mode does not carry over and
        // both refusals below appear.
        click(R.id.register_normal_button);
        click(R.id.register_input_submit);
        assertEquals("请输入用户名！", waitForHint(hints++));
        type(R.id.register_normal_account, "demo");
        click(R.id.register_input_submit);
        assertEquals("请输入密码！", waitForHint(hints++));
        type(R.id.register_normal_password, "pw");
        click(R.id.register_input_submit);
        // demo already exists, so the name is refused.
        assertEquals("该用户名已存在！", waitForHint(hints++));
        assertEquals(hints, hintCount());

        type(R.id.register_normal_account, "late");
        // Submitting a new name and leaving inside whileServiceHolds must end on the login page.
        whileServiceHolds(() -> {
            click(R.id.register_input_submit);
            click(R.id.main_back_fragment_button);
        });
        waitForPage(LoginFragment.class);
    }

    @Test
    public void bindingPageRefusesBadPhoneOrCode() {
        // nophone can log in but has no phone, so login leads to the bind page.
        submitLogin("nophone", "nophone123");
        waitForPage(BindAccountFragment.class);
        int hints = hintCount();
        // Eleven digits starting with 2 are still refused as a phone number.
        type(R.id.bind_account_phone, "23800000000");
        click(R.id.bind_account_get_sms);
        assertEquals("请输入正确的手机号码！", waitForHint(hints++));
        click(R.id.bind_account_submit);
        assertEquals("请输入正确的手机号码！", waitForHint(hints++));
        type(R.id.bind_account_phone, "13933334444");
        click(R.id.bind_account_submit);
        assertEquals("请输入验证码！", waitForHint(hints++));
        type(R.id.bind_account_code, "000000");
        click(R.id.bind_account_submit);
        assertEquals("验证码错误！", waitForHint(hints++));
        assertEquals(hints, hintCount());
        assertEquals(BindAccountFragment.class, page().getClass());

        // Asks for a real code, then submits and leaves inside whileServiceHolds. The test must
        // end on the login page rather than on the mine page that a finished binding opens.
        clickForHint(R.id.bind_account_get_sms);
        type(R.id.bind_account_code, server.smsCode("13933334444"));
        whileServiceHolds(() -> {
            click(R.id.bind_account_submit);
            click(R.id.main_back_fragment_button);
        });
        waitForPage(LoginFragment.class);
    }
}
