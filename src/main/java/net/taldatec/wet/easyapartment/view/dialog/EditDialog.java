package net.taldatec.wet.easyapartment.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.taldatec.wet.easyapartment.R;

/**
 * 编辑一行文字
 */
public class EditDialog extends Dialog {

    private String title;
    private OnClickListener onClickListener;

    public EditDialog(Context context, String title, OnClickListener onClickListener) {
        super(context, R.style.MyDialog);
        this.title = title;
        this.onClickListener = onClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit);
        initViews();
    }

    /**
     * Must run after setContentView, or findViewById finds no views.
     */
    public void initViews() {
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(title);
        findViewById(R.id.dialog_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before dismissing. The listener gets it untrimmed, and possibly
                // empty.
                String text = ((EditText) findViewById(R.id.dialog_edit_et)).getText().toString();
                dismiss();
                onClickListener.onClick(text);
            }
        });
    }

    /**
     * Called once, with the entered line, when the button is pressed.
     */
    public interface OnClickListener {
        void onClick(String string);
    }
}
