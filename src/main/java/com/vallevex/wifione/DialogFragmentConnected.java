/*
 * Dialog showing details of the current Wi-Fi connection: a fixed connected status, the access
 * point's security from WifiUtils, a four-step signal-strength word and the IP address. The action
 * button is shown only when a listener was passed in. Tapping it runs the listener and closes the
 * dialog; the close view only closes it.
 */
package com.vallevex.wifione;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallevex.wifione.utils.WifiUtils;

/**
 * @Description:WiFi连接成功提示弹框
 */
public class DialogFragmentConnected extends BaseDialogFragment {
	private TextView statusText;
	private TextView securityText;
	private TextView strengthText;
	private TextView ipText;

	/**
	 * The framework re-creates the dialog through this one; it has no listener then.
	 */
	public DialogFragmentConnected() {
	}

	/**
	 * The listener lives only in this instance, so after the framework rebuilds the dialog it is
	 * null and the action button is hidden.
	 */
	public DialogFragmentConnected(ActionListener ll) {
		listener = ll;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.half_transparent)));
		View v = inflater.inflate(R.layout.dialog_connected, container, false);
		statusText = (TextView) v.findViewById(R.id.dc_content1);
		securityText = (TextView) v.findViewById(R.id.dc_content2);
		strengthText = (TextView) v.findViewById(R.id.dc_content3);
		ipText = (TextView) v.findViewById(R.id.dc_content4);
		// Hiding the button when there is no listener keeps the dc_btn branch in onClick from
		// calling a null listener.
		if (listener == null) {
			v.findViewById(R.id.dc_btn).setVisibility(View.GONE);
		}else {
			v.findViewById(R.id.dc_btn).setVisibility(View.VISIBLE);
			v.findViewById(R.id.dc_btn).setOnClickListener(this);
		}
		v.findViewById(R.id.tv_close).setOnClickListener(this);

		statusText.setText(getActivity().getResources().getString(R.string.str_connected));
		securityText.setText(WifiUtils.getCurrentApCapabilities());

		WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// With 4 levels, calculateSignalLevel returns 0 to 3, and each value maps to one of the
		// strength strings below, from weakest to strongest.
		int signalLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
		String strengthName = null;
		switch (signalLevel) {
		case 0:
			strengthName = getActivity().getString(R.string.str_weaker);
			break;
		case 1:
			strengthName = getActivity().getString(R.string.str_weak);
			break;
		case 2:
			strengthName = getActivity().getString(R.string.str_strong);
			break;
		case 3:
			strengthName = getActivity().getString(R.string.str_stronger);
			break;
		default:
			break;
		}

		strengthText.setText(strengthName);
		ipText.setText(WifiUtils.getIpAddress());
		
		return v;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_close:
			dismiss();
			break;
		case R.id.dc_btn:
			// After onAction the dialog is closed; the case then falls into default, which only
			// breaks.
			listener.onAction();
			dismiss();
		default:
			break;
		}
	}

}
