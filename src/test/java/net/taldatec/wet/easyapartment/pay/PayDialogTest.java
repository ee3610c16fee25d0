package net.taldatec.wet.easyapartment.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;
import net.taldatec.wet.easyapartment.ui.web.BaseJavaScript;
import net.taldatec.wet.easyapartment.ui.web.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayDialogTest extends AppTest {

    /**
     * PayTask's answer is static, so it is reset to cancelled for later tests.
     */
    @After
    public void unpaid() {
        PayTask.setAnswerForTest(PayTask.CANCELLED);
    }

    /** The JS bridge of a web page (the orders page), logged in as tenant 3. */
    static BaseJavaScript page() {
        loginAs("3", "13800000002");
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "http://mp2.rental.example:80/my/pay")).setup().get();
        // Calls on the interface registered as "YcClient" stand in for the page's JavaScript.
        return (BaseJavaScript) shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("YcClient");
    }

    /** The last pay dialog opened, once its view `id` shows `text`. */
    static Dialog shown(int id, String text) throws Exception {
        Dialog d = null;
        // Keeps the last PayDialog or PayDialog2 in show order and ignores other dialogs.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            d = shown instanceof PayDialog || shown instanceof PayDialog2 ? shown : d;
        }
        final Dialog pay = d;
        // Content arrives from the service later, so this waits until the view shows the expected
        // text.
        waitFor(() -> text(pay, id).equals(text));
        return pay;
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private Dialog order1001() throws Exception {
        page().ShowOrder("1001", "3");
        return shown(R.id.dialog_pay_order, "订单号：YC20261201001");
    }

    private void pay(Dialog d) throws Exception {
        // A result appears as a new toast. Counting beforehand keeps an earlier toast from being
        // taken as this one.
        final int toasts = ShadowToast.shownToastCount();
        d.findViewById(R.id.dialog_pay_btn).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void payOrderByAlipayAndWeChat() throws Exception {
        Dialog d = order1001();
        assertEquals("¥88.0", text(d, R.id.dialog_pay_price));
        pay(d);
        assertEquals("用户中途取消", ShadowToast.getTextOfLatestToast());

        // With this choice, the test expects no toast to wait for, the dialog to stay open, and no
        // activity to start.
        d.findViewById(R.id.dialog_pay_wx).performClick();
        d.findViewById(R.id.dialog_pay_btn).performClick();
        settle();
        assertTrue(d.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With this answer, the test expects a success toast, the dialog to close, and
        // MainActivity on index 3.
        PayTask.setAnswerForTest("resultStatus={9000};memo={};result={}");
        d.findViewById(R.id.dialog_pay_zfb).performClick();
        pay(d);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !d.isShowing());
        Intent orders = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals(3, orders.getIntExtra("index", 0));
    }

    @Test
    public void otherAlipayAnswerShowsItsMessage() throws Exception {
        Dialog d = order1001();
        // For this answer, the memo text becomes the toast and the dialog stays open.
        PayTask.setAnswerForTest("resultStatus={4001};memo={参数错误};result={}");
        pay(d);
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
    }
}
