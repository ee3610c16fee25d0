package net.taldatec.wet.easyapartment.ui.me;

import static net.taldatec.wet.easyapartment.ui.me.LoginActivityTest.*;
import static org.junit.Assert.*;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.common.CommonData;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class UpdatePhoneActivityTest extends AppTest {
    private static final String PHONE = "13900000011";

    private UpdatePhoneActivity withCode() throws Exception {
        // User 3 moves to the new number PHONE, which no user holds yet.
        loginAs("3", "13800000002");
        UpdatePhoneActivity a = Robolectric.setupActivity(UpdatePhoneActivity.class);
        type(a, R.id.updatephone_phone, PHONE);
        toast(a, R.id.updatephone_code_btn, "发送成功，请及时查收");
        return a;
    }

    @Test
    public void changePhoneWithSmsCode() throws Exception {
        UpdatePhoneActivity a = withCode();
        // Phone change codes are sent with type "3".
        type(a, R.id.updatephone_pwd, "123456", R.id.updatephone_code, StubServer.lastCode(PHONE, "3"));
        submit(a, R.id.updatephone_submit);
        // The new number now maps to user 3, and CommonData.user follows it.
        assertEquals("3", StubServer.user(PHONE).getString("userid"));
        assertEquals(PHONE, CommonData.user.phone);
    }

    @Test
    public void formChecksSendNothing() throws Exception {
        UpdatePhoneActivity a = withCode();
        int go = R.id.updatephone_submit;
        // The login password is checked before the phone.
        rejects(a, go, "请输入登录密码", R.id.updatephone_code, StubServer.lastCode(PHONE, "3"));
        rejects(a, go, "请输入手机号", R.id.updatephone_pwd, "123456", R.id.updatephone_phone, "");
        rejects(a, go, "请输入正确的手机号", R.id.updatephone_phone, "2390000001");
        rejects(a, go, "请输入验证码", R.id.updatephone_phone, PHONE, R.id.updatephone_code, "");
        assertNull(StubServer.user(PHONE));
        // Neither the stub nor CommonData.user changes on refused forms.
        assertEquals("13800000002", CommonData.user.phone);
    }
}
