package net.taldatec.wet.easyapartment.base;

import android.view.View;

/**
 * Forwards PullHelper callbacks to the overridable onRefresh and onLoadingMore.
 */
public class PullActivity extends BaseActivity {
    private PullHelper pullHelper = new PullHelper() {
        @Override
        void onRefresh() {
            PullActivity.this.onRefresh();
        }

        @Override
        void onLoadingMore() {
            PullActivity.this.onLoadingMore();
        }
    };

    protected void setRefreshView(int id) {
        // Call before setRefreshing, because the refresh indicator is created here.
        pullHelper.setRefreshView(findViewById(id));
    }

    protected void setRefreshView(View view) {
        pullHelper.setRefreshView(view);
    }

    protected void bindLoadingView(View view) {
        pullHelper.bindLoadingView(view);
    }

    protected void setViewLoading(boolean loading) {
        pullHelper.setViewLoading(loading);
    }

    protected void setRefreshing(boolean refreshing) {
        pullHelper.setRefreshing(refreshing);
    }

    protected void setLoading(boolean loading) {
        pullHelper.setLoading(loading);
    }

    protected void setLoadMoreEnbled(boolean enabled) {
        pullHelper.setLoadMoreEnbled(enabled);
    }

    /**
     * Runs when a pull passes the threshold or setRefreshing(true) is called. The subclass ends it
     * with setRefreshing(false).
     */
    protected void onRefresh() {
    }

    /**
     * Call setLoading(false) when done. Until then no further load-more fires.
     */
    protected void onLoadingMore() {
    }
}
