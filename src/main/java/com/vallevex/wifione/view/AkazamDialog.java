/*
 * Custom dialog built from the dialog layout: the title and message setters fill views in the
 * inflated content at once, while the button setters only store up to three labels and listeners.
 * On first creation, onCreate turns each stored label into a weighted TextView in the button bar,
 * with thin dividers between them, and installs the content view. Every button carries a
 * ButtonInfo tag and view id 1, so onClick can dismiss the dialog and report the matching
 * DialogInterface button constant. The OK-style and cancel-style setters swap the positive and
 * negative slots by platform level, which changes the side each button appears on.
 */
package com.vallevex.wifione.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallevex.wifione.R;
import com.vallevex.wifione.utils.WifiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AkazamDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * True on API 14 and later; it decides whether OK-style buttons take the negative slot (placed
	 * last, on the right) or the positive slot (placed first).
	 */
	public static final boolean isModernSdk = Build.VERSION.SDK_INT > 13;
	private ChoiceAdapter adapter;
	private DialogInterface.OnClickListener choiceListener;
	private DialogInterface.OnClickListener itemListener;
	private View contentView;
	private LinearLayout buttonBar;

	private CharSequence positiveText;
	private CharSequence negativeText;
	private CharSequence neutralText;

	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private DialogInterface.OnClickListener neutralListener;

	/**
	 * Row that ChoiceAdapter shows as checked; set by onItemClick.
	 */
	private int selectedIndex;

	/**
	 * Pairs a label and listener with the DialogInterface button constant reported on click.
	 */
	static final class ButtonInfo {
		int buttonId;
		CharSequence label;
		DialogInterface.OnClickListener listener;

		ButtonInfo(int button, CharSequence text, DialogInterface.OnClickListener click) {
			buttonId = button;
			label = text;
			listener = click;
		}
	}

	protected void onCreate(Bundle saveInstance) {
		// Buttons are added in positive, neutral, negative order, which is their left-to-right
		// order; a slot with null or empty text gets no button. Example: on API 14+, setOkButton
		// plus setCancelButton gives Cancel then OK.
		List buttons = new ArrayList();

		if (!TextUtils.isEmpty(positiveText)) {
			ButtonInfo info = new ButtonInfo(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
			buttons.add(info);
		}
		if (!TextUtils.isEmpty(neutralText)) {
			ButtonInfo info = new ButtonInfo(DialogInterface.BUTTON_NEUTRAL, neutralText, neutralListener);
			buttons.add(info);
		}
		if (!TextUtils.isEmpty(negativeText)) {
			ButtonInfo info = new ButtonInfo(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
			buttons.add(info);
		}

		if (buttons.size() > 0) {
			contentView.findViewById(R.id.button_split).setVisibility(View.VISIBLE);

			// Zero width with weight 1 splits the bar evenly among the buttons.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
					WifiUtils.dpToPx(40.0F));
			LinearLayout.LayoutParams splitParam = new LinearLayout.LayoutParams(WifiUtils.dpToPx(1.0F),
					WifiUtils.dpToPx(30.0F));
			param.weight = 1.0F;
			for (Iterator iterator = buttons.iterator(); iterator.hasNext();) {
				ButtonInfo button = (ButtonInfo) iterator.next();
				StateListDrawable bg = new StateListDrawable();
				ColorDrawable normal = new ColorDrawable(Color.TRANSPARENT);
				ColorDrawable pressed = new ColorDrawable(-858993460);
				// The pressed state is added first so it matches before the empty catch-all state.
				bg.addState(new int[] { android.R.attr.state_pressed }, pressed);
				bg.addState(new int[0], normal);

				TextView btn = new TextView(getContext());
				btn.setText(button.label);
				btn.setBackgroundDrawable(bg);
				btn.setTextColor(Color.BLACK);
				btn.setGravity(Gravity.CENTER);
				btn.setTag(button);
				// Id 1 routes clicks to the button case in onClick.
				btn.setId(1);
				btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				btn.setOnClickListener(this);

				View split = new View(getContext());
				split.setBackgroundColor(-855638017);

				buttonBar.addView(btn, param);
				buttonBar.addView(split, splitParam);
			}

			buttonBar.setVisibility(View.VISIBLE);
			// A divider follows every button, so the trailing one is removed: two buttons leave
			// button, divider, button.
			buttonBar.removeViewAt(-1 + buttonBar.getChildCount());
		} else {
			contentView.findViewById(R.id.button_split).setVisibility(View.GONE);
		}

		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// onCreate runs on first show, so the button setters must be called before that; the
		// content is wrapped in WRAP_CONTENT params.
		super.setContentView(contentView, layoutParam);
		super.onCreate(saveInstance);
	}

	public AkazamDialog(Context context) {
		super(context, R.style.MyDialog);
		// Inflated here so setters called before show can already fill views.
		contentView = View.inflate(getContext(), R.layout.dialog, null);
		buttonBar = (LinearLayout) contentView.findViewById(R.id.buttons);
	}

	private AkazamDialog setTitleText(String title) {
		TextView v = (TextView) contentView.findViewById(R.id.title);
		v.setVisibility(View.VISIBLE);
		v.setText(title);
		contentView.findViewById(R.id.title_split).setVisibility(View.VISIBLE);
		return this;
	}

	public void setTitle(CharSequence title) {
		// Both overloads route here, showing the title and its divider.
		setTitleText(title.toString());
	}

	public void setTitle(int resID) {
		setTitleText(getContext().getString(resID));
	}

	public final AkazamDialog self() {
		return this;
	}

	public final AkazamDialog setMessage(CharSequence msg) {
		TextView v = (TextView) contentView.findViewById(R.id.message);
		v.setText(msg);
		v.setVisibility(View.VISIBLE);
		return this;
	}

	public void show() {
		super.show();
	}

	/**
	 * setOkButton and setButton write the same slot, so the later call wins; setCancelButton and
	 * setSecondButton share the other slot.
	 */
	public final AkazamDialog setOkButton(DialogInterface.OnClickListener listener) {
		if (isModernSdk) {
			negativeText = getContext().getString(R.string.ok);
			negativeListener = listener;
		} else {
			positiveText = getContext().getString(R.string.ok);
			positiveListener = listener;
		}
		return this;
	}

	public final AkazamDialog setButton(CharSequence title, DialogInterface.OnClickListener listener) {
		if (isModernSdk) {
			negativeText = title;
			negativeListener = listener;
		} else {
			positiveText = title;
			positiveListener = listener;
		}
		return this;
	}

	public final AkazamDialog setCancelButton() {
		if (!isModernSdk) {
			negativeText = getContext().getString(R.string.cancel);
			// A null listener means the button only dismisses.
			negativeListener = null;
		} else {
			positiveText = getContext().getString(R.string.cancel);
			positiveListener = null;
		}
		return this;
	}

	public final AkazamDialog setSecondButton(CharSequence title, DialogInterface.OnClickListener listener) {
		if (!isModernSdk) {
			negativeText = title;
			negativeListener = listener;
		} else {
			positiveText = title;
			positiveListener = listener;
		}
		return this;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case 1:

			ButtonInfo info = ((ButtonInfo) v.getTag());
			// Dismisses before the listener runs; the listener gets the dialog and
			// BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE.
			dismiss();
			if (info.listener != null) {
				info.listener.onClick(this, info.buttonId);
			}
			break;
		case 2:

			// Views with id 2 must carry an Integer index tag; here the listener runs before
			// dismiss, the reverse of case 1.
			int index = ((Integer) v.getTag()).intValue();
			if (choiceListener != null) {
				choiceListener.onClick(this, index);
			}
			dismiss();
			break;
		}

	}

	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Ignored when no adapter is set; otherwise it records the row, redraws the checks and
		// reports the position without dismissing.
		if (adapter != null) {
			selectedIndex = pos;
			adapter.notifyDataSetChanged();
			if (itemListener != null)
				itemListener.onClick(this, pos);
		}
	}

	final class ChoiceAdapter extends ArrayAdapter<CharSequence> {

		AkazamDialog dialog;

		/**
		 * Reuses a recycled row when given one; a row is checked only when its position equals the
		 * dialog's selectedIndex, so dialog must be set before the list is drawn.
		 */
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(), android.R.layout.simple_list_item_multiple_choice, null);
			}

			CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
			text.setChecked(dialog.selectedIndex == position);
			text.setText(getItem(position));

			return convertView;
		}

		protected ChoiceAdapter() {
			super(null, 0);
		}
	}
}
