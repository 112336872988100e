/*
 * Shows a full-screen translucent confirm dialog with a prompt, a close control and a confirm
 * button. The prompt travels in the argument bundle: setPrompt writes it, onCreate reads it back
 * and onCreateView puts it into the text view. Close only dismisses, while confirm first runs the
 * inherited listener.
 */
package com.vallevex.wifione;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * @Description:确认弹框：确定后执行 listener 并关闭。
 */
public class DialogFragmentConfirm extends BaseDialogFragment {
	private String prompt;

	/**
	 * The framework re-creates the dialog through this one; prompt comes back from the arguments,
	 * the listener does not.
	 */
	public DialogFragmentConfirm() {
	}

	/**
	 * listener is a field inherited from BaseDialogFragment. The empty bundle made here is what
	 * setPrompt writes into, so setPrompt must be called after this constructor.
	 */
	public DialogFragmentConfirm(ActionListener ll) {
		this.listener = ll;
		setArguments(new Bundle());
	}

	public void setPrompt(String prompt) {
		getArguments().putString("prompt", prompt);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prompt = getArguments().getString("prompt");
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The window behind the dialog's own view is filled with the half_transparent color, which
		// together with STYLE_NO_FRAME gives a dimmed full-screen backdrop.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.half_transparent)));
		View v = inflater.inflate(R.layout.dialog_confirm, container, false);
		((TextView) v.findViewById(R.id.tv_confirm_content)).setText(prompt);
		v.findViewById(R.id.tv_close).setOnClickListener(this);
		v.findViewById(R.id.btn_confirm).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_close:
			dismiss();
			break;
		case R.id.btn_confirm:
			// A dialog re-created by the framework has no listener, so in that case confirm only
			// closes it.
			if (listener != null) {
				listener.onAction();
			}
			dismiss();
			break;
		default:
			break;
		}
	}

}
