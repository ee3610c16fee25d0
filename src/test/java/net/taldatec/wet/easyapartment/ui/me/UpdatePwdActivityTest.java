package net.taldatec.wet.easyapartment.ui.me;

import static net.taldatec.wet.easyapartment.ui.me.LoginActivityTest.*;
import static org.junit.Assert.assertEquals;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.common.CommonData;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class UpdatePwdActivityTest extends AppTest {

    private UpdatePwdActivity open() {
        // User 3's current password on the stub is 123456.
        loginAs("3", "13800000002");
        return Robolectric.setupActivity(UpdatePwdActivity.class);
    }

    @Test
    public void changePassword() throws Exception {
        UpdatePwdActivity a = open();
        type(a, R.id.updatepwd_pwd, "123456", R.id.updatepwd_newpwd, "abcdef");
        submit(a, R.id.updatepwd_reset);
        assertEquals("abcdef", StubServer.user("13800000002").getString("password"));
        assertEquals("abcdef", CommonData.user.pwd);
    }

    @Test
    public void formChecksSendNothing() throws Exception {
        UpdatePwdActivity a = open();
        int go = R.id.updatepwd_reset;
        // The old password is checked first; the message text is the one the screen shows.
        rejects(a, go, "请原密码", R.id.updatepwd_newpwd, "abcdef");
        rejects(a, go, "请输入新密码", R.id.updatepwd_pwd, "123456", R.id.updatepwd_newpwd, "");
        // New passwords of 5 and 21 characters are refused; 6 to 20 pass.
        rejects(a, go, "请输入新密码长度为6-20", R.id.updatepwd_newpwd, "abcde");
        rejects(a, go, "请输入新密码长度为6-20", R.id.updatepwd_newpwd, "abcdefghij0123456789x");
        // The stored password stays unchanged after every refused form.
        assertEquals("123456", StubServer.user("13800000002").getString("password"));
    }
}
