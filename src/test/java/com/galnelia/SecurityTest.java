/*
 * Drives the app's security center through its pages (pay password, real name, phone unbinding and
 * withdrawal account) by typing into fields and tapping buttons. Each result is checked in the
 * service's player record through playerField, not only on screen. Every test logs in and opens
 * the security center first. openRow and backToSecurity move between the center and one page, and
 * typeSmsCode asks for a code and reads it back through server.smsCode. Some set-up, such as a
 * verified real name, goes around the UI by calling GameApi directly.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.view.View;

import com.galnelia.api.GameApi;
import com.galnelia.dialog.PayPasswordDialog;
import com.galnelia.fragment.MineSecurityFragment;
import com.galnelia.fragment.PayPasswordFragment;
import com.galnelia.fragment.RealNameFragment;
import com.galnelia.fragment.RechargeFragment;
import com.galnelia.fragment.UnbindingFragment;
import com.galnelia.fragment.WalletFragment;
import com.galnelia.fragment.WithdrawalFragment;
import com.galnelia.fragment.WithdrawalWayFragment;
import com.galnelia.gamesapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SecurityTest extends AppTest {
    /**
     * The demo login is player 10001, and its phone number is PHONE, as the refusal test's last
     * assertions check. Codes for its security pages are therefore read for PHONE.
     */
    private static final String PHONE = "13800138000";
    private static final String ID_CARD = "110101199001011234";

    private void openSecurity(String name, String password) {
        login(name, password);
        click(R.id.mine_security_row);
        waitForPage(MineSecurityFragment.class);
    }

    /** Taps a row of the security center until the player has loaded and the row's page opens. */
    private void openRow(int row, Class<? extends Fragment> type) {
        // The tap is made inside the wait condition, so it repeats on every poll while the
        // security center is still shown and stops once another page is up. A tap that lands
        // before the player has loaded is simply retried.
        waitUntil(type.getSimpleName(), () -> {
            if (page() instanceof MineSecurityFragment) {
                click(row);
            }
            return type.isInstance(page());
        });
        waitForPage(type);
    }

    private void backToSecurity() {
        click(R.id.main_back_fragment_button);
        waitForPage(MineSecurityFragment.class);
    }

    /** Asks for an SMS code with the page's button and types the code that the phone received. */
    private void typeSmsCode(int button, int field, String phone) {
        // The code is read only after the button was clicked for its hint, so the code for phone
        // has already been requested when smsCode is called.
        clickForHint(button);
        type(field, server.smsCode(phone));
    }

    private void verifyRealNameThroughService() {
        // Verifies the demo player's real name directly through GameApi with a fresh code for
        // PHONE. Later steps can then start from a verified player without using the real-name
        // page.
        GameApi.createPhoneCaptcha(PHONE);
        GameApi.verifyPlayerRealName("demo", server.smsCode(PHONE), "Demo", ID_CARD);
    }

    /**
     * Pairs fields and texts by index, so texts needs at least as many entries as fields. An empty
     * text is typed like any other, which the refusal test uses to leave one field blank.
     */
    private void typeAll(int[] fields, String... texts) {
        for (int i = 0; i < fields.length; i++) {
            type(fields[i], texts[i]);
        }
    }

    /**
     * Field orders for typeAll: name, ID card, code; then bank type, holder name, account number,
     * SMS code.
     */
    private static final int[] REAL_NAME = {R.id.real_name_username_edit, R.id.real_name_card_edit, R.id.real_name_verification_code};
    private static final int[] WAY = {R.id.withdrawal_way_bank_type_edit, R.id.withdrawal_way_bank_username_edit,
        R.id.withdrawal_way_bank_account_edit, R.id.withdrawal_way_sms};

    @Test
    public void newPayPasswordBySmsIsAcceptedByRecharge() {
        openSecurity("demo", "demo123");
        openRow(R.id.mine_security_pay_password, PayPasswordFragment.class);
        // 778899 becomes the new pay password once it is submitted with a valid code. The recharge
        // below proves this by paying with it.
        type(R.id.pay_password_password_edit, "778899");
        typeSmsCode(R.id.pay_password_get_sms, R.id.pay_password_verification_code, PHONE);
        click(R.id.pay_password_submit);
        waitForPage(MineSecurityFragment.class);

        click(R.id.main_navigation_recharge);
        waitForPage(RechargeFragment.class);
        type(R.id.recharge_input_username, "friend01");
        click(R.id.recharge_money_ten);
        click(R.id.recharge_submit);
        // The recharge submit opens a PayPasswordDialog. The password goes into its passwordInput,
        // and the dialog's own submit button (same id as the page's) is clicked.
        PayPasswordDialog dialog = (PayPasswordDialog) ShadowDialog.getLatestDialog();
        dialog.passwordInput.setText("778899");
        dialog.findViewById(R.id.pay_password_submit).performClick();
        // The payment reply arrives asynchronously, so the record is polled. The demo balance is
        // expected at 490.00 after a recharge of 10, which means it was 500.00 before.
        waitUntil("the payment", () -> playerField("10001", "AccountMoney").equals("490.00"));
    }

    @Test
    public void realNameIsVerifiedThenRelieved() {
        openSecurity("demo", "demo123");
        openRow(R.id.mine_security_real_name, RealNameFragment.class);
        typeAll(REAL_NAME, "Demo", ID_CARD, "");
        typeSmsCode(R.id.real_name_get_sms, R.id.real_name_verification_code, PHONE);
        click(R.id.real_name_submit);
        waitForPage(MineSecurityFragment.class);
        // The stored record, not the page, proves that the card was saved.
        assertEquals(ID_CARD, playerField("10001", "IDCard"));

        // Reopening the row now shows the verified state. The same submit with a new code relieves
        // the verification instead of verifying again.
        openRow(R.id.mine_security_real_name, RealNameFragment.class);
        assertEquals("Demo", text(R.id.real_name_username));
        // The mask keeps the first four and last four of the 18 digits, with ten stars between:
        // 1101, ten stars, 1234.
        assertEquals("1101**********1234", text(R.id.real_name_card));
        typeSmsCode(R.id.real_name_get_sms, R.id.real_name_verification_code, PHONE);
        click(R.id.real_name_submit);
        waitForPage(MineSecurityFragment.class);
        assertEquals("", playerField("10001", "IDCard"));
    }

    @Test
    public void unbindingAPhoneThatIsTheLoginNameNeedsANewOne() {
        String phone = "13911112222";
        GameApi.createPhoneCaptcha(phone);
        // This new player has its phone as its login name; playerField reads it below as 10005.
        GameApi.registerPlayerByPhone(phone, server.smsCode(phone), "phone123", "0", "device");
        openSecurity(phone, "phone123");
        openRow(R.id.mine_security_unbinding, UnbindingFragment.class);
        // The 11-digit phone keeps its first three and last four digits: 139, four stars, 2222.
        assertEquals("139****2222", text(R.id.unbinding_phone_number));
        typeSmsCode(R.id.unbinding_get_sms, R.id.unbinding_verification_code, phone);
        // The first submit has a valid code but no new username and must end in a hint, because
        // the phone is also the login name. Only after a new name is typed does the unbinding go
        // through.
        clickForHint(R.id.unbinding_submit);

        type(R.id.unbinding_new_username, "newname");
        click(R.id.unbinding_submit);
        waitForPage(MineSecurityFragment.class);
        assertEquals("newname", playerField("10005", "Loginname"));
        assertEquals("", playerField("10005", "PhoneNumber"));
        // The row hides only once the page has the updated player, so the test waits instead of
        // asserting at once.
        waitUntil("the unbinding row to hide", () -> view(R.id.mine_security_unbinding).getVisibility() == View.GONE);
    }

    @Test
    public void withdrawalWayNeedsTheVerifiedIdCardAndShowsOnTheWithdrawalPage() {
        openSecurity("demo", "demo123");
        openRow(R.id.mine_security_withdrawal_way, WithdrawalWayFragment.class);
        typeAll(WAY, "Bank", "Demo", "6222000011112222", "000000");
        // This submit comes before any real-name verification, and the test only expects a hint.
        clickForHint(R.id.withdrawal_way_submit);

        verifyRealNameThroughService();
        backToSecurity();
        openRow(R.id.mine_security_withdrawal_way, WithdrawalWayFragment.class);
        // The SMS field is typed empty here and then filled by typeSmsCode with the code actually
        // sent.
        typeAll(WAY, "Bank", "Demo", "6222000011112222", "");
        typeSmsCode(R.id.withdrawal_way_get_sms, R.id.withdrawal_way_sms, PHONE);
        click(R.id.withdrawal_way_submit);
        waitForPage(MineSecurityFragment.class);

        click(R.id.main_back_fragment_button);
        click(R.id.mine_wallet_row);
        waitForPage(WalletFragment.class);
        click(R.id.wallet_withdrawal_layout);
        waitForPage(WithdrawalFragment.class);
        // The bound account number must appear on the withdrawal page reached through the wallet.
        assertEquals("6222000011112222", text(R.id.withdrawal_bank_account));
    }

    /** Submits the page's form and leaves the page once the request waits in the service. */
    private void submitAndLeave(int submit) {
        // The block runs inside whileServiceHolds, and its wait ends only when a request thread is
        // held. The click's request is therefore in flight but unanswered when back is pressed.
        whileServiceHolds(() -> {
            click(submit);
            // A thread that is BLOCKED with handleService on top of its stack is waiting for a
            // monitor inside that method. That shows the request has reached the service.
            waitUntil("the request to reach the service", () -> Thread.getAllStackTraces().entrySet().stream()
                    .anyMatch(thread -> thread.getKey().getState() == Thread.State.BLOCKED
                            && thread.getValue()[0].getMethodName().equals("handleService")));
            // The page is left before its reply arrives. The waitForPage that follows checks that
            // the late reply does not move the app away from the security center.
            click(R.id.main_back_fragment_button);
        });
        waitForPage(MineSecurityFragment.class);
    }

    @Test
    public void leavingASecurityPageWhileItsRequestRunsStaysInTheSecurityCenter() {
        openSecurity("demo", "demo123");
        openRow(R.id.mine_security_pay_password, PayPasswordFragment.class);
        type(R.id.pay_password_password_edit, "778899");
        typeSmsCode(R.id.pay_password_get_sms, R.id.pay_password_verification_code, PHONE);
        submitAndLeave(R.id.pay_password_submit);
        openRow(R.id.mine_security_real_name, RealNameFragment.class);
        typeAll(REAL_NAME, "Demo", ID_CARD, "");
        typeSmsCode(R.id.real_name_get_sms, R.id.real_name_verification_code, PHONE);
        submitAndLeave(R.id.real_name_submit);
        openRow(R.id.mine_security_unbinding, UnbindingFragment.class);
        typeSmsCode(R.id.unbinding_get_sms, R.id.unbinding_verification_code, PHONE);
        submitAndLeave(R.id.unbinding_submit);
        // The requests still took effect after their pages closed: the card is stored and the
        // phone is unbound.
        assertEquals(ID_CARD, playerField("10001", "IDCard"));
        assertEquals("", playerField("10001", "PhoneNumber"));
    }

    @Test
    public void securityPagesRefuseMissingFieldsAndWrongCodes() {
        openSecurity("demo", "demo123");
        openRow(R.id.mine_security_pay_password, PayPasswordFragment.class);
        // Each row blanks the password or the code, or gives a code (000000) that was never sent.
        // Every submit must stay on the page with a hint.
        for (String[] input : new String[][] {{"", "123456"}, {"778899", ""}, {"778899", "000000"}}) {
            typeAll(new int[] {R.id.pay_password_password_edit, R.id.pay_password_verification_code}, input);
            clickForHint(R.id.pay_password_submit);
        }
        backToSecurity();
        openRow(R.id.mine_security_real_name, RealNameFragment.class);
        // The last row fills every field but gives the code 1, which was never sent. The record
        // check after the loop confirms that no verification happened.
        for (String[] input : new String[][] {{"", ID_CARD, "1"}, {"Demo", "", "1"}, {"Demo", ID_CARD, ""}, {"Demo", ID_CARD, "1"}}) {
            typeAll(REAL_NAME, input);
            clickForHint(R.id.real_name_submit);
        }
        assertEquals("", playerField("10001", "IDCard"));
        backToSecurity();
        openRow(R.id.mine_security_unbinding, UnbindingFragment.class);
        // The new-username field stays hidden for the demo player, whose login name is not its
        // phone.
        assertEquals(View.GONE, view(R.id.unbinding_new_username_layout).getVisibility());
        // The page is submitted first with no code and then with a wrong one, and the phone must
        // stay bound.
        clickForHint(R.id.unbinding_submit);
        type(R.id.unbinding_verification_code, "000000");
        clickForHint(R.id.unbinding_submit);
        assertEquals(PHONE, playerField("10001", "PhoneNumber"));

        verifyRealNameThroughService();
        backToSecurity();
        openRow(R.id.mine_security_withdrawal_way, WithdrawalWayFragment.class);
        String[] way = {"Bank", "Demo", "6222000011112222", "000000"};
        // blank runs from 0 to 4. Runs 0 to 3 each empty one field; run 4 keeps all four texts,
        // but 000000 is not the code that was sent. All five submits are refused, and no account
        // number is stored.
        for (int blank = 0; blank <= way.length; blank++) {
            String[] input = way.clone();
            if (blank < way.length) {
                input[blank] = "";
            }
            typeAll(WAY, input);
            clickForHint(R.id.withdrawal_way_submit);
        }
        assertEquals("", playerField("10001", "AccountNumber"));
    }
}
