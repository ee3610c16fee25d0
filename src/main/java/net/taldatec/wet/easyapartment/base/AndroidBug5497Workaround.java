package net.taldatec.wet.easyapartment.base;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 全屏/沉浸式下 adjustResize 无效的补救: 按可见区域调整内容高度, 使内容留在软键盘之上
 */
public class AndroidBug5497Workaround {
    private static AndroidBug5497Workaround instance;

    private Activity activity;
    private View childOfContent;
    private int usableHeightPrevious;
    private ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            possiblyResizeChildOfContent();
        }
    };

    /**
     * The instance is reused only for the same activity. A different activity gets a fresh
     * instance bound to its own content child.
     */
    public static AndroidBug5497Workaround getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new AndroidBug5497Workaround(activity);
        }
        return instance;
    }

    /**
     * Must run after setContentView. Before that, the content frame has no child at index 0.
     */
    private AndroidBug5497Workaround(Activity activity) {
        this.activity = activity;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
    }

    public void setListener() {
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public void removeListener() {
        childOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        // Clearing instance makes the next getInstance build a new one, even for the same
        // activity.
        instance = null;
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        // Acts only when the visible height changes. The layout pass started by requestLayout then
        // leaves the height unchanged and stops here.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = childOfContent.getRootView().getHeight();
            ViewGroup.LayoutParams params = childOfContent.getLayoutParams();
            // The keyboard counts as up when it hides more than a quarter of the root. For
            // example, root 1920 and visible 1100 give a gap of 820 > 480, so the height becomes
            // 1100.
            if (usableHeightSansKeyboard - usableHeightNow > usableHeightSansKeyboard / 4) {
                // 软键盘弹出
                params.height = usableHeightNow;
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
