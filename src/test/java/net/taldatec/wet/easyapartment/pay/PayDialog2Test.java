package net.taldatec.wet.easyapartment.pay;

import static net.taldatec.wet.easyapartment.pay.PayDialogTest.page;
import static net.taldatec.wet.easyapartment.pay.PayDialogTest.shown;
import static net.taldatec.wet.easyapartment.pay.PayDialogTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;

import org.junit.Test;

import stubserver.StubServer;

public class PayDialog2Test extends AppTest {
    private static final int NAME = R.id.pay_item_name;

    /**
     * Each argument is a View visibility constant, VISIBLE or GONE, for the renewal block and the
     * deposit block in that order.
     */
    private static void assertBlocks(Dialog d, int renewal, int deposit) {
        assertEquals(renewal, d.findViewById(R.id.pay_item_xuzu).getVisibility());
        assertEquals(deposit, d.findViewById(R.id.pay_item_dingjin).getVisibility());
    }

    @Test
    public void renewalShowsRenewalDetails() throws Exception {
        page().ShowOrder2WithTitle("1002", "3", "/my/cpay", "续租");
        Dialog d = shown(NAME, "浮山湾整租一居");
        assertEquals("续租支付", text(d, R.id.titlelayout_title_tv));
        assertBlocks(d, View.VISIBLE, View.GONE);
        assertEquals("¥2800", text(d, R.id.dialog_pay_price));
        assertEquals("整租 一居室 55㎡", text(d, R.id.pay_item_type));
        assertEquals("续租期: 1个月", text(d, R.id.pay_item_times));
        assertEquals("续租时间: 2027-01-01至2027-01-31", text(d, R.id.pay_item_date));
    }

    @Test
    public void depositShowsDepositBlockAndTitles() throws Exception {
        // Edits the second seeded order before the page requests it. With an empty paytitle, the
        // test expects the generic title.
        StubServer.state().getJSONArray("orders").getJSONObject(1).getJSONObject("cpayinfo")
                .put("ordertypename", "定金").put("paytitle", "");
        page().ShowOrder2("1002", "3", "/my/cpay");
        Dialog d = shown(NAME, "浮山湾整租一居");
        assertEquals("支付订单", text(d, R.id.titlelayout_title_tv));
        assertBlocks(d, View.GONE, View.VISIBLE);

        // Closes the first dialog before opening the second. shown() takes the last pay dialog in
        // show order.
        d.cancel();
        page().ShowOrder2WithTitle("1002", "3", "/my/cpay", "支付定金");
        assertEquals("支付定金", text(shown(NAME, "浮山湾整租一居"), R.id.titlelayout_title_tv));
    }
}
