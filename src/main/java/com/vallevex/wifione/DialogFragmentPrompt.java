/*
 * Prompt dialog whose message and button label depend on a prompt type read from the arguments.
 * Types 3, 0, 2 and 4 each pick their own string pair; any other value keeps the layout's default
 * texts. Type 3 handles its button inside the dialog; the other types hand it to the listener.
 * Both click paths reset the static isShowing flag before closing.
 */
package com.vallevex.wifione;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vallevex.wifione.utils.MockData;
import com.vallevex.wifione.utils.WifiUtils;

/**
 * @Description:提示弹框：提示用户什么时候需要打开WiFi、什么时候需要认证、什么时候需要登录。
 */
public class DialogFragmentPrompt extends BaseDialogFragment {
	private int promptType;

	/**
	 * Static, so it is shared by all instances. In the shown code it is only cleared, by the two
	 * click paths, not by other ways the dialog can close.
	 */
	public static boolean isShowing = false;

	/**
	 * The framework re-creates the dialog through this one; promptType comes back from the
	 * arguments, the listener does not.
	 */
	public DialogFragmentPrompt() {
	}

	/**
	 * The type goes into the arguments so it comes back after re-creation; the listener is kept
	 * only in this instance.
	 */
	public DialogFragmentPrompt(int promptType, ActionListener ll) {
		Bundle args = new Bundle();
		args.putInt("promptType", promptType);
		setArguments(args);
		this.listener = ll;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must have been set (by the two-argument constructor, or restored with it);
		// without them getArguments() is null and this line throws.
		promptType = getArguments().getInt("promptType");
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.half_transparent)));
		View v = inflater.inflate(R.layout.dialog_prompt, container, false);
		TextView content = (TextView) v.findViewById(R.id.tv_prompt_content);
		Button btn = (Button) v.findViewById(R.id.btn_prompt);

		// The types choose between login, authentication, web login and mobile-data prompts, each
		// with a matching button label.
		if (promptType == 3) {
			content.setText(getActivity().getResources().getString(R.string.str_needloginprompt));
			btn.setText(getActivity().getResources().getString(R.string.str_btnlogin));
		} else if (promptType == 0) {
			content.setText(getActivity().getResources().getString(R.string.str_needauthprompt));
			btn.setText(getActivity().getResources().getString(R.string.str_btnauth));
		} else if (promptType == 2) {
			content.setText(getActivity().getResources().getString(R.string.str_needloginbyweb));
			btn.setText(getActivity().getResources().getString(R.string.str_btnloginbyweb));
		} else if (promptType == 4) {
			content.setText(getActivity().getResources().getString(R.string.str_needmobile));
			btn.setText(getActivity().getResources().getString(R.string.str_promptbtnmobile));
		}
		v.findViewById(R.id.tv_close).setOnClickListener(this);
		btn.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_close:
			isShowing = false;
			dismiss();
			break;
		case R.id.btn_prompt:
			// Type 3 never calls listener: it turns Wi-Fi off, then either stores a mock openid or
			// switches the activity's tab. Other types call listener, which a re-created dialog
			// no longer has.
			if (promptType == 3) {
				WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(false);
				// With mock data on, a fixed openid is stored and the method returns before the
				// tab switch below.
				if (MockData.useMockData) {
					WifiUtils.setLoginOpenid("111111");//Mock Data
					isShowing = false;
					dismiss();
				    return;
				}
				
				((RadioGroup) getActivity().findViewById(R.id.rg_tab)).check(R.id.tab_exchange);
				isShowing = false;
				dismiss();
			} else {
				if (listener != null) {
					listener.onAction();
				}
				isShowing = false;
				dismiss();
			}
			break;
		default:
			break;
		}
	}

}
