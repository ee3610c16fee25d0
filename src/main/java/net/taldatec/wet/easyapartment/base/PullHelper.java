package net.taldatec.wet.easyapartment.base;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import net.taldatec.wet.easyapartment.R;

/**
 * 下拉刷新与加载更多, PullActivity 和 PullFragment 共用
 */
abstract class PullHelper {
    private View refreshView;
    private View refreshIndicator;
    private View loadingView;
    private boolean refreshing;
    private boolean loading;
    private boolean loadMoreEnabled;
    private boolean pullEnabled = true;
    /**
     * NaN means no start point yet. The next MOVE then records one.
     */
    private float downY = Float.NaN;
    /**
     * Row count at the last load-more. It is -1 while the end is out of view, so reaching it again
     * loads again.
     */
    private int loadedTotal = -1;

    abstract void onRefresh();

    abstract void onLoadingMore();

    /**
     * The view must have a parent. It is moved into a FrameLayout that also holds the indicator,
     * and its touch listener is replaced.
     */
    void setRefreshView(View view) {
        refreshView = view;
        FrameLayout layout = wrap(view);
        layout.setId(R.id.refresh_layout);
        refreshIndicator = new ProgressBar(view.getContext());
        refreshIndicator.setId(R.id.refresh_widget);
        refreshIndicator.setVisibility(View.GONE);
        layout.addView(refreshIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Pull distance is 60dp, e.g. 180px at density 3.
        final float threshold = 60 * view.getResources().getDisplayMetrics().density;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 按下落在子 View 上 (如首页广告) 时列表收不到 DOWN, 从第一个 MOVE 起算
                        if (!isAtTop() || Float.isNaN(downY)) {
                            // While not at the top, the start follows the finger, so distance
                            // counts only from the top.
                            downY = event.getY();
                        } else if (pullEnabled && !refreshing && event.getY() - downY > threshold) {
                            // Reset so one pull triggers one refresh, not one per later MOVE.
                            downY = Float.NaN;
                            setRefreshing(true);
                        }
                        break;
                }
                // Returns false so the view still scrolls normally.
                return false;
            }
        });
        // For lists, any scroll listener set before this is replaced.
        if (view instanceof AbsListView) {
            ((AbsListView) view).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // End not in view, e.g. first 10 + visible 8 < 20 total.
                    if (totalItemCount == 0 || firstVisibleItem + visibleItemCount < totalItemCount) {
                        loadedTotal = -1;
                    } else if (loadMoreEnabled && !loading && !refreshing && totalItemCount != loadedTotal) {
                        // 到达最后一行; 行数未变时不再重复加载
                        loadedTotal = totalItemCount;
                        loading = true;
                        onLoadingMore();
                    }
                }
            });
        }
    }

    private boolean isAtTop() {
        if (refreshView instanceof AbsListView) {
            AbsListView listView = (AbsListView) refreshView;
            // At the top when position 0 is first and its top is not above the padding. An empty
            // list counts as at the top.
            return listView.getFirstVisiblePosition() == 0
                    && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getPaddingTop());
        }
        // Non-list views use their own scroll offset.
        return refreshView.getScrollY() == 0;
    }

    /**
     * The cover is white and clickable so touches do not reach the content. It stays hidden until
     * setViewLoading(true).
     */
    void bindLoadingView(View view) {
        FrameLayout layout = wrap(view);
        layout.setId(R.id.base_content_layout);
        FrameLayout cover = new FrameLayout(view.getContext());
        cover.setId(R.id.loading_img);
        cover.setBackgroundColor(Color.WHITE);
        cover.setClickable(true);
        ProgressBar progressBar = new ProgressBar(view.getContext());
        progressBar.setId(R.id.base_progress);
        cover.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cover.setVisibility(View.GONE);
        layout.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        loadingView = cover;
    }

    // 在原位置用一个 FrameLayout 包住 view
    private static FrameLayout wrap(View view) {
        // Keeps the view's index and layout params so the wrapper takes its place. The view itself
        // fills the wrapper.
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeView(view);
        FrameLayout layout = new FrameLayout(view.getContext());
        layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(layout, index, params);
        return layout;
    }

    void setViewLoading(boolean viewLoading) {
        // Does nothing before bindLoadingView.
        if (loadingView != null) {
            loadingView.setVisibility(viewLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * true calls onRefresh every time, even if already refreshing. While refreshing, pull and
     * load-more are suppressed.
     */
    void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        refreshIndicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        if (refreshing) {
            onRefresh();
        }
    }

    /**
     * Only sets the flag. It never triggers onLoadingMore.
     */
    void setLoading(boolean loading) {
        this.loading = loading;
    }

    void setLoadMoreEnbled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    void setPullEnabled(boolean enabled) {
        pullEnabled = enabled;
    }
}
