package net.taldatec.wet.easyapartment.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.pay.PayDialog;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OrderFragmentTest extends AppTest {
    /**
     * An imei value follows these prefixes, so list URLs are compared with startsWith.
     */
    static final String PAY = "http://mp2.rental.example:80/my/pay?imei=";
    static final String CPAY = "http://mp2.rental.example:80/my/cpay?imei=";

    private ActivityController<MainActivity> controller;
    private View orders;
    private WebView pay;
    private WebView cpay;

    private void openOrders() throws Exception {
        loginAs("3", "13800000002");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.bar_order).performClick();
        settle();
        orders = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_fl).getView();
        // The two web views are told apart by the URL they loaded, not by id. Either stays null if
        // its URL never loaded.
        findWebViews(orders);
        assertTrue(shadowOf(pay).getLastLoadedUrl().startsWith(PAY));
        assertTrue(shadowOf(cpay).getLastLoadedUrl().startsWith(CPAY));
    }

    private void findWebViews(View view) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url.startsWith(PAY)) {
                pay = (WebView) view;
            } else if (url.startsWith(CPAY)) {
                cpay = (WebView) view;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findWebViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void ordersTabShowsTwoWebListsSwitchedByTabs() throws Exception {
        openOrders();
        ViewPager pager = (ViewPager) orders.findViewById(R.id.viewpager);
        RadioGroup tabs = (RadioGroup) orders.findViewById(R.id.radiogroup);
        assertEquals(0, pager.getCurrentItem());
        orders.findViewById(R.id.tab2).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Moving the pager checks the matching tab again, the reverse of the click above.
        pager.setCurrentItem(0);
        assertTrue(((RadioButton) orders.findViewById(R.id.tab1)).isChecked());
        assertEquals(R.id.tab1, tabs.getCheckedRadioButtonId());
    }

    @Test
    public void showMyOrdersOpensTheRentPageAndAClosedPayDialogRefreshes() throws Exception {
        openOrders();
        MainActivity main = controller.get();
        // Detail pages are loaded first, so the later startsWith checks prove the lists were
        // reloaded.
        pay.loadUrl("http://mp2.rental.example:80/my/pay/detail/1001");
        cpay.loadUrl("http://mp2.rental.example:80/my/cpay/detail/1002");
        // a closed pay dialog reloads both lists
        WebActivityTest.js(pay, "ShowOrder", "1001", "3");
        WebActivityTest.shown(PayDialog.class).cancel();
        settle();
        assertTrue(shadowOf(pay).getLastLoadedUrl().startsWith(PAY));
        assertTrue(shadowOf(cpay).getLastLoadedUrl().startsWith(CPAY));
        // ShowMyOrders("1") brings MainActivity back on the rent page
        main.findViewById(R.id.bar_home).performClick();
        WebActivityTest.js(pay, "ShowMyOrders", "1");
        Intent started = shadowOf(main).getNextStartedActivity();
        // How the restart is simulated depends on the launch mode declared in the manifest.
        int mode = main.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode;
        if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            controller.newIntent(started);
        } else {
            // the default mode with CLEAR_TOP: the system finishes the running MainActivity and creates it anew
            controller.pause().stop().destroy();
            main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            orders = main.getSupportFragmentManager().findFragmentById(R.id.main_fl).getView();
        }
        settle();
        assertEquals(R.id.bar_order, ((RadioGroup) main.findViewById(R.id.main_bars)).getCheckedRadioButtonId());
        // ShowMyOrders("1") selects pager item 1.
        assertEquals(1, ((ViewPager) orders.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
