package net.taldatec.wet.easyapartment.ui.me;

import static net.taldatec.wet.easyapartment.ui.me.UserInfoActivityTest.image;
import static net.taldatec.wet.easyapartment.ui.me.UserInfoActivityTest.pick;
import static net.taldatec.wet.easyapartment.ui.me.UserInfoActivityTest.pickDate;
import static net.taldatec.wet.easyapartment.ui.me.UserInfoActivityTest.takePhoto;
import static net.taldatec.wet.easyapartment.ui.me.UserInfoActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import stubserver.StubServer;

public class LoanActivityTest extends AppTest {

    @Test
    public void loanApplicationFromLandlordPageToSubmit() throws Exception {
        // User 2 is the landlord who owns application L001.
        loginAs("2", "13800000001");
        Intent start = new Intent().putExtra("applyNum", "L001").putExtra("userId", "2");
        LoanActivity a = Robolectric.buildActivity(LoanActivity.class, start).setup().get();
        // The stored landlord data loads after the screen opens, and shows month and day without
        // padding.
        waitFor(() -> text(a, R.id.landlordinfo_time_tv).equals("2018-3-1"));
        a.findViewById(R.id.landlordinfo_time).performClick();
        // DatePicker months are zero-based: 5 is June, stored as 2019-06-15.
        pickDate(2019, 5, 15);
        a.findViewById(R.id.landlordinfo_hascarhouse).performClick();
        // The choice at index 3 is stored as hascarhouse 3.
        pick(R.id.dialog_singlechoice_lv, 3);
        assertEquals("下一步", text(a, R.id.landlordinfo_submit));
        a.findViewById(R.id.landlordinfo_submit).performClick();
        // Saving the landlord page moves the pager to page 1, the loan info.
        waitFor(() -> ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem() == 1);
        JSONObject landlord = StubServer.user("13800000001").getJSONObject("landlord");
        assertEquals("2019-06-15", landlord.getString("leasetime"));
        assertEquals(3, landlord.getInt("hascarhouse"));

        JSONObject loan = StubServer.loan("L001");
        a.findViewById(R.id.loaninfo_regcard).performClick();
        takePhoto(a);
        // Uploaded files are stored as server paths under /upload/.
        waitFor(() -> loan.optString("regcard").startsWith("/upload/"));

        // contracts: the one on file plus two picked images
        a.findViewById(R.id.loaninfo_leaselic).performClick();
        Intent contracts = shadowOf(a).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<String>(contracts.getStringArrayListExtra("paths")); // as if parcelled
        // The stored relative path /img/lease1.png comes back with the host prepended.
        assertEquals(Arrays.asList("http://mp2.apartment.example:80/img/lease1.png"), paths);
        LoanLeaselicActivity lease = Robolectric.buildActivity(LoanLeaselicActivity.class,
                new Intent(contracts).putStringArrayListExtra("paths", paths)).setup().get();
        GridView grid = (GridView) lease.findViewById(R.id.gridview);
        // Position 1, right after the one stored image, is the add cell.
        grid.getAdapter().getView(1, null, grid).performClick();
        Intent picker = shadowOf(lease).getNextStartedActivityForResult().intent;
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<String>(Arrays.asList(image("c1.png").getPath(), image("c2.png").getPath()));
        shadowOf(lease).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        // 3 images plus the add cell.
        assertEquals(4, grid.getAdapter().getCount());
        lease.findViewById(R.id.titlelayout_func_btn).performClick();
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        // Stored comma-separated: the file on record first, in its relative form, then the
        // uploads.
        String[] files = loan.getString("leaselic").split(",");
        assertEquals(3, files.length);
        assertEquals("/img/lease1.png", files[0]);
        assertTrue(files[2].startsWith("/upload/"));
        // Handing the lease screen's result back updates the path list the next launch passes.
        shadowOf(a).receiveResult(contracts, Activity.RESULT_OK, shadowOf(lease).getResultIntent());
        a.findViewById(R.id.loaninfo_leaselic).performClick();
        assertEquals(3, shadowOf(a).getNextStartedActivityForResult().intent.getStringArrayListExtra("paths").size());

        a.findViewById(R.id.loaninfo_confirm).performClick();
        waitFor(() -> a.isFinishing());
        assertEquals("submitted", loan.getString("state"));
    }
}
