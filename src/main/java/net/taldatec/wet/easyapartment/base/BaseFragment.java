package net.taldatec.wet.easyapartment.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    public BaseActivity context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity. Any other host throws ClassCastException here.
        context = (BaseActivity) activity;
    }
}
