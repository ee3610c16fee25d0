package net.taldatec.wet.easyapartment.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;

/**
 * 查看大图，可从列表中删除这张图片
 */
public class PreviewPhotoDialog extends Dialog {

    private Context context;
    /**
     * This is the caller's own list. The delete button removes from it, so the caller sees the
     * removal after the dialog closes.
     */
    private List<String> paths;
    private int position;

    public PreviewPhotoDialog(Context context, List<String> paths, int position) {
        super(context, R.style.dialog_full);
        this.context = context;
        this.paths = paths;
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.previewphoto);
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText((position + 1) + "/" + paths.size());
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by index from the shared list; position must be within 0..size-1.
                paths.remove(position);
                dismiss();
            }
        });
        ImageView imageView = (ImageView) findViewById(R.id.previewphoto_photo);
        SimpleImageLoader.display(context, imageView, paths.get(position));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
