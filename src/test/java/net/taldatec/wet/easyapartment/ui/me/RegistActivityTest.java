package net.taldatec.wet.easyapartment.ui.me;

import static net.taldatec.wet.easyapartment.ui.me.LoginActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.common.CommonData;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class RegistActivityTest extends AppTest {
    private static final String PHONE = "13900000009";
    /**
     * The same button sends the code and shows the countdown.
     */
    private static final int BTN = R.id.regist_code_btn;

    @Test
    public void registerWithSmsCode() throws Exception {
        RegistActivity r = Robolectric.setupActivity(RegistActivity.class);
        type(r, R.id.regist_phone, PHONE);
        toast(r, BTN, "发送成功，请及时查收");
        // The countdown reads 59s right after the send; 58 seconds later it reads 1s, and one more
        // second restores the label and enables the button.
        assertEquals("59s后获取", text(r, BTN));
        assertFalse(r.findViewById(BTN).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertEquals("1s后获取", text(r, BTN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("获取验证码", text(r, BTN));
        assertTrue(r.findViewById(BTN).isEnabled());

        // Registration codes are sent with type "1".
        type(r, R.id.regist_code, StubServer.lastCode(PHONE, "1"), R.id.regist_pwd, "abc123");
        submit(r, R.id.regist_regist);
        // The stub gives the new user id 4.
        assertEquals("4", CommonData.user.userid);
        assertEquals("abc123", StubServer.user(PHONE).getString("password"));
    }

    @Test
    public void formChecksSendNothing() throws Exception {
        RegistActivity r = Robolectric.setupActivity(RegistActivity.class);
        rejects(r, BTN, "请输入手机号");
        // A phone is refused at 10 or 12 digits, and at 11 digits not starting with 1.
        rejects(r, BTN, "请输入正确的手机号", R.id.regist_phone, "1390000000");
        rejects(r, BTN, "请输入正确的手机号", R.id.regist_phone, "23900000009");
        assertEquals("获取验证码", text(r, BTN));

        type(r, R.id.regist_phone, PHONE);
        toast(r, BTN, "发送成功，请及时查收");
        String code = StubServer.lastCode(PHONE, "1");
        int go = R.id.regist_regist;
        rejects(r, go, "请输入手机号", R.id.regist_phone, "", R.id.regist_code, code, R.id.regist_pwd, "abc123");
        rejects(r, go, "请输入正确的手机号", R.id.regist_phone, "139000000091");
        rejects(r, go, "请输入验证码", R.id.regist_phone, PHONE, R.id.regist_code, "");
        rejects(r, go, "请输入密码", R.id.regist_code, code, R.id.regist_pwd, "");
        // Passwords of 5 and 21 characters are refused; 6 to 20 pass.
        rejects(r, go, "请输入密码长度为6-20", R.id.regist_pwd, "abc12");
        rejects(r, go, "请输入密码长度为6-20", R.id.regist_pwd, "abcdefghij0123456789x");
        // No refused form creates the user.
        assertNull(StubServer.user(PHONE));
    }
}
