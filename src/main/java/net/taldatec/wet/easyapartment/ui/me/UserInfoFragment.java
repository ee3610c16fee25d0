/*
 * Shows and edits the logged-in user's profile. On creation it wires row click listeners and posts
 * a "yc.user.get" request, and the response fills the shared CommonData.user before showView
 * renders it. Tapping a row opens a dialog that changes only the on-screen text (plus the areaBean
 * and date fields); nothing is sent until commit, when updateUserInfo reads the TextViews back,
 * posts them, and copies them into CommonData.user. Head-image results run through a crop step
 * (request codes 1 and 2 lead to 3), then the cropped bitmap is saved and uploaded at once;
 * request code 10 refreshes the phone row.
 */
package net.taldatec.wet.easyapartment.ui.me;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseFragment;
import net.taldatec.wet.easyapartment.bean.AreaBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.db.DBService;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;
import net.taldatec.wet.easyapartment.view.dialog.AreaDialog;
import net.taldatec.wet.easyapartment.view.dialog.EditDialog;
import net.taldatec.wet.easyapartment.view.dialog.MyDatePickerDialog;
import net.taldatec.wet.easyapartment.view.dialog.PhotoDialog;
import net.taldatec.wet.easyapartment.view.dialog.SingleChoiceDialog;

import org.json.JSONObject;

/**
 * 用户信息页面
 *
 */
public class UserInfoFragment extends BaseFragment implements View.OnClickListener {
    // 控件
    private View view;


    /**
     * 生日日期
     */
    private int[] date = new int[3];
    /**
     * 地区
     */
    private AreaBean areaBean;
    /**
     * 图片
     */
    private File mFile;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = LayoutInflater.from(context).inflate(R.layout.userinfofragment, null);
        
        // Each profile row forwards to onClick, which switches on the view id; the commit row is
        // the only one that sends edits to the server.
        view.findViewById(R.id.userinfofagment_headimg).setOnClickListener(this);
        view.findViewById(R.id.userinfofagment_sex).setOnClickListener(this);
        view.findViewById(R.id.userinfofagment_nickname).setOnClickListener(this);
        view.findViewById(R.id.userinfofagment_phone).setOnClickListener(this);
        view.findViewById(R.id.userinfofagment_realname).setOnClickListener(this);
        view.findViewById(R.id.userinfofagment_birthday).setOnClickListener(this);
        view.findViewById(R.id.userinfofagment_identity).setOnClickListener(this);
        view.findViewById(R.id.userinfofagment_address).setOnClickListener(this);
        view.findViewById(R.id.userinfofagment_commit).setOnClickListener(this);

        // The fetch starts after the view field is assigned, so the asynchronous callback and
        // showView can always find the child views.
        getUserInfo();
        return view;
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo(){
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "yc.user.get");
        params.put("userid", CommonData.user.userid);
        context.showProgress();
        // Progress is shown before the post and dismissed in onComplete. If body is absent,
        // showView is never called, so areaBean stays null and date stays all zero.
        HttpTool.doPost(context, "http://api.rental.example:15000/service", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                context.dismissProgress();
                JSONObject body = jsonObject.optJSONObject("body");
                if(body != null){
                    // optString yields an empty string for a missing key, so absent fields show as
                    // blank text rather than failing.
                    CommonData.user.nickname = body.optString("nickname");
                    CommonData.user.realname = body.optString("realname");
                    CommonData.user.headimage = body.optString("headimage");
                    // The server's "gender" value is stored as sex and read by showView as a code:
                    // "1" or "2".
                    CommonData.user.sex = body.optString("gender");
                    CommonData.user.idnumber = body.optString("idnumber");
                    CommonData.user.phone = body.optString("phone");
                    CommonData.user.regioncode = body.optString("regioncode");
                    CommonData.user.address = body.optString("address");
                    CommonData.user.birthday = body.optString("birthday");
                    showView();
                }
            }
        });
    }


    /**
     * 显示界面
     */
    private void showView(){
        // headimage holds a path that is appended to the image host; R.drawable.tx is shown while
        // loading or when the load fails.
        SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.userinfofagment_headimg_iv), "http://img.rental.example:80" + CommonData.user.headimage, R.drawable.tx);
        // Codes map to labels here, and updateUserInfo maps the labels back: "1" gives 男, "2"
        // gives 女, anything else gives blank and is sent back as "0".
        if("1".equals(CommonData.user.sex)){
            ((TextView) view.findViewById(R.id.userinfofagment_sex_tv)).setText("男");
        }else if("2".equals(CommonData.user.sex)){
            ((TextView)view.findViewById(R.id.userinfofagment_sex_tv)).setText("女");
        }else{
            ((TextView)view.findViewById(R.id.userinfofagment_sex_tv)).setText("");
        }
        // The rebuilt bean carries only the loaded code, so a commit without a new area choice
        // resends the stored region code.
        areaBean = new AreaBean();
        areaBean.code = CommonData.user.regioncode;
        ((TextView)view.findViewById(R.id.userinfofagment_nickname_tv)).setText(CommonData.user.nickname);
        ((TextView)view.findViewById(R.id.userinfofagment_phone_tv)).setText(CommonData.user.phone);
        ((TextView)view.findViewById(R.id.userinfofagment_realname_tv)).setText(CommonData.user.realname);

        // date defaults to today, so the birthday picker still has a starting point when the
        // stored birthday cannot be parsed.
        Calendar cal = Calendar.getInstance();
        date[0] = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so the array keeps months as 1 to 12 and converts back
        // when opening the picker.
        date[1] = cal.get(Calendar.MONTH)+1;//!1-12月
        date[2] = cal.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat sdf;
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            // An empty or malformed birthday throws ParseException. The catch leaves the birthday
            // text unchanged and date at today. For "1990-03-05", date becomes {1990, 3, 5} and
            // the text reads "1990-3-5", without zero padding.
            Date d = sdf.parse(CommonData.user.birthday);
            cal.setTime(d);
            date[0] = cal.get(Calendar.YEAR);
            date[1] = cal.get(Calendar.MONTH) + 1;//!1-12月
            date[2] = cal.get(Calendar.DAY_OF_MONTH);
            ((TextView) view.findViewById(R.id.userinfofagment_birthday_tv)).setText(date[0] + "-" + date[1] + "-" + date[2]);
        }catch (Exception e){
            e.printStackTrace();
        }

        ((TextView)view.findViewById(R.id.userinfofagment_identity_tv)).setText(CommonData.user.idnumber);
        ((TextView)view.findViewById(R.id.userinfofagment_address_tv)).setText(new DBService(context).getAreaByCode(CommonData.user.regioncode).fullname);
    }

    /**
     * 打开照片剪裁的页面
     * @param uri
     */
    private void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a square 1:1 crop scaled to 180 by 180. With return-data set,
        // the bitmap comes back in the result extras under "data", which request code 3 reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop=true是设置在开启的Intent中设置显示的VIEW可剪裁
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX",1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code; only the call to super
        // always runs.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == 1) { //相机获取的照片
                // The camera photo is expected at the PhotoDialog path and name. An empty file is
                // created if it is missing, so the crop step always gets a file Uri.
                File f = new File(PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg");
                if(!f.exists()){
                    try {
                        f.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Uri uri = Uri.fromFile(f);
                startPhotoZoom(uri);
            } else if (requestCode == 2) { //相册选择的照片
                // A gallery result without data is dropped silently, and no crop is started.
                if (data != null) {
                    Uri uri = data.getData();
                    startPhotoZoom(uri);
                }
            } else if(requestCode == 3){ //剪切完成后的处理
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The cropped bitmap is written over the same name used for the camera
                        // photo, in a directory created on demand.
                        Bitmap photo = extras.getParcelable("data");
                        File dir = new File(PhotoDialog.mFilePath);
                        if(!dir.exists()){
                            dir.mkdirs();
                        }
                        File f = new File(dir, PhotoDialog.mFileName +".jpg");
                        try {
                            f.createNewFile();
                            FileOutputStream fos = new FileOutputStream(f);
                            // At JPEG quality 100, the preview, mFile and the upload change only
                            // when compress reports success; a false result just closes the
                            // stream.
                            if(photo.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                ((ImageView) view.findViewById(R.id.userinfofagment_headimg_iv)).setImageBitmap(photo);
                                fos.flush();
                                mFile = f;
                                uploadHeadImg();
                            }
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception in create, write or compress, including a missing
                            // bitmap in the extras, only shows a read-failure toast.
                            Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }else if(requestCode == 10){ //修改手机号码界面返回，刷新界面
                ((TextView) view.findViewById(R.id.userinfofagment_phone_tv)).setText(CommonData.user.phone);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 上传头像
     */
    private void uploadHeadImg(){
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "yc.user.uploadheadimg");
        params.put("userid", CommonData.user.userid);
        // The saved crop file is passed as a request parameter along with the user id.
        params.put("file", mFile);
        context.showProgress();
        HttpTool.doPost(context, "http://api.rental.example:15000/service", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                context.dismissProgress();
                // With null as the fallback, body is null only when the key is missing; otherwise
                // the returned path becomes the new headimage and is loaded without a placeholder.
                String body = jsonObject.optString("body", null);
                if(body != null){
                    CommonData.user.headimage = body;
                    SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.userinfofagment_headimg_iv), "http://img.rental.example:80" + CommonData.user.headimage);
                }
            }
        });
    }

    /**
     * 提交修改个人信息
     */
    private void updateUserInfo(){
        // Values are read back from the displayed TextViews, so whatever the dialogs put on screen
        // is what gets sent.
        final String realname = ((TextView)view.findViewById(R.id.userinfofagment_realname_tv)).getText().toString();
        final String nickname = ((TextView)view.findViewById(R.id.userinfofagment_nickname_tv)).getText().toString();
        // The birthday text has the unpadded year-month-day form written by showView or the
        // picker, for example "1990-3-5".
        final String birthday = ((TextView)view.findViewById(R.id.userinfofagment_birthday_tv)).getText().toString();
        String sex_temp = ((TextView)view.findViewById(R.id.userinfofagment_sex_tv)).getText().toString();
        // This reverses the mapping in showView. A blank label, meaning no choice was made, is
        // sent as "0".
        if("男".equals(sex_temp)){
            sex_temp = "1";
        }else if("女".equals(sex_temp)){
            sex_temp = "2";
        }else{
            sex_temp = "0";
        }
        final String sex = sex_temp;
        final String idnumber = ((TextView)view.findViewById(R.id.userinfofagment_identity_tv)).getText().toString();
        // areaBean is null only if the profile fetch returned no body and no area was picked, and
        // then the cached code is used.
        final String regioncode = areaBean == null ? CommonData.user.regioncode : areaBean.code;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("method", "yc.user.update");
        params.put("userid", CommonData.user.userid);
        params.put("realname", realname);
        params.put("nickname", nickname);
        params.put("birthday", birthday);
        params.put("sex", sex);
        params.put("idnumber", idnumber);
        params.put("region_code", regioncode);
        context.showProgress();
        // CommonData.user is updated only in onComplete, so the shared copy changes after the
        // server has answered; the toast ignores the response content.
        HttpTool.doPost(context, "http://api.rental.example:15000/service", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                context.dismissProgress();
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                CommonData.user.realname = realname;
                CommonData.user.nickname = nickname;
                CommonData.user.birthday = birthday;
                CommonData.user.sex = sex;
                CommonData.user.idnumber = idnumber;
                CommonData.user.regioncode = regioncode;
            }
        });
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlelayout_left_btn: // 返回键
            context.finish();
            break;
        case R.id.userinfofagment_headimg:  //设置头像
            // PhotoDialog receives this fragment as well as the host context, and the later
            // results are handled by onActivityResult.
            new PhotoDialog(context, this).show();
            break;
        case R.id.userinfofagment_sex:  //设置性别
            final List<String> list = new ArrayList<String>();
            list.add("男");
            list.add("女");
            // The list's selected label is written into the sex row; UserInfoFragment.this.view is
            // needed because the listener's view parameter hides the field.
            SingleChoiceDialog<String> sexDialog = new SingleChoiceDialog<String>(context, "选择性别", list, null, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ((TextView) UserInfoFragment.this.view.findViewById(R.id.userinfofagment_sex_tv)).setText(list.get(i));
                }
            });
            sexDialog.show();
            break;
            case R.id.userinfofagment_nickname:
                //设置昵称
                EditDialog nicknameDialog = new EditDialog(context, "编辑昵称", new EditDialog.OnClickListener() {
                    @Override
                    public void onClick(String string) {
                        ((TextView)view.findViewById(R.id.userinfofagment_nickname_tv)).setText(string);
                    }
                }){
                    @Override
                    public void initViews() {
                        super.initViews();
                        EditText editText = (EditText) findViewById(R.id.dialog_edit_et);
                        editText.setHint("10个人字以内");
                        InputFilter[] filters = {new InputFilter.LengthFilter(10)};
                        editText.setFilters(filters);
                    }
                };
                nicknameDialog.show();
                break;
            case R.id.userinfofagment_phone:
                //设置联系电话
                startActivityForResult(new Intent(context, UpdatePhoneActivity.class), 10);
                break;
            case R.id.userinfofagment_realname:
                //设置名字
                EditDialog realnameDialog = new EditDialog(context, "编辑姓名", new EditDialog.OnClickListener() {
                    @Override
                    public void onClick(String string) {
                        ((TextView)view.findViewById(R.id.userinfofagment_realname_tv)).setText(string);
                    }
                }){
                    @Override
                    public void initViews() {
                        super.initViews();
                        EditText editText = (EditText) findViewById(R.id.dialog_edit_et);
                        editText.setHint("10个人字以内");
                        InputFilter[] filters = {new InputFilter.LengthFilter(10)};
                        editText.setFilters(filters);
                    }
                };
                realnameDialog.show();
                break;
            // The picker opens at date, which holds the parsed birthday or today. The zero checks
            // cover the case where showView never ran, and date[1] minus one restores the
            // zero-based month the picker expects.
            case R.id.userinfofagment_birthday:
                //设置生日
                MyDatePickerDialog dateDialog = new MyDatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            /**. 这是提供给DatePickerDialog的设置日期的回调函数，当用户选则好日期后，会调用此函数*/
                            public void onDateSet(DatePicker datePicker, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // 修改WIDGET时间参数设置
                                date[0] = year;
                                // The picker reports a zero-based month. For example, year 1990,
                                // month 2 and day 5 store {1990, 3, 5} and show "1990-3-5".
                                date[1] = monthOfYear + 1;//!1-12月
                                date[2] = dayOfMonth;
                                // date is updated even when the year fails this check, but the
                                // birthday text changes only for a year above 1000.
                                if (date[0] > 1000) {
                                    ((TextView) view.findViewById(R.id.userinfofagment_birthday_tv)).setText(date[0] + "-" + date[1] + "-" + date[2]);
                                }
                            }
                        }, date[0] == 0 ? Calendar.getInstance().get(Calendar.YEAR)
                : date[0], date[1] == 0 ? Calendar.getInstance().get(Calendar.MONTH)
                : date[1] - 1, date[2] == 0 ? Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                : date[2]);
                dateDialog.setTitle("选择出生日期");
                dateDialog.setCancelable(true);
                dateDialog.show();
                break;
            // The ID number is limited to 18 characters, and the key listener accepts only ASCII
            // digits and letters.
            case R.id.userinfofagment_identity:
                //设置身份证
                EditDialog identityDialog = new EditDialog(context, "编辑身份证", new EditDialog.OnClickListener() {
                    @Override
                    public void onClick(String string) {
                        ((TextView)view.findViewById(R.id.userinfofagment_identity_tv)).setText(string);
                    }
                }){
                    @Override
                    public void initViews() {
                        super.initViews();
                        EditText editText = (EditText) findViewById(R.id.dialog_edit_et);
                        editText.setHint("请输入二代身份证号码");
                        InputFilter[] filters = {new InputFilter.LengthFilter(18)};
                        editText.setFilters(filters);
                        editText.setKeyListener(DigitsKeyListener.getInstance("1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
                    }
                };
                identityDialog.show();
                break;
            case R.id.userinfofagment_address:
                //设置地址
                AreaDialog.showTwoCityDialog(context, new AreaDialog.OnCheckListener<AreaBean>() {
                    @Override
                    public void onCheck(AreaBean t, Dialog dialog) {
                        areaBean = t;
                        ((TextView)view.findViewById(R.id.userinfofagment_address_tv)).setText(areaBean.fullname);
                    }
                });
                break;
            case R.id.userinfofagment_commit:
                //提交
                updateUserInfo();
                break;
        }
    }


}
