package net.taldatec.wet.easyapartment.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.ui.loading.ActivityLoading;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void launchOpensMainWithOptionLists() throws Exception {
        ActivityLoading loading = Robolectric.buildActivity(ActivityLoading.class).setup().get();
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        waitFor(() -> CommonData.houseZPFSList.size() > 1 && CommonData.priceList.size() > 1);
        assertEquals("不限", CommonData.priceList.get(0).name);
    }
}
