package net.taldatec.wet.easyapartment.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import net.taldatec.wet.easyapartment.R;

/**
 * 拍照（requestCode 1，存到mFilePath + mFileName + ".jpg"）或从相册选择（requestCode 2）
 */
public class PhotoDialog extends Dialog implements View.OnClickListener {

    /**
     * Static so the caller's onActivityResult can find the photo after the dialog is gone. Each
     * new dialog overwrites both.
     */
    public static String mFilePath;
    public static String mFileName;

    private Context context;
    private Fragment fragment;

    public PhotoDialog(Context context) {
        this(context, null);
    }

    public PhotoDialog(Context context, Fragment fragment) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.fragment = fragment;
        mFilePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/easyapartment/";
        // The file name is the creation time in milliseconds, so each dialog gets a fresh name.
        mFileName = String.valueOf(System.currentTimeMillis());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photodialog);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.photodialog_bycamera_btn).setOnClickListener(this);
        findViewById(R.id.photodialog_byalbum_btn).setOnClickListener(this);
        findViewById(R.id.photodialog_cancel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the switch, so the cancel button needs only the default branch.
        dismiss();
        switch (v.getId()) {
            case R.id.photodialog_bycamera_btn:
                File dir = new File(mFilePath);
                // The camera app writes to EXTRA_OUTPUT, so the directory is created before it
                // starts.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, mFileName + ".jpg")));
                // The caller tells the two results apart by request code: 1 for camera, 2 for
                // album.
                startActivityForResult(camera, 1);
                break;
            case R.id.photodialog_byalbum_btn:
                Intent album = new Intent(Intent.ACTION_PICK);
                album.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(album, 2);
                break;
            default:
                break;
        }
    }

    /**
     * With a fragment, the result returns to the fragment's onActivityResult. Otherwise context
     * must be an Activity, or the cast throws ClassCastException.
     */
    private void startActivityForResult(Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }
}
