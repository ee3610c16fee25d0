package net.taldatec.wet.easyapartment.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.common.CommonData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class UserInfoActivityTest extends AppTest {
    static final String LANDLORD = "13800000001";

    /** A real PNG file at this path (or in the app's pictures folder). */
    static File image(String path) throws Exception {
        // A path starting with "/" is used as given; any other path is placed under the app's
        // external Pictures folder.
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Pictures"), path);
        f = path.startsWith("/") ? new File(path) : f;
        // The camera's output folder may not exist yet, and Files.write fails when the parent
        // folder is missing.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        return f;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps row i of the list in the latest dialog. */
    static void pick(int listId, int i) {
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
        // getView with a null convertView builds a fresh row, so the tap works even for a row that
        // is not laid out.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    static void pickDate(int y, int m, int d) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 here is May, which is stored as "1990-05-06" below.
        dialog.updateDate(y, m, d);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the date listener posted to the main looper, so the birthday is set before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** PhotoDialog's camera: the photo is written to EXTRA_OUTPUT and the camera answers OK. */
    static Intent takePhoto(Activity a) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.photodialog_bycamera_btn).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app reads the photo back from EXTRA_OUTPUT, so a real image must exist there before
        // the camera answers OK.
        image(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        return camera;
    }

    @Test
    public void profileLoadsEditsAndSaves() throws Exception {
        loginAs("2", LANDLORD);
        Activity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        waitFor(() -> text(a, R.id.userinfofagment_nickname_tv).equals("房东老张"));
        assertEquals("男", text(a, R.id.userinfofagment_sex_tv));
        assertEquals("1980-1-1", text(a, R.id.userinfofagment_birthday_tv));
        assertEquals("山东省青岛市市南区", text(a, R.id.userinfofagment_address_tv));

        a.findViewById(R.id.userinfofagment_sex).performClick();
        // Picking row 1 of the sex list is what stores gender "2" below.
        pick(R.id.dialog_singlechoice_lv, 1);
        a.findViewById(R.id.userinfofagment_nickname).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.dialog_edit_et)).setText("老张");
        edit.findViewById(R.id.dialog_edit_btn).performClick();
        a.findViewById(R.id.userinfofagment_birthday).performClick();
        pickDate(1990, 4, 6);
        a.findViewById(R.id.userinfofagment_address).performClick();
        // Two picks in the same dialog list: the second chooses inside the first, and together
        // they give 山东省济南市 and region 370100.
        pick(R.id.lv_dialogutil, 1);
        pick(R.id.lv_dialogutil, 0);
        assertEquals("山东省济南市", text(a, R.id.userinfofagment_address_tv));

        a.findViewById(R.id.userinfofagment_commit).performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject stored = StubServer.user(LANDLORD);
        assertEquals("2", stored.getString("gender"));
        assertEquals("老张", stored.getString("nickname"));
        assertEquals("1990-05-06", stored.getString("birthday"));
        assertEquals("370100", stored.getString("regioncode"));
        // The save also updates the in-memory user, not only the server record.
        assertEquals("370100", CommonData.user.regioncode);
    }

    /** The profile could not be read: saving the form keeps the stored region. */
    @Test
    public void profileSavesAfterItsLoadFailed() throws Exception {
        loginAs("2", LANDLORD);
        // An empty userid makes both loads fail; the stored object is kept so it can be restored
        // and checked afterwards.
        JSONObject stored = StubServer.user(LANDLORD).put("userid", "");
        Activity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() == 2); // profile and landlord file: 用户不存在
        // Restored so only the loads fail and the save can succeed.
        stored.put("userid", "2");
        a.findViewById(R.id.userinfofagment_commit).performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The form never loaded a region, and the save must leave the stored one unchanged.
        assertEquals("370202", stored.getString("regioncode"));
    }

    @Test
    public void headImageIsCroppedAndUploaded() throws Exception {
        loginAs("2", LANDLORD);
        Activity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // The later wait calls startsWith on headimage, so the profile must be loaded first.
        waitFor(() -> CommonData.user.headimage != null);
        a.findViewById(R.id.userinfofagment_headimg).performClick();
        Intent camera = takePhoto(a);
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop works on the same file the camera wrote.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        Bitmap cropped = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        // The crop result comes back as a Bitmap in the "data" extra.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        waitFor(() -> CommonData.user.headimage.startsWith("/upload/"));
        assertEquals(CommonData.user.headimage, StubServer.user(LANDLORD).getString("headimage"));
        assertNotNull(StubServer.file(CommonData.user.headimage));
    }

    @Test
    public void landlordPageLoadsAndUploadsCertificateFromAlbum() throws Exception {
        loginAs("2", LANDLORD);
        Activity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        waitFor(() -> text(a, R.id.landlordinfo_time_tv).equals("2018-3-1"));
        assertEquals("有房", text(a, R.id.landlordinfo_hascarhouse_tv));
        assertEquals(View.GONE, a.findViewById(R.id.landlordinfo_submit).getVisibility());

        a.findViewById(R.id.landlordinfo_credit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photodialog_byalbum_btn).performClick();
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("credit.png"))));
        // Fetched once and read inside the wait, so the upload has to update this same landlord
        // object.
        JSONObject landlord = StubServer.user(LANDLORD).getJSONObject("landlord");
        waitFor(() -> landlord.optString("creditsml").startsWith("/upload/"));
        assertNotNull(StubServer.file(landlord.getString("creditsml")));
    }
}
