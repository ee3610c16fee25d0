/*
 * Shows and edits a landlord's profile: the lease-start date, a local car/house option and nine
 * document photos. getInfo fetches the saved record and fills the views. Tapping a photo tile
 * records an upload code and target thumbnail, then opens a PhotoDialog; the camera or gallery
 * result comes back through onActivityResult, which copies the image to a fresh file, previews it
 * and calls uploadImg with that code. Date and option choices stay in fields until submit sends
 * them, which is possible only in loan mode and then moves the host LoanActivity to its next page.
 */
package net.taldatec.wet.easyapartment.ui.me;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseFragment;
import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.util.ImageUtils;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;
import net.taldatec.wet.easyapartment.view.dialog.MyDatePickerDialog;
import net.taldatec.wet.easyapartment.view.dialog.PhotoDialog;
import net.taldatec.wet.easyapartment.view.dialog.SingleChoiceDialog;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * 房东资料fragment
 */
public class LandlordInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Root of the inflated layout; every later findViewById goes through it, so all other methods
     * assume onCreateView has already run.
     */
    private View view;
    /**
     * Year, 1-based month and day of the lease start; all zero until the fetch or the picker fills
     * them, and the picker reads zeros as "start on today".
     */
    private int[] date = new int[3];
    /**
     * Chosen option from CommonData.getHascarhouseList(); stays null until the fetched value
     * matches or the user picks one, and submit leaves hascarhouse out while it is null.
     */
    private SimpleBean hascarhouseSimpleBean;
    /**
     * True when the fragment runs inside the loan flow; it controls the submit button and what
     * happens after saving.
     */
    private boolean loan;
    /**
     * Upload code of the tile tapped last; uploadImg sends it with the file, so it must be set
     * before the photo result arrives.
     */
    private String filecode;
    /**
     * Thumbnail that the pending photo result previews and later refreshes after upload.
     */
    private ImageView imageView;
    /**
     * Re-encoded copy of the picked photo that uploadImg sends.
     */
    private File mFile;

    /**
     * Registers this fragment as click listener for the date row, option row, nine photo tiles and
     * submit button, then starts the profile fetch; the fetch runs again each time the view is
     * recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = LayoutInflater.from(context).inflate(R.layout.landlordinfo, null);
        view.findViewById(R.id.landlordinfo_time).setOnClickListener(this);
        view.findViewById(R.id.landlordinfo_hascarhouse).setOnClickListener(this);
        view.findViewById(R.id.landlordinfo_identity).setOnClickListener(this);
        view.findViewById(R.id.landlordinfo_identity1).setOnClickListener(this);
        view.findViewById(R.id.landlordinfo_household).setOnClickListener(this);
        view.findViewById(R.id.landlordinfo_credit).setOnClickListener(this);
        view.findViewById(R.id.landlordinfo_phonedetail).setOnClickListener(this);
        view.findViewById(R.id.landlordinfo_propertycert1).setOnClickListener(this);
        view.findViewById(R.id.landlordinfo_propertycert2).setOnClickListener(this);
        view.findViewById(R.id.landlordinfo_vehiclecert).setOnClickListener(this);
        view.findViewById(R.id.landlordinfo_insurance).setOnClickListener(this);
        view.findViewById(R.id.landlordinfo_submit).setOnClickListener(this);

        // Missing arguments leave loan at its default false.
        if (getArguments() != null) {
            loan = getArguments().getBoolean("loan", false);
        }
        // In the loan flow the button is relabelled as the next step; otherwise it is hidden, and
        // onClick also guards submit with loan.
        if (loan) {
            ((TextView) view.findViewById(R.id.landlordinfo_submit)).setText("下一步");
        } else {
            ((TextView) view.findViewById(R.id.landlordinfo_submit)).setVisibility(View.GONE);
        }
        // Asynchronous; the views stay at their layout defaults until the response is handled.
        getInfo();
        return view;
    }

    /**
     * Posts the landlord "get" request for the current user, then copies the date, option and
     * photo paths from the response body into the views.
     */
    private void getInfo() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "yc.user.landlord.get");
        params.put("userid", CommonData.user.userid);
        params.put("source", "1");
        // The progress indicator is dismissed first thing in the completion callback.
        context.showProgress();
        HttpTool.doPost(context, "http://www.apartment-host.example:15000/service", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                context.dismissProgress();
                JSONObject body = jsonObject.optJSONObject("body");
                // With no body nothing is filled, and date keeps its zeros.
                if (body != null) {
                    // Today is stored first, so if leasetime is missing or fails to parse, date
                    // still holds today while the label is left unchanged.
                    Calendar cal = Calendar.getInstance();
                    date[0] = cal.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, so one is added to store the calendar month.
                    date[1] = cal.get(Calendar.MONTH) + 1;
                    date[2] = cal.get(Calendar.DAY_OF_MONTH);
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date d = sdf.parse(body.optString("leasetime"));
                        cal.setTime(d);

                        date[0] = cal.get(Calendar.YEAR);
                        date[1] = cal.get(Calendar.MONTH) + 1;
                        // The label is built without zero padding: a stored month 03 and day 07
                        // show as 3 and 7.
                        date[2] = cal.get(Calendar.DAY_OF_MONTH);
                        ((TextView) view.findViewById(R.id.landlordinfo_time_tv)).setText(date[0] + "-" + date[1] + "-" + date[2]);
                    } catch (Exception e) {
                        // A parse failure is only logged; the today values set above remain.
                        e.printStackTrace();
                    }
                    // Ids are compared as strings; a missing hascarhouse gives optInt's -1, so
                    // "-1" matches only an entry with that id, and the first match wins.
                    for (SimpleBean simpleBean : CommonData.getHascarhouseList()) {
                        if (simpleBean.id.equals("" + body.optInt("hascarhouse", -1))) {
                            hascarhouseSimpleBean = simpleBean;
                            ((TextView) view.findViewById(R.id.landlordinfo_hascarhouse_tv)).setText(simpleBean.name);
                            break;
                        }
                    }
                    // Each thumbnail URL is the image host plus the relative path from the body; a
                    // missing key adds an empty string, and the default drawable is passed to the
                    // loader.
                    SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.landlordinfo_identity_iv), "http://img.apartment-host.example:80" + body.optString("idfrontsml"), R.drawable.headimg_default);
                    SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.landlordinfo_identity1_iv), "http://img.apartment-host.example:80" + body.optString("idaspectsml"), R.drawable.headimg_default);
                    SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.landlordinfo_household_iv), "http://img.apartment-host.example:80" + body.optString("locationcertsml"), R.drawable.headimg_default);
                    SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.landlordinfo_credit_iv), "http://img.apartment-host.example:80" + body.optString("creditsml"), R.drawable.headimg_default);
                    SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.landlordinfo_phonedetail_iv), "http://img.apartment-host.example:80" + body.optString("calllogsml"), R.drawable.headimg_default);
                    SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.landlordinfo_propertycert1_iv), "http://img.apartment-host.example:80" + body.optString("propertycert1sml"), R.drawable.headimg_default);
                    SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.landlordinfo_propertycert2_iv), "http://img.apartment-host.example:80" + body.optString("propertycert2sml"), R.drawable.headimg_default);
                    SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.landlordinfo_vehiclecert_iv), "http://img.apartment-host.example:80" + body.optString("vehiclecertsml"), R.drawable.headimg_default);
                    SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.landlordinfo_insurance_iv), "http://img.apartment-host.example:80" + body.optString("insurancesml"), R.drawable.headimg_default);
                }
            }
        });
    }

    /**
     * Sends the date as the label's text rather than the date array, so whatever the label shows
     * is what gets saved.
     */
    private void submit() {
        String leasetime = ((TextView) view.findViewById(R.id.landlordinfo_time_tv)).getText().toString();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "yc.user.landlord.update");
        params.put("userid", CommonData.user.userid);
        params.put("source", "1");
        params.put("leasetime", leasetime);
        // Left out while no option has been fetched or chosen.
        if (hascarhouseSimpleBean != null)
            params.put("hascarhouse", hascarhouseSimpleBean.id);
        context.showProgress();
        HttpTool.doPost(context, "http://www.apartment-host.example:15000/service", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                // The success toast appears whenever this callback runs; the response content is
                // not inspected.
                context.dismissProgress();
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                // In loan mode the host activity is cast to LoanActivity, so the fragment must be
                // attached to one.
                if (loan) {
                    ((LoanActivity) getActivity()).nextPage();
                }
            }
        });
    }

    /**
     * Uploads mFile with the stored filecode; relies on onClick having set filecode and imageView
     * and onActivityResult having set mFile.
     */
    private void uploadImg() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "yc.user.data.upload");
        params.put("userid", CommonData.user.userid);
        params.put("file", mFile);
        params.put("filecode", filecode);
        context.showProgress();
        HttpTool.doPost(context, "http://www.apartment-host.example:15000/service", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                context.dismissProgress();
                // The body holds the server-side image path; when present the thumbnail is
                // reloaded from the server copy, replacing the local preview.
                String body = jsonObject.optString("body", null);
                if (body != null) {
                    SimpleImageLoader.display(context, imageView, "http://img.apartment-host.example:80" + body, R.drawable.headimg_default);
                }
            }
        });
    }

    /**
     * Request code 1 is the camera, 2 the gallery; results that are not RESULT_OK are ignored and
     * still passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {// 如果是直接从相机获取
                // The camera writes to PhotoDialog's shared path and name; an empty file is
                // created if none exists so later steps have a file.
                File temp = new File(PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg");
                if (!temp.exists()) {
                    try {
                        temp.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String oldPath = PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg";
                // The image is re-encoded under a name holding the current millisecond time, so
                // repeated picks do not overwrite each other.
                String path = ImageUtils.bitmap2File(oldPath, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
                mFile = new File(path);

                // The local preview shows at once, before the upload finishes.
                SimpleImageLoader.display(context, imageView, path, R.drawable.headimg_default);
                uploadImg();
            } else if (requestCode == 2 && data != null) {// 读取相册缩放图片
                try {
                    Uri originalUri = data.getData(); // 获得图片的uri

                    // Turns the content URI into a file path through the MediaStore DATA column.
                    String path = null;
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};

                        // 查询多媒体数据库
                        Cursor cursor = context.managedQuery(originalUri, proj, null, null, null);
                        // 获得图片路径所在列的索引
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        // 将光标移至开头 ，这个很重要，不小心很容易引起越界
                        cursor.moveToFirst();
                        // 最后根据索引值获取图片路径
                        path = cursor.getString(column_index);
                    } catch (Exception e) {
                        e.printStackTrace();
                        path = originalUri.toString().replace("file://", "").replace("content:/", "");
                    }
                    // Encodes the path with the platform default charset and decodes the bytes as
                    // UTF-8.
                    path = EncodingUtils.getString(path.getBytes(), "utf-8");
                    path = ImageUtils.bitmap2File(path, "release_" + String.valueOf(new Date().getTime()) + ".jpg");
                    mFile = new File(path);
                    SimpleImageLoader.display(context, imageView, path, R.drawable.headimg_default);
                    uploadImg();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Runs for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closes the host activity.
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
            case R.id.landlordinfo_time:
                // The picker opens on the stored date, or today when the fields are zero;
                // DatePickerDialog months are zero-based, so one is subtracted from the stored
                // month.
                MyDatePickerDialog dateDialog = new MyDatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        date[0] = year;
                        date[1] = month + 1;
                        date[2] = dayOfMonth;
                        // Only a year above 1000 updates the label; the array is overwritten
                        // either way.
                        if (date[0] > 1000) {
                            ((TextView) view.findViewById(R.id.landlordinfo_time_tv)).setText(date[0] + "-" + date[1] + "-" + date[2]);
                        }
                    }
                }, date[0] == 0 ? Calendar.getInstance().get(Calendar.YEAR) : date[0],
                        date[1] == 0 ? Calendar.getInstance().get(Calendar.MONTH) : date[1] - 1,
                        date[2] == 0 ? Calendar.getInstance().get(Calendar.DAY_OF_MONTH) : date[2]);
                dateDialog.setTitle("从事房租时间");
                dateDialog.setCancelable(true);
                dateDialog.show();
                break;
            case R.id.landlordinfo_hascarhouse:
                // Lists the options by their name field; the tapped entry is stored for submit and
                // shown in the row.
                SingleChoiceDialog<SimpleBean> dialog = new SingleChoiceDialog<SimpleBean>(context, "本地房车情况", CommonData.getHascarhouseList(), "name", new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        hascarhouseSimpleBean = CommonData.getHascarhouseList().get(position);
                        ((TextView) view.findViewById(R.id.landlordinfo_hascarhouse_tv)).setText(hascarhouseSimpleBean.name);
                    }
                });
                dialog.show();
                break;
            // Each photo tile sets the code sent with the upload and the thumbnail to update, and
            // opens a PhotoDialog with this fragment so the camera or gallery result comes back to
            // onActivityResult.
            case R.id.landlordinfo_identity:
                filecode = "101";
                new PhotoDialog(context, this).show();
                imageView = (ImageView) view.findViewById(R.id.landlordinfo_identity_iv);
                break;
            case R.id.landlordinfo_identity1:
                filecode = "102";
                new PhotoDialog(context, this).show();
                imageView = (ImageView) view.findViewById(R.id.landlordinfo_identity1_iv);
                break;
            case R.id.landlordinfo_household:
                filecode = "103";
                new PhotoDialog(context, this).show();
                imageView = (ImageView) view.findViewById(R.id.landlordinfo_household_iv);
                break;
            case R.id.landlordinfo_credit:
                filecode = "104";
                new PhotoDialog(context, this).show();
                imageView = (ImageView) view.findViewById(R.id.landlordinfo_credit_iv);
                break;
            case R.id.landlordinfo_phonedetail:
                filecode = "105";
                new PhotoDialog(context, this).show();
                imageView = (ImageView) view.findViewById(R.id.landlordinfo_phonedetail_iv);
                break;
            case R.id.landlordinfo_propertycert1:
                filecode = "106";
                new PhotoDialog(context, this).show();
                imageView = (ImageView) view.findViewById(R.id.landlordinfo_propertycert1_iv);
                break;
            case R.id.landlordinfo_propertycert2:
                filecode = "107";
                new PhotoDialog(context, this).show();
                imageView = (ImageView) view.findViewById(R.id.landlordinfo_propertycert2_iv);
                break;
            case R.id.landlordinfo_vehiclecert:
                filecode = "108";
                new PhotoDialog(context, this).show();
                imageView = (ImageView) view.findViewById(R.id.landlordinfo_vehiclecert_iv);
                break;
            case R.id.landlordinfo_insurance:
                filecode = "109";
                new PhotoDialog(context, this).show();
                imageView = (ImageView) view.findViewById(R.id.landlordinfo_insurance_iv);
                break;
            // Saving is available only in loan mode, matching the button being hidden otherwise.
            case R.id.landlordinfo_submit:
                if (loan) {
                    submit();
                }
                break;
        }
    }
}
