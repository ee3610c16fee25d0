package net.taldatec.wet.easyapartment.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.RadioGroup;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.ui.loading.ActivityLoading;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;
import net.taldatec.wet.easyapartment.ui.message.MessageSysListActivity;
import net.taldatec.wet.easyapartment.ui.web.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushReceiverTest extends AppTest {

    private static void push(String action, String message) {
        // The JSON goes in the "message" extra of an ordinary broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra("message", message));
    }

    /** An opened notification: the launcher, then MainActivity routes by type. */
    private MainActivity open(String message) throws Exception {
        push(PushReceiver.ACTION_OPENED, message);
        settle();
        // The receiver leaves the message for ActivityLoading to pass on.
        assertNotNull(ActivityLoading.messageBean);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLoading.class.getName(), launcher.getComponent().getClassName());
        // Robolectric only records started intents, so the launcher and then MainActivity are
        // built from them here.
        ActivityLoading loading = Robolectric.buildActivity(ActivityLoading.class, launcher).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(loading).getNextStartedActivity()).setup().get();
    }

    @Test
    public void openedNotificationIsRoutedByType() throws Exception {
        loginAs("3", "13800000002");
        // Routing by type: 1 opens the article page for the id, 2 selects the orders tab, 3 opens
        // the system message list.
        MainActivity main = open("{\"type\":\"1\",\"id\":\"7\",\"title\":\"乡村游\"}");
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("http://mp2.apartments.example:80/Country/Detail/7", article.getStringExtra("url"));
        // Routing clears the message, so a later start does not route again.
        assertNull(ActivityLoading.messageBean);
        main = open("{\"type\":\"2\",\"id\":\"1001\"}");
        assertEquals(R.id.bar_order, ((RadioGroup) main.findViewById(R.id.main_bars)).getCheckedRadioButtonId());
        main = open("{\"type\":\"3\",\"id\":\"2\"}");
        assertEquals(MessageSysListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
