/*
 * Drives the recharge tab for the platform-balance, Alipay and UnionPay pay types. Money moved
 * between seeded players is checked through playerField, alongside the hints raised and any
 * payment screen the page starts. Robolectric shadows expose the latest dialog, activities started
 * for a result, and the network state.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.galnelia.dialog.PayPasswordDialog;
import com.galnelia.fragment.RechargeFragment;
import com.galnelia.gamesapp.R;
import com.unionpay.PayResultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class RechargeTest extends AppTest {

    /**
     * Consumes the start's permission request first, so that later checks on started activities
     * see only what recharging starts. Logs in demo only when asked.
     */
    private void openRecharge(boolean loggedIn) {
        // The start's request for the phone-state permission is the first activity started for a result.
        shadowOf(activity).getNextStartedActivityForResult();
        if (loggedIn) {
            login("demo", "demo123");
        }
        click(R.id.main_navigation_recharge);
        waitForPage(RechargeFragment.class);
    }

    /** Submits a platform payment to friend01 with the pay password typed in the dialog. */
    private void payWith(String payPassword) {
        type(R.id.recharge_input_username, "friend01");
        click(R.id.recharge_submit);
        // The latest dialog must be the PayPasswordDialog opened by the submit; otherwise the cast
        // fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((PayPasswordDialog) dialog).passwordInput.setText(payPassword);
        dialog.findViewById(R.id.pay_password_submit).performClick();
        // idle lets the work queued by the dialog's submit run before the caller checks hints or
        // balances.
        idle();
    }

    @Test
    public void platformPaymentMovesTheAmountOfTheButtonOrTheOtherField() throws Exception {
        openRecharge(true);
        assertEquals("demo", text(R.id.recharge_player_username));
        int hints = hintCount();
        // Ten moves 10.00 from demo ("10001", 500.00) to friend01 ("10002", 20.00), leaving 490.00
        // and 30.00.
        click(R.id.recharge_money_ten);
        payWith("123456");
        waitForHint(hints);
        assertEquals("490.00", playerField("10001", "AccountMoney"));
        assertEquals("30.00", playerField("10002", "AccountMoney"));

        // The typed 15.5 wins over the still-selected ten button: 490.00 − 15.50 = 474.50, and
        // 30.00 + 15.50 = 45.50.
        type(R.id.recharge_money_other_money, "15.5");
        payWith("123456");
        waitForHint(hints + 1);
        assertEquals("474.50", playerField("10001", "AccountMoney"));
        assertEquals("45.50", playerField("10002", "AccountMoney"));
    }

    @Test
    public void platformPaymentShowsTheServiceRefusals() throws Exception {
        openRecharge(true);
        int hints = hintCount();
        click(R.id.recharge_money_fifty);
        payWith("654321");
        assertEquals("支付密码错误！", waitForHint(hints));
        // 500.01 is one cent over demo's 500.00 balance. The unchanged balance afterwards shows
        // that neither refused payment moved money.
        type(R.id.recharge_money_other_money, "500.01");
        payWith("123456");
        assertEquals("账户余额不足！", waitForHint(hints + 1));
        assertEquals("500.00", playerField("10001", "AccountMoney"));
    }

    @Test
    public void alipayAsksForAnOrderAndShowsTheUnpaidAnswer() {
        openRecharge(true);
        click(R.id.recharge_pay_type_alipay);
        int hints = hintCount();
        // No amount has been picked yet, so the submit is refused.
        click(R.id.recharge_submit);
        assertEquals("金额不正确！", waitForHint(hints));

        click(R.id.recharge_money_twenty);
        click(R.id.recharge_submit);
        // The stand-in's unpaid answer is shown in the app's own words, not as a refusal or failure.
        String answer = waitForHint(hints + 1);
        assertNotEquals("金额不正确！", answer);
        assertNotEquals("服务器请求失败！", answer);
        // The order raises exactly one hint after the earlier amount refusal.
        assertEquals(hints + 2, hintCount());
    }

    @Test
    public void unionPayCancelComesBackToTheRechargePage() {
        openRecharge(true);
        ShadowActivity shadow = shadowOf(activity);
        // Left before the trade number comes, the page starts no payment.
        click(R.id.recharge_pay_type_bank);
        click(R.id.recharge_money_hundred);
        whileServiceHolds(() -> {
            click(R.id.recharge_submit);
            click(R.id.main_navigation_home);
        });
        assertNull(shadow.peekNextStartedActivityForResult());
        click(R.id.main_navigation_recharge);
        waitForPage(RechargeFragment.class);

        click(R.id.recharge_pay_type_bank);
        click(R.id.recharge_money_hundred);
        click(R.id.recharge_submit);
        // Once the trade number arrives, the bank type starts PayResultActivity for a result.
        waitUntil("the UnionPay screen", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(PayResultActivity.class.getName(), started.intent.getComponent().getClassName());

        // Building that activity from the same intent yields the result it returns, here a cancel.
        ShadowActivity payScreen = shadowOf(Robolectric.buildActivity(PayResultActivity.class, started.intent).create().get());
        assertEquals("cancel", payScreen.getResultIntent().getStringExtra("pay_result"));
        int hints = hintCount();
        // Handing the cancel back to the recharge activity must raise a hint.
        shadow.receiveResult(started.intent, payScreen.getResultCode(), payScreen.getResultIntent());
        waitForHint(hints);
    }

    @Test
    public void rechargeRefusesBadInputBeforeSending() throws Exception {
        openRecharge(true);
        int hints = hintCount();
        click(R.id.recharge_money_ten);
        // No username has been typed yet, so even a valid amount is refused.
        click(R.id.recharge_submit);
        waitForHint(hints++);
        type(R.id.recharge_input_username, "friend01");
        for (int payType : new int[] {R.id.recharge_pay_type_platform, R.id.recharge_pay_type_alipay,
                R.id.recharge_pay_type_bank}) {
            click(payType);
            // A typed 0.00 is refused for every pay type, and the pay-password dialog never opens.
            type(R.id.recharge_money_other_money, "0.00");
            click(R.id.recharge_submit);
            waitForHint(hints++);
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof PayPasswordDialog);

        click(R.id.recharge_pay_type_platform);
        // With the field cleared, the amount falls back to the ten button. The blank pay password
        // is refused inside the dialog, so no money moves and no payment screen starts.
        type(R.id.recharge_money_other_money, "");
        payWith(" ");
        waitForHint(hints++);
        assertEquals(hints, hintCount());
        assertEquals("500.00", playerField("10001", "AccountMoney"));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        // Offline, submitting only says so: no pay password is asked for.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.recharge_submit);
        // hints now points at the next hint, which the offline refusal must fill.
        waitForHint(hints);
        assertFalse(ShadowDialog.getLatestDialog() instanceof PayPasswordDialog);
    }

    @Test
    public void notLoggedInSubmittingIsRefused() {
        openRecharge(false);
        int hints = hintCount();
        type(R.id.recharge_input_username, "friend01");
        click(R.id.recharge_money_ten);
        for (int payType : new int[] {R.id.recharge_pay_type_platform, R.id.recharge_pay_type_alipay,
                R.id.recharge_pay_type_bank}) {
            click(payType);
            // Without a login, each pay type refuses with one hint, and no dialog or payment
            // screen follows.
            click(R.id.recharge_submit);
            waitForHint(hints++);
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof PayPasswordDialog);
        assertEquals(hints, hintCount());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }
}
