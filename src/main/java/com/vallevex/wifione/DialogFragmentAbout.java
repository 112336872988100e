/*
 * Frameless, translucent dialog that shows a version line and closes from its close button. The
 * window background is set to a half-transparent color once the view is created.
 */
package com.vallevex.wifione;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * @Description:关于弹框
 */
public class DialogFragmentAbout extends DialogFragment implements View.OnClickListener {
	private AboutCallback callback = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_connect_about, container, false);
		v.findViewById(R.id.tv_close).setOnClickListener(this);
		TextView tv = (TextView) v.findViewById(R.id.about_version);
		// The label is the resource prefix followed by the app version name.
		tv.setText(getActivity().getString(R.string.str_about_ver) + com.akazam.android.common.utils.AppUtils.getVersionName(getActivity()));
		// Runs during onCreateView, when a dialog-mode fragment already has its Dialog.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.half_transparent)));
		return v;
	}

	@Override
	public void onClick(View v) {
		// Only the close view has this listener, so any other id falls through to default and does
		// nothing.
		switch (v.getId()) {
		case R.id.tv_close:
			dismiss();
			break;
		default:
			break;
		}
	}

	public interface AboutCallback {
		;
	}

}
