package net.taldatec.wet.easyapartment.ui.me;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.service.LocationService;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class LoginActivityTest extends AppTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Fills the fields: view id, text, view id, text ... */
    static void type(Activity a, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /** Clicks the button and waits until the screen closes with RESULT_OK. */
    static void submit(final Activity a, int button) throws Exception {
        a.findViewById(button).performClick();
        waitFor(() -> a.isFinishing());
        // Each flow here closes with RESULT_OK; a finish with any other code fails.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** Clicks the button and waits until the toast `message` shows. */
    static void toast(Activity a, int button, final String message) throws Exception {
        a.findViewById(button).performClick();
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A form check: with the fields filled so, the click shows only the message (no answer of a call follows). */
    static void rejects(Activity a, int button, String message, Object... idsAndTexts) throws Exception {
        type(a, idsAndTexts);
        a.findViewById(button).performClick();
        settle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void loginKeepsUserAndFillsFieldsNextTime() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.login_phone, "13800000001", R.id.login_pwd, "123456");
        submit(login, R.id.login_login);
        assertEquals("2", CommonData.user.userid);
        // A plain user is saved as type "0", and a successful login starts LocationService.
        assertEquals("0", new SharedPreferencesHelper(login).getValue("userType"));
        assertEquals(LocationService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());

        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        // A second launch fills the form from the saved login.
        assertEquals("13800000001", text(again, R.id.login_phone));
        assertEquals("123456", text(again, R.id.login_pwd));
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Phone is checked before password.
        rejects(login, R.id.login_login, "请输入手机号");
        rejects(login, R.id.login_login, "请输入密码", R.id.login_phone, "13800000001");
        type(login, R.id.login_pwd, "654321");
        toast(login, R.id.login_login, "用户名或密码错误");
        assertNull(CommonData.user);
    }

    @Test
    public void linksOpenRegisterAndResetThenLogIn() throws Exception {
        final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.login_regist).performClick();
        assertEquals(RegistActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.login_findpwd).performClick();
        Intent reset = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetPwdActivity.class.getName(), reset.getComponent().getClassName());

        // as ResetPwdActivity leaves it: the new password in CommonData.user, RESULT_OK
        StubServer.user("13800000002").put("password", "abcdef");
        // User 13800000002 is user 3 on the stub, and the reset result logs in with the password
        // kept in CommonData.user.
        loginAs(null, "13800000002").pwd = "abcdef";
        shadowOf(login).receiveResult(reset, Activity.RESULT_OK, null);
        waitFor(() -> login.isFinishing());
        assertEquals("3", CommonData.user.userid);
    }
}
