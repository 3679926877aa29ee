/*
 * Walks the order and payment screens through Robolectric against the user centre in
 * standIns.userCentre. fromUserInfo binds the card, waits for the user info screen to log in, and
 * opens the screen that one of its rows leads to; orders() builds on it and waits for the first
 * five order rows. Pay dialogs are driven by tapping the WeChat or Alipay button. Before the tap,
 * answerPaidOnce or answer(...) decide how the payment or the server replies. successDialog picks
 * the success dialog out of every shown dialog, and order state is read back from the user centre
 * under its lock.
 */
package cn.solletor.homemob.homecontrol.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.tsy.sdk.pay.alipay.Alipay;
import com.tsy.sdk.pay.weixin.WXPay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.widget.LoadListView;
import standin.StandIns;
import standin.UserCentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Orders and payment: my orders (paged, cancel, pay), buying a package, the billing answers. */
public class PaymentTest extends AppTestCase {

    private UserCentre.Order order(String code) {
        synchronized (standIns.userCentre) {
            // The lookup runs under the user centre's own monitor, as the last test does, so it
            // doesn't overlap other code holding that lock.
            return standIns.userCentre.findOrder(code);
        }
    }

    private static int orderRows(ListView list) {
        // Rows are the items minus the footer views: 6 items with one loading footer give 5 rows,
        // and no adapter yet, before the first page, gives 0.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
    }

    private static void waitForRows(final ListView list, final int rows) throws Exception {
        waitFor(rows + " order rows", new Callable<Boolean>() {
            public Boolean call() {
                return orderRows(list) == rows;
            }
        });
    }

    /** Opens the user info screen, lets it log in, taps the row and starts the screen that it opens. */
    private <T extends Activity> T fromUserInfo(int row, Class<T> type) throws Exception {
        // A bound card with no token gives the user info screen something to log in with.
        bound(StandIns.CARD, null);
        final UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        waitFor("the login", new Callable<Boolean>() {
            public Boolean call() {
                // The login is complete once the name field shows the account's name.
                return text(info, R.id.tv_userinfoactivity_name).equals("张三");
            }
        });
        info.findViewById(row).performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The screen is built from the intent the row started, so it gets the same extras the app
        // gives it.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Starts my orders from the user info screen and waits for its first page. */
    private UserOrderActivity orders() throws Exception {
        UserOrderActivity activity = fromUserInfo(R.id.rl_userinfoactivity_myorders, UserOrderActivity.class);
        // The first page holds five orders.
        waitForRows((ListView) activity.findViewById(R.id.lv_userorderactivity), 5);
        return activity;
    }

    /** The pay-success dialog if one is showing, else null. */
    private static Dialog successDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Several dialogs may have been shown; the success dialog is the one that is showing
            // and has the go button, so the pay dialog and older dialogs are skipped.
            if (dialog.isShowing() && dialog.findViewById(R.id.btn_paysucceeddialog_go) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void ordersArePagedAndAnUnpaidOneCancelled() throws Exception {
        UserOrderActivity activity = orders();
        final LoadListView list = (LoadListView) activity.findViewById(R.id.lv_userorderactivity);
        View footer = list.findViewById(R.id.rl_loadingmore);
        // Selecting the last item and then reporting an idle scroll asks the list for its next
        // page; idleFor(100) lets the selection lay out first.
        list.setSelection(list.getCount() - 1);
        idleFor(100);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page adds two orders (5 + 2 = 7), and the footer hides again.
        waitForRows(list, 7);
        assertEquals(View.GONE, footer.getVisibility());
        list.setSelection(list.getCount() - 1);
        idleFor(100);
        // A second scroll to the end finds no further page: the footer stays hidden and the count
        // stays at 7.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(7, orderRows(list));

        list.setSelection(0);
        idleFor(100);
        // After scrolling to the top, row 0 is the unpaid order HSY2024120300007 that is checked
        // below.
        View first = list.getChildAt(0);
        assertEquals("未支付", text(first, R.id.tv_userorder_orderstate));
        first.findViewById(R.id.ib_userorder_cancel).performClick();
        waitFor("the cancelled order", new Callable<Boolean>() {
            public Boolean call() {
                // The row is built fresh from the adapter, because the old child view may not show
                // the reloaded data yet.
                return list.getAdapter().getCount() > 0 && "已取消".equals(text(list.getAdapter().getView(0, null, list),
                        R.id.tv_userorder_orderstate));
            }
        });
        // The user centre now holds that order with payStatus 2, and the list has reloaded to a
        // first page of 5 rows.
        assertEquals(2, order("HSY2024120300007").payStatus);
        assertEquals(5, orderRows(list));
    }

    @Test
    public void orderPaidThroughWeChatShowsSuccessAndGoesToUserInfo() throws Exception {
        UserOrderActivity activity = orders();
        ListView list = (ListView) activity.findViewById(R.id.lv_userorderactivity);
        // Row 1 is an unpaid order priced 60.00; its confirm button opens the pay dialog with the
        // package name and price.
        list.getChildAt(1).findViewById(R.id.ib_userorder_confirm).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        assertEquals("影视点播季卡,售价：", text(pay, R.id.tv_paydialog_description));
        assertEquals("60.00元,", text(pay, R.id.tv_paydialog_cost));

        // answerPaidOnce is called before the tap, so the WeChat payment that follows answers
        // paid.
        WXPay.answerPaidOnce();
        pay.findViewById(R.id.ib_paydialog_wx).performClick();
        waitFor("the success dialog", new Callable<Boolean>() {
            public Boolean call() {
                return successDialog() != null;
            }
        });
        // The pay dialog closes before the success dialog shows, and the go button leads to the
        // user info screen.
        assertFalse(pay.isShowing());
        successDialog().findViewById(R.id.btn_paysucceeddialog_go).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A refused pay request starts no payment: WeChat and Alipay alike, the dialog stays for another try. */
    @Test
    public void refusedPayRequestStartsNoPayment() throws Exception {
        // The server refuses the pay-or-cancel request, so no payment may start; the same dialog
        // is tried with both ways in turn.
        answer("/IBank/base/hsy!hsy_PayOrCancel.sy", "{\"success\":false,\"msg\":\"订单状态已变更\",\"retCode\":\"201\"}");
        UserOrderActivity activity = orders();
        ListView list = (ListView) activity.findViewById(R.id.lv_userorderactivity);
        list.getChildAt(0).findViewById(R.id.ib_userorder_confirm).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        for (int way : new int[]{R.id.ib_paydialog_wx, R.id.ib_paydialog_ali}) {
            // Clearing toasts each round makes waitForToast wait for this round's message instead
            // of matching the previous one.
            ShadowToast.reset();
            pay.findViewById(way).performClick();
            waitForToast("支付失败，请稍后尝试！");
            // After 100 ms more, the failure toast is still the latest, so no payment result
            // followed it.
            idleFor(100);
            assertEquals("支付失败，请稍后尝试！", lastToast());
            assertTrue(pay.isShowing());
        }
    }

    @Test
    public void unpaidAnswerShowsNoSuccessDialog() throws Exception {
        UserOrderActivity activity = orders();
        ListView list = (ListView) activity.findViewById(R.id.lv_userorderactivity);
        list.getChildAt(0).findViewById(R.id.ib_userorder_confirm).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        // No paid answer is set, so the Alipay tap ends in the cancel toast: the dialog closes, no
        // success dialog shows, and payStatus stays 1.
        pay.findViewById(R.id.ib_paydialog_ali).performClick();
        waitForToast("支付取消");
        assertFalse(pay.isShowing());
        assertNull(successDialog());
        assertEquals(1, order("HSY2024120300007").payStatus);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void packageIsChosenOrderedAndPaid() throws Exception {
        PayFeeActivity activity = fromUserInfo(R.id.rl_userinfoactivity_payfee, PayFeeActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.lv_payfeeactivity_order);
        waitFor("the packages", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // Four packages are listed; paying with none chosen only shows a toast and opens no
        // dialog.
        assertEquals(4, list.getAdapter().getCount());
        activity.findViewById(R.id.ib_payfeeactivity_pay).performClick();
        assertEquals("您还未选择购买的套餐！", lastToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Position 2 is the third package, priced 60.
        shadowOf(list).performItemClick(2);
        idleFor(0);
        // the chosen row's gold border keeps the row's 14dp padding
        int padding = Math.round(14 * app.getResources().getDisplayMetrics().density);
        assertEquals(R.drawable.border_gold, shadowOf(list.getChildAt(2).getBackground()).getCreatedFromResId());
        assertEquals(padding, list.getChildAt(2).getPaddingLeft());
        assertEquals(padding, list.getChildAt(2).getPaddingTop());
        activity.findViewById(R.id.ib_payfeeactivity_pay).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertEquals("影视点播季卡,售价：", text(pay, R.id.tv_paydialog_description));
        // The pay dialog shows the package price as given, 60, whereas an order row's price
        // appeared as 60.00.
        assertEquals("60元,", text(pay, R.id.tv_paydialog_cost));

        Alipay.answerPaidOnce();
        pay.findViewById(R.id.ib_paydialog_ali).performClick();
        waitFor("the success dialog", new Callable<Boolean>() {
            public Boolean call() {
                return successDialog() != null;
            }
        });
        synchronized (standIns.userCentre) {
            // orders.get(0) of the card's account is the order this purchase created, with package
            // P003 and a real price of 60.00.
            UserCentre.Order created = standIns.userCentre.accounts.get(StandIns.CARD).orders.get(0);
            assertEquals("P003", created.pkg.packageID);
            assertEquals("60.00", created.realPrice);
        }
    }
}
