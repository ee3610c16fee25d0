package net.taldatec.wet.easyapartment.ui.me;

import static net.taldatec.wet.easyapartment.ui.me.LoginActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;
import net.taldatec.wet.easyapartment.ui.message.MessageActivity;
import net.taldatec.wet.easyapartment.ui.message.MessageListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MeFragmentTest extends AppTest {

    /**
     * Logging in before the screen opens lets the me tab open without a login prompt.
     */
    private MainActivity meTab() throws Exception {
        loginAs("2", "13800000001");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.bar_me).performClick();
        settle();
        return main;
    }

    /** The screen a click on the item starts (a chat without a peer for 客服). */
    private static String opens(MainActivity main, int id) {
        main.findViewById(id).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertFalse(next.hasExtra("messageBean"));
        return next.getComponent().getClassName();
    }

    @Test
    public void meTabShowsUserAndOpensItsScreens() throws Exception {
        MainActivity main = meTab();
        assertEquals("13800000001", text(main, R.id.me_name));
        assertEquals(UserInfoActivity.class.getName(), opens(main, R.id.me_userinfo));
        assertEquals(UpdatePwdActivity.class.getName(), opens(main, R.id.me_updatepwd));
        assertEquals(UpdateBankcardActivity.class.getName(), opens(main, R.id.me_yfb));
        assertEquals(MessageListActivity.class.getName(), opens(main, R.id.me_record));
        assertEquals(MessageActivity.class.getName(), opens(main, R.id.me_kefu));
    }

    @Test
    public void afterLogoutItemsAskForLogin() throws Exception {
        MainActivity main = meTab();
        // Logout clears CommonData.user and the name label at once, with no call to wait for.
        main.findViewById(R.id.me_logout_btn).performClick();
        assertNull(CommonData.user);
        assertEquals("点击登录", text(main, R.id.me_name));
        // After logout the items start LoginActivity instead of their own screens.
        assertEquals(LoginActivity.class.getName(), opens(main, R.id.me_yfb));
    }
}
