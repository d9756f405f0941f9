/*
 * UI tests of the mine area for the demo player, id 10001: the mine page's fields and rows, the
 * wallet with its income and withdrawal records, paged lists, withdrawing from a bound account,
 * refused withdrawals, received gifts with copying and paging, and the profile. openAndComeBack
 * opens a row, waits for its data and returns by either back button. openWallet logs in and waits
 * for the wallet's balance.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galnelia.api.GameApi;
import com.galnelia.fragment.IncomeListFragment;
import com.galnelia.fragment.MineFragment;
import com.galnelia.fragment.MineSecurityFragment;
import com.galnelia.fragment.ProfileFragment;
import com.galnelia.fragment.PromoteFragment;
import com.galnelia.fragment.ReceiveGiftFragment;
import com.galnelia.fragment.WalletFragment;
import com.galnelia.fragment.WithdrawalFragment;
import com.galnelia.gamesapp.R;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class MineAreaTest extends AppTest {

    private void back() {
        click(R.id.main_back_fragment_button);
    }

    /** Opens a row's page, waits for its data, and goes back with the title bar's or the phone's back button. */
    private void openAndComeBack(int row, Class<? extends Fragment> page, BooleanSupplier loaded, boolean phoneBack) {
        click(row);
        waitForPage(page);
        waitUntil("its data", loaded);
        if (phoneBack) {
            activity.onBackPressed();
        } else {
            back();
        }
        waitForPage(MineFragment.class);
    }

    private void openWallet() {
        login("demo", "demo123");
        click(R.id.mine_wallet_row);
        waitForPage(WalletFragment.class);
        // The wallet's usable balance of 300.00 differs from the 500.00 shown on the mine page.
        waitUntil("the balance", () -> text(R.id.wallet_useful_money).equals("￥300.00"));
    }

    @Test
    public void minePageShowsThePlayerAndEachRowOpensItsPageAndComesBack() {
        login("demo", "demo123");
        assertEquals("demo", text(R.id.mine_login_name));
        assertEquals("3", text(R.id.mine_rank));
        assertEquals("￥500.00", text(R.id.mine_money));
        // The rows alternate between the title bar's and the phone's back button; pages with no
        // data to wait on pass () -> true.
        openAndComeBack(R.id.mine_wallet_row, WalletFragment.class, () -> text(R.id.wallet_useful_money).equals("￥300.00"), false);
        openAndComeBack(R.id.mine_promote_row, PromoteFragment.class, () -> true, true);
        openAndComeBack(R.id.mine_gift_row, ReceiveGiftFragment.class, () -> rows(R.id.receive_gift_content) == 10, false);
        openAndComeBack(R.id.mine_security_row, MineSecurityFragment.class, () -> true, true);
        openAndComeBack(R.id.mine_profile_row, ProfileFragment.class, () -> text(R.id.profile_login_name).equals("demo"), false);
    }

    @Test
    public void walletShowsIncomeAndOpensIncomeAndWithdrawalRecords() {
        openWallet();
        assertEquals("￥20.00", text(R.id.wallet_today_income));
        assertEquals("￥95.00", text(R.id.wallet_total_income));
        // The income list is requested and back pressed before the service replies; the page must
        // still end on the mine page.
        whileServiceHolds(() -> {
            click(R.id.wallet_income_list_name);
            back();
        });
        waitForPage(MineFragment.class);
        click(R.id.mine_wallet_row);
        waitForPage(WalletFragment.class);

        click(R.id.wallet_income_list_name);
        waitForPage(IncomeListFragment.class);
        // The income list holds four rows; the last, row 3, is 45.00.
        assertEquals(4, rows(R.id.income_list_content));
        assertEquals("￥45.00", rowText(R.id.income_list_content, 3, R.id.income_item_money));
        back();
        waitForPage(WalletFragment.class);

        click(R.id.wallet_withdrawal_list_layout);
        waitForPage(IncomeListFragment.class);
        assertEquals(1, rows(R.id.income_list_content));
        assertEquals("￥100.00", rowText(R.id.income_list_content, 0, R.id.income_item_money));
        // The more button hides when one page holds every record.
        assertEquals(View.GONE, view(R.id.income_list_more).getVisibility());
        activity.onBackPressed();
        waitForPage(WalletFragment.class);
    }

    @Test
    public void withdrawalRecordsPastTheFirstPageLoadWithMore() {
        // Eleven more withdrawals join the existing one, making twelve: a page of ten, then two.
        for (int i = 0; i < 11; i++) {
            GameApi.createPlayerCash("10001", "1");
        }
        login("demo", "demo123");
        click(R.id.mine_wallet_row);
        waitForPage(WalletFragment.class);
        click(R.id.wallet_withdrawal_list_layout);
        waitForPage(IncomeListFragment.class);
        assertEquals(10, rows(R.id.income_list_content));
        // Two quick clicks while the service holds must load page two once, giving twelve rows,
        // not fourteen.
        whileServiceHolds(() -> {
            click(R.id.income_list_more);
            click(R.id.income_list_more);
        });
        waitUntil("the next page", () -> rows(R.id.income_list_content) == 12);
        // The original 100.00 withdrawal comes last.
        assertEquals("￥100.00", rowText(R.id.income_list_content, 11, R.id.income_item_money));
        assertEquals(View.GONE, view(R.id.income_list_more).getVisibility());
    }

    @Test
    public void withdrawalShowsTheBoundAccountAndLowersTheBalance() {
        bindAccountThroughService();
        openWallet();
        click(R.id.wallet_withdrawal_layout);
        waitForPage(WithdrawalFragment.class);
        assertEquals("Bank", text(R.id.withdrawal_bank_type));
        assertEquals("6222000011112222", text(R.id.withdrawal_bank_account));
        assertEquals("300.00", text(R.id.withdrawal_balance));

        // Withdrawing 120 from 300 leaves 180, both on screen and in the player's PaymentMoney on
        // the service.
        type(R.id.withdrawal_input_money, "120");
        click(R.id.withdrawal_input_submit);
        waitUntil("the new balance", () -> text(R.id.withdrawal_balance).equals("180.00"));
        assertEquals("180.00", playerField("10001", "PaymentMoney"));
        back();
        waitForPage(WalletFragment.class);
        waitUntil("the wallet's balance", () -> text(R.id.wallet_useful_money).equals("￥180.00"));
    }

    @Test
    public void withdrawalIsRefusedWithoutAnAccountAndUnderOneHundred() {
        openWallet();
        // Without a bound account, withdrawing shows a hint and stays on the wallet.
        clickForHint(R.id.wallet_withdrawal_name);
        assertTrue(page() instanceof WalletFragment);

        bindAccountThroughService();
        click(R.id.wallet_withdrawal);
        waitForPage(WithdrawalFragment.class);
        // Empty, non-numeric, below 100 and above the balance of 300 are each refused with a hint.
        for (String amount : new String[] {"", "abc", "99.99", "400"}) {
            type(R.id.withdrawal_input_money, amount);
            clickForHint(R.id.withdrawal_input_submit);
        }
        // Nothing was taken, on screen or on the service.
        assertEquals("300.00", text(R.id.withdrawal_balance));
        assertEquals("300.00", playerField("10001", "PaymentMoney"));
    }

    @Test
    public void receivedGiftsShowTheRecordsCopyTheCodeAndLoadMore() {
        login("demo", "demo123");
        click(R.id.mine_gift_row);
        waitForPage(ReceiveGiftFragment.class);
        waitUntil("the gifts", () -> rows(R.id.receive_gift_content) == 10);
        int list = R.id.receive_gift_content;
        assertEquals("Ember Knights", rowText(list, 0, R.id.receive_gift_game_name));
        assertEquals("新手礼包Android", rowText(list, 0, R.id.receive_gift_type_platform));
        // The first gift's expiration date is yesterday.
        assertEquals(LocalDate.now().minusDays(1).toString(), rowText(list, 0, R.id.receive_gift_expiration_time));
        assertEquals("EK-7F3A-91C2", rowText(list, 0, R.id.receive_gift_activation_code_view));

        ((ViewGroup) view(list)).getChildAt(1).findViewById(R.id.receive_gift_copy_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PH-22B8-0D5E", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // More loads rows 10 and 11 and then hides, because no records remain.
        click(R.id.receive_gift_more);
        waitUntil("the next page", () -> rows(list) == 12);
        assertEquals("PH-0009-GIFT", rowText(list, 11, R.id.receive_gift_activation_code_view));
        assertEquals(View.GONE, view(R.id.receive_gift_more).getVisibility());

        back();
        waitForPage(MineFragment.class);
        // The gift list is opened and closed before the service replies, and the page must end on
        // the mine page.
        whileServiceHolds(() -> {
            click(R.id.mine_gift_row);
            back();
        });
        waitForPage(MineFragment.class);
    }

    @Test
    public void profileShowsThePlayersFields() {
        login("demo", "demo123");
        click(R.id.mine_profile_row);
        waitForPage(ProfileFragment.class);
        assertEquals("demo", text(R.id.profile_login_name));
        assertEquals("演示玩家", text(R.id.profile_nickname));
        assertEquals("3", text(R.id.profile_rank));
        assertEquals("13800138000", text(R.id.profile_phone));
        // The profile shows money without the ￥ sign.
        assertEquals("500.00", text(R.id.profile_account_money));
    }
}
