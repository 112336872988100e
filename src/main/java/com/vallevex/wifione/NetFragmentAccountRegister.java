/*
 * Builds the registration form and wires three buttons to it. Register validates the fields, then
 * calls ServerApi.register on an AsyncTask behind a blocking progress dialog and routes by the
 * reply. The SMS-code button checks only the mobile number and asks ServerApi to send a code.
 * Cancel swaps to the login fragment. Every login fragment created here gets this fragment's own
 * arguments, so flags such as arg_finishafterlogin survive the switch.
 */
package com.vallevex.wifione;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.vallevex.wifione.sdk.ServerApi;

/**
 * Registration screen. It checks the mobile, password and SMS code, registers through ServerApi
 * off the UI thread, then, once a token arrives, either finishes the host activity or switches to
 * the login fragment.
 */
public class NetFragmentAccountRegister extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is final so the anonymous listeners can capture it and read the text fields at
		// click time, not when the view is built.
		final View rootView = inflater.inflate(R.layout.main_account_reg,
				container, false);
		rootView.findViewById(R.id.btn_register).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String mobile = ((EditText) rootView
								.findViewById(R.id.et_mobile)).getText()
								.toString();
						String pwd = ((EditText) rootView
								.findViewById(R.id.et_password)).getText()
								.toString();
						String smscode = ((EditText) rootView
								.findViewById(R.id.et_smscode)).getText()
								.toString();

						// msgid stays 0 only if every check passes. The checks run in order, so
						// only the first failing field is reported; for example, a 10-digit mobile
						// shows msg_invalidmobile even when the password is also empty.
						int msgid = 0;
						// The mobile number is checked only by exact untrimmed length 11, while
						// the password and SMS code just need one non-space character.
						if (null == mobile || mobile.length() != 11) {
							msgid = R.string.msg_invalidmobile;
						} else if (null == pwd || pwd.trim().length() == 0) {
							msgid = R.string.msg_emptypassword;
						} else if (null == smscode
								|| smscode.trim().length() == 0) {
							msgid = R.string.msg_emptysmscode;
						}
						if (0 == msgid) {
							// The three values passed to execute arrive in doInBackground as
							// params[0], params[1] and params[2] in the same order: mobile,
							// password, SMS code.
							new AsyncTask<String, Object, ServerApi.ApiResult>() {
								ProgressDialog dialog;

								protected void onPreExecute() {
									// The dialog is indeterminate and not cancelable, so the user
									// cannot start a second request until onPostExecute dismisses
									// it.
									dialog = ProgressDialog.show(
											getActivity(),
											null,
											getString(R.string.msg_logining),
											true, false);
								}

								// This runs on a worker thread, keeping the network call off the
								// UI thread.
								protected ServerApi.ApiResult doInBackground(String... params) {
									return ServerApi.getInstance().register(params[0], params[1], params[2]);
								}

								protected void onPostExecute(ServerApi.ApiResult result) {
									dialog.dismiss();
									// A reply without data.token is a failed registration, and the
									// screen stays. Otherwise, with no arguments, or
									// arg_finishafterlogin false, control falls through to the
									// login fragment.
									if (result.getData() == null
											|| !result.getData().has("token")) {
										Toast.makeText(getActivity(),
												getString(R.string.msg_regfailed),
												Toast.LENGTH_LONG).show();
									} else if (null != getArguments()
											&& getArguments().getBoolean(
													"arg_finishafterlogin",
													false)) {
										// RESULT_OK tells whatever started this activity for a
										// result that registration produced a token.
										getActivity().setResult(
												FragmentActivity.RESULT_OK);
										getActivity().finish();
									} else {
										Fragment newFragment = new NetFragmentAccountLogin();
										newFragment
												.setArguments(getArguments());
										// commitAllowingStateLoss lets the swap go through even
										// after the activity has saved its state.
										getFragmentManager()
												.beginTransaction()
												.replace(R.id.l_content,
														newFragment)
												.commitAllowingStateLoss();
									}
								}
							}.execute(mobile, pwd, smscode);
						} else {
							Toast.makeText(getActivity(), getString(msgid),
									Toast.LENGTH_LONG).show();
						}
					}

				});
		// Cancel performs the same swap as a successful registration, without contacting the
		// server, and keeps the arguments.
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Fragment newFragment = new NetFragmentAccountLogin();
						newFragment.setArguments(getArguments());
						getFragmentManager().beginTransaction()
								.replace(R.id.l_content, newFragment)
								.commitAllowingStateLoss();
					}

				});
		rootView.findViewById(R.id.btn_smscode).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String mobile = ((EditText) rootView
								.findViewById(R.id.et_mobile)).getText()
								.toString();
						if (null == mobile || mobile.length() != 11) {
							Toast.makeText(getActivity(),
									getString(R.string.msg_invalidmobile),
									Toast.LENGTH_LONG).show();
						} else {
							new AsyncTask<String, Object, Object>() {
								ProgressDialog dialog;

								protected void onPreExecute() {
									dialog = ProgressDialog.show(
											getActivity(),
											null,
											getString(R.string.msg_loading),
											true, false);
								}

								// The reply from requestCode is not inspected; onPostExecute shows
								// msg_smssend whatever comes back.
								protected Object doInBackground(String... params) {
									return ServerApi.getInstance().requestCode(params[0]);
								}

								protected void onPostExecute(Object result) {
									dialog.dismiss();
									Toast.makeText(getActivity(),
											getString(R.string.msg_smssend),
											Toast.LENGTH_LONG).show();
								}
							}.execute(mobile);
						}
					}

				});
		return rootView;
	}
}
