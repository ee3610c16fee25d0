/*
 * Shows the user's orders as two web pages in a ViewPager, with a two-button RadioGroup acting as
 * tabs and a sliding indicator view under the buttons. Each page is a WebFragment that loads a
 * server address with the device IMEI appended. The pager and the radio group drive each other:
 * selecting a page checks the matching button, and checking a button moves the pager. setIndex and
 * refresh let the host switch tab or reload pages after the view has been created.
 */
package net.taldatec.wet.easyapartment.ui.web;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseFragment;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;
import net.taldatec.wet.easyapartment.ui.me.ViewPagerAdapter;

public class OrderFragment extends BaseFragment {

	private View v;
	private ViewPager viewPager;
	/**
	 * Tab to show. It may be set before the view exists, and onCreateView applies it.
	 */
	private int index;
	/**
	 * Two WebFragments in tab order: index 0 is built from url and index 1 from curl. The list
	 * stays null until onCreateView runs.
	 */
	private ArrayList<Fragment> list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v=LayoutInflater.from(context).inflate(R.layout.order, null);
		((TextView)v.findViewById(R.id.titlelayout_title_tv)).setText("我的订单");
		v.findViewById(R.id.titlelayout_left_btn).setVisibility(View.INVISIBLE);
		// The IMEI is appended directly after imei=, so each page is requested for this device.
		String url="http://mp2.rental.example:80/my/pay?imei=";
		String curl="http://mp2.rental.example:80/my/cpay?imei=";
		String imei=MainActivity.getIMEI(context);
		list=new ArrayList<Fragment>();
		WebFragment fragment=new WebFragment();
		Bundle bundle=new Bundle();
		// showtitle false makes WebFragment hide its own title bar, because this layout has its
		// own title.
		bundle.putBoolean("showtitle", false);
		bundle.putString("url", url+imei);
		fragment.setArguments(bundle);
		list.add(fragment);
		fragment=new WebFragment();
		bundle=new Bundle();
		bundle.putBoolean("showtitle", false);
		bundle.putString("url", curl+imei);
		fragment.setArguments(bundle);
		list.add(fragment);
		final RadioGroup radioGroup = (RadioGroup)v.findViewById(R.id.radiogroup);
		final View view = v.findViewById(R.id.indicate_view);
		DisplayMetrics dm = new DisplayMetrics();  
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		// The indicator is half the screen wide, one slot per tab; on a 1080-pixel-wide screen
		// each slot is 540 pixels.
		final int tabWidth = dm.widthPixels/2;
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
		p.width = tabWidth;
		view.setLayoutParams(p);
		viewPager = (ViewPager)v.findViewById(R.id.viewpager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// Keeps the radio buttons in step with swipes. The group's children must be the
			// buttons, in page order.
			@Override
			public void onPageSelected(int position) {
				((RadioButton)radioGroup.getChildAt(position)).setChecked(true);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
				// Slides the indicator with the swipe. On a 1080-pixel screen, position 0 at
				// offset 0.5 gives a left margin of 540*0 + 540*0.5 = 270 pixels, and position 1
				// at offset 0 gives 540 pixels.
				p.leftMargin = (int) (tabWidth*position+tabWidth*positionOffset);
				view.setLayoutParams(p);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Checking a button moves the pager, and the pager's onPageSelected then checks the same
		// button again. Setting an already checked button fires no new change, so the round trip
		// stops there.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.tab1:
					viewPager.setCurrentItem(0);
					break;
				case R.id.tab2:
					viewPager.setCurrentItem(1);
					break;
				}
			}
		});
		viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager(), list));
		// Applies an index that setIndex stored before the view existed.
		viewPager.setCurrentItem(index);
		return v;
	}	
	
	/**
	 * Before the view exists, this only stores the index. After that, it also moves the pager and
	 * reloads the page at that index. An index outside 0..1 throws from list.get.
	 */
	public void setIndex(int index){
		this.index=index;
		if(viewPager!=null){
			viewPager.setCurrentItem(index);
			((WebFragment)list.get(index)).refresh();
		}
	}
	
	/**
	 * Reloads both pages through WebFragment.refresh. It must be called after onCreateView,
	 * because list is only built there.
	 */
	public void refresh(){
		for (Fragment fragment : list) {
			((WebFragment)fragment).refresh();
		}
	}

}
