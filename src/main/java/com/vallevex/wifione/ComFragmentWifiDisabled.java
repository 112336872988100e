/*
 * Fragment that only inflates a fixed layout; passing false keeps the inflater from attaching the
 * view, which the fragment manager attaches itself.
 */
package com.vallevex.wifione;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 通用的：WiFi未打开导致的无法继续使用本界面功能的提示界面
 */
@Deprecated
public class ComFragmentWifiDisabled extends Fragment {
    public static final String tag = ComFragmentWifiDisabled.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.com_wifidisabled, container, false);
    }
}
