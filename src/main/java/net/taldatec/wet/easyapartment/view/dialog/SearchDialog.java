package net.taldatec.wet.easyapartment.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.taldatec.wet.easyapartment.R;

/**
 * 输入搜索关键字
 */
public class SearchDialog extends Dialog {

    private String text;
    private OnBackListener onBackListener;

    public SearchDialog(Context context, String text, OnBackListener onBackListener) {
        super(context, R.style.dialog_full);
        this.text = text;
        this.onBackListener = onBackListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_dialog);
        final EditText editText = (EditText) findViewById(R.id.search_date_keywords);
        editText.setText(text);
        // Puts the cursor after the prefilled text, so typing appends to it.
        editText.setSelection(editText.getText().length());
        findViewById(R.id.search_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(editText.getText().toString().trim());
            }
        });
        // Any editor action submits, not only search. Returning true consumes the action, so its
        // default handling does not run.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                back(editText.getText().toString().trim());
                return true;
            }
        });

    }

    /**
     * Both paths pass trimmed text, which may be empty. The listener is called after dismiss.
     */
    private void back(String text) {
        dismiss();
        onBackListener.onBack(text);
    }

    public interface OnBackListener {
        void onBack(String text);
    }
}
