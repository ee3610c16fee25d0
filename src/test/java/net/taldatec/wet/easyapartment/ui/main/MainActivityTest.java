package net.taldatec.wet.easyapartment.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.ui.loading.ActivityLoading;
import net.taldatec.wet.easyapartment.ui.me.LoginActivity;
import net.taldatec.wet.easyapartment.ui.search.SearchFragment;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void launchOpensMainWithOptionLists() throws Exception {
        SharedPreferencesHelper spf = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        // Cached price options in the same JSON shape the service answers with.
        spf.putValue("price", "{\"list\":[{\"opvalue\":\"9\",\"opname\":\"缓存价\"}]}");
        ActivityLoading loading = Robolectric.buildActivity(ActivityLoading.class).setup().get();
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Only create runs here, so the cached list can be checked before the service answers.
        Robolectric.buildActivity(MainActivity.class, next).create();
        // the cached list first, before the service answers
        assertEquals(2, CommonData.priceList.size());
        assertEquals("缓存价", CommonData.priceList.get(1).name);
        waitFor(() -> CommonData.houseZPFSList.size() > 1 && CommonData.priceList.size() == 5);
        assertEquals("不限", CommonData.priceList.get(0).name);
        assertEquals("100元以下", CommonData.priceList.get(1).name);
        assertEquals("3", CommonData.houseZPFSList.get(3).id);
        // The fresh answer replaces the cache for the next launch.
        assertTrue(spf.getValue("price").contains("100元以下"));
    }

    @Test
    public void ordersAndMeTabsAskForLoginFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioGroup bars = (RadioGroup) main.findViewById(R.id.main_bars);
        // The bottom bar has five tabs.
        assertEquals(5, bars.getChildCount());
        main.findViewById(R.id.bar_search).performClick();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fl) instanceof SearchFragment);
        main.findViewById(R.id.bar_order).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Orders asks for login with request code 1 and me with 2, and the checked tab stays on
        // search while login is pending.
        assertEquals(1, login.requestCode);
        assertEquals(R.id.bar_search, bars.getCheckedRadioButtonId());
        main.findViewById(R.id.bar_me).performClick();
        login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, login.requestCode);
        assertEquals(R.id.bar_search, bars.getCheckedRadioButtonId());
        // logged in by LoginActivity: the me tab opens
        loginAs("3", "13800000002");
        // Feeding back the me tab's login intent with RESULT_OK switches to that tab and shows the
        // logged-in user.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(R.id.bar_me, bars.getCheckedRadioButtonId());
        assertEquals("13800000002", ((TextView) main.findViewById(R.id.me_name)).getText().toString());
    }

    @Test
    public void backTwiceExits() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        pressBack(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // a second press more than a second later only asks again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        pressBack(main);
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    /**
     * A full press, down then up, so the test holds whichever of the two events the activity acts
     * on.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
