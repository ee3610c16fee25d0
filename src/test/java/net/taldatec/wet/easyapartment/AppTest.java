package net.taldatec.wet.easyapartment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import net.taldatec.wet.easyapartment.bean.UserInfoBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.ui.loading.ActivityLoading;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Base of the app's tests: the stand-in service runs in-process, its data fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * One service serves the whole class; its data is reset before each test.
     */
    @BeforeClass
    public static void startService() {
        StubServer.start();
    }

    @Before
    public void resetState() {
        // Static login and pending-notification state outlive a test in the same JVM, so both are
        // cleared with the service data.
        StubServer.reset();
        CommonData.user = null;
        ActivityLoading.messageBean = null;
    }

    /** Runs the main looper until the condition holds (service answers arrive on it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of 10 ms, roughly 10 seconds plus processing, before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets answers already on their way arrive. */
    public static void settle() throws Exception {
        // Fixed 30 rounds of 10 ms, about 300 ms; it waits for nothing specific.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What is printed to System.err (HttpTool prints there what an answer's handler throws) while r runs and answers arrive. */
    public static String errorsWhile(Runnable r) throws Exception {
        // System.err is restored in finally, even when r throws.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            r.run();
            settle();
        } finally {
            System.setErr(err);
        }
        return printed.toString();
    }

    /** The seed landlord (user 2) or tenant (user 3), logged in as LoginActivity leaves it. */
    public static UserInfoBean loginAs(String userid, String phone) {
        UserInfoBean user = new UserInfoBean();
        user.userid = userid;
        user.phone = phone;
        user.pwd = "123456";
        CommonData.user = user;
        return user;
    }
}
