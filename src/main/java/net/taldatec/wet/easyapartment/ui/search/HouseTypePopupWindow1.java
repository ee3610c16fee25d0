/*
 * Builds a full-width popup with three grids of check boxes and reports their checked items to its
 * own FilterListener on confirm. Each grid uses HouseTypePopupWindow.MyAdapter, so the same rules
 * apply: the null-id entry is exclusive and at least one item stays checked. The first two grids
 * open on the zpfs and js selections passed in, falling back to the null-id entry. The third grid
 * always opens on the null-id entry. Cancel resets each grid to its first item without closing,
 * confirm reports and dismisses, and tapping the empty area dismisses.
 */
package net.taldatec.wet.easyapartment.ui.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.view.CustomTableView;

@SuppressLint("NewApi")
public class HouseTypePopupWindow1 extends PopupWindow {

	private HouseTypePopupWindow.MyAdapter zpfsAdapter;
	private HouseTypePopupWindow.MyAdapter jsAdapter;
	private HouseTypePopupWindow.MyAdapter cztsAdapter;

	@SuppressLint("InflateParams")
	public HouseTypePopupWindow1(final Context context,
			List<SimpleBean> zpfsList, List<SimpleBean> jsList,
			List<SimpleBean> cztsList, ArrayList<SimpleBean> zpfs, ArrayList<SimpleBean> js, final FilterListener listener) {
		View conentView = LayoutInflater.from(context).inflate(
				R.layout.search_housetype1, null);
		setContentView(conentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background drawable is set so that touches outside the popup can dismiss it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		conentView.findViewById(R.id.empty_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		final GridView zpfsGridView = (GridView) conentView
				.findViewById(R.id.search_housetype_zpfs_gv);
		zpfsAdapter = new HouseTypePopupWindow.MyAdapter(context, zpfsList);
		// A null or empty prior selection falls back to the null-id entry, which setCheckedList
		// maps to the list's own null-id item; ids not found in zpfsList are dropped.
		if(zpfs==null||zpfs.isEmpty()){
			zpfs = new ArrayList<SimpleBean>();
			zpfs.add(new SimpleBean(null, "不限"));
		}
		zpfsAdapter.setCheckedList(zpfs);
		final FrameLayout zpfsFrameLayout = (FrameLayout) conentView
				.findViewById(R.id.search_housetype_zpfs_fl);
		zpfsGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Waits for a measured grid so the CustomTableView is built from real
						// width, height, column count and item count. It then unregisters so the
						// view is added once, using the older removal call below API 16.
						if (zpfsGridView.getWidth() > 0) {
							CustomTableView view = new CustomTableView(context,
									zpfsGridView.getWidth(), zpfsGridView
											.getHeight(), zpfsGridView
											.getNumColumns(), zpfsAdapter
											.getCount());
							zpfsFrameLayout.addView(view);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								zpfsGridView
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							else
								zpfsGridView
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
						}
					}
				});
		zpfsGridView.setAdapter(zpfsAdapter);

		// The second grid is bound to the layout's name views and is seeded from js.
		final GridView jsGridView = (GridView) conentView
				.findViewById(R.id.search_housetype_name_gv);
		jsAdapter = new HouseTypePopupWindow.MyAdapter(context, jsList);
		if(js==null||js.isEmpty()){
			js = new ArrayList<SimpleBean>();
			js.add(new SimpleBean(null, "不限"));
		}
		jsAdapter.setCheckedList(js);
		final FrameLayout jsFrameLayout = (FrameLayout) conentView
				.findViewById(R.id.search_housetype_name_fl);
		jsGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (jsGridView.getWidth() > 0) {
							CustomTableView view = new CustomTableView(context,
									jsGridView.getWidth(), jsGridView
											.getHeight(), jsGridView
											.getNumColumns(), jsAdapter
											.getCount());
							jsFrameLayout.addView(view);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								jsGridView
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							else
								jsGridView
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
						}
					}
				});
		jsGridView.setAdapter(jsAdapter);

		final GridView cztsGridView = (GridView) conentView
				.findViewById(R.id.search_housetype_ts_gv);
		// This grid takes no prior selection; its checked list is seeded with the null-id entry
		// below.
		cztsAdapter = new HouseTypePopupWindow.MyAdapter(context, cztsList);
		final FrameLayout cztsFrameLayout = (FrameLayout) conentView
				.findViewById(R.id.search_housetype_ts_fl);
		cztsGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (cztsGridView.getWidth() > 0) {
							CustomTableView view = new CustomTableView(context,
									cztsGridView.getWidth(), cztsGridView
											.getHeight(), cztsGridView
											.getNumColumns(), cztsAdapter
											.getCount());
							cztsFrameLayout.addView(view);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								cztsGridView
										.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							else
								cztsGridView
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
						}
					}
				});
		ArrayList<SimpleBean> cztsChecked = new ArrayList<SimpleBean>();
		cztsChecked.add(new SimpleBean(null, "不限"));
		// The checked list is set before the adapter is attached, so the first draw already shows
		// it.
		cztsAdapter.setCheckedList(cztsChecked);
		cztsGridView.setAdapter(cztsAdapter);

		conentView.findViewById(R.id.search_housetype_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Resets selections only; the popup stays open and nothing is reported.
						zpfsAdapter.reset();
						jsAdapter.reset();
						cztsAdapter.reset();
					}
				});

		conentView.findViewById(R.id.search_housetype_confirm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Passes each adapter's checked list object itself, in zpfs, js, czts
						// order, then closes.
						listener.onComplete(zpfsAdapter.getCheckedList(),
								jsAdapter.getCheckedList(), cztsAdapter.getCheckedList());
						dismiss();
					}
				});

		update();
	}

	/**
	 * Has the same shape as HouseTypePopupWindow.FilterListener but is a separate type, so callers
	 * implement the one for the popup they open.
	 */
	public interface FilterListener {
		void onComplete(ArrayList<SimpleBean> zpfsChecked,
				ArrayList<SimpleBean> jsChecked,
				ArrayList<SimpleBean> cztsChecked);
	}

}
