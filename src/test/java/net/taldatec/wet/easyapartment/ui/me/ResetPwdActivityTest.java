package net.taldatec.wet.easyapartment.ui.me;

import static net.taldatec.wet.easyapartment.ui.me.LoginActivityTest.*;
import static org.junit.Assert.*;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.common.CommonData;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class ResetPwdActivityTest extends AppTest {
    private static final String PHONE = "13800000002";

    private ResetPwdActivity withCode() throws Exception {
        // Reset codes are sent with type "2".
        ResetPwdActivity r = Robolectric.setupActivity(ResetPwdActivity.class);
        type(r, R.id.updatepwd_phone, PHONE);
        toast(r, R.id.updatepwd_code_btn, "发送成功，请及时查收");
        return r;
    }

    @Test
    public void resetPasswordWithSmsCode() throws Exception {
        ResetPwdActivity r = withCode();
        type(r, R.id.updatepwd_code, StubServer.lastCode(PHONE, "2"), R.id.updatepwd_pwd1, "654321");
        submit(r, R.id.updatepwd_reset);
        assertEquals("654321", StubServer.user(PHONE).getString("password"));
        // The new password is also kept in CommonData.user, which LoginActivityTest relies on to
        // log in after a reset.
        assertEquals("654321", CommonData.user.pwd);
    }

    @Test
    public void formChecksSendNothing() throws Exception {
        ResetPwdActivity empty = Robolectric.setupActivity(ResetPwdActivity.class);
        rejects(empty, R.id.updatepwd_code_btn, "请输入手机号");
        // The label is unchanged, so no countdown started.
        assertEquals("获取验证码", text(empty, R.id.updatepwd_code_btn));

        ResetPwdActivity r = withCode();
        String code = StubServer.lastCode(PHONE, "2");
        int go = R.id.updatepwd_reset;
        // Checks run phone, code, password, each line fixing the field the one before left wrong.
        rejects(r, go, "请输入手机号", R.id.updatepwd_phone, "", R.id.updatepwd_code, code, R.id.updatepwd_pwd1, "654321");
        rejects(r, go, "请输入正确的手机号", R.id.updatepwd_phone, "1380000000");
        rejects(r, go, "请输入验证码", R.id.updatepwd_phone, PHONE, R.id.updatepwd_code, "");
        rejects(r, go, "请输入密码", R.id.updatepwd_code, code, R.id.updatepwd_pwd1, "");
        rejects(r, go, "请输入密码长度为6-20", R.id.updatepwd_pwd1, "65432");
        rejects(r, go, "请输入密码长度为6-20", R.id.updatepwd_pwd1, "abcdefghij0123456789x");
        // The stored password is still the old one after every refused form.
        assertEquals("123456", StubServer.user(PHONE).getString("password"));
    }
}
