/*
 * Shows the password-reset layout. Its one wired button, btn_register, replaces the l_content
 * container with a fresh instance of this same fragment, and no arguments are passed to it.
 */
package com.vallevex.wifione;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NetFragmentAccountResetpwd extends Fragment implements
		View.OnClickListener {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.main_account_resetpwd,
				container, false);
		// The fragment acts as its own listener, and only btn_register is registered, so onClick
		// always sees that id.
		rootView.findViewById(R.id.btn_register).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (v.getId() == R.id.btn_register) {
			Fragment newFragment = new NetFragmentAccountResetpwd();
			ft.replace(R.id.l_content, newFragment);
		}
		ft.commitAllowingStateLoss();
	}

}
