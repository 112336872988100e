/*
 * Login screen fragment: the login button validates the form, then an AsyncTask calls
 * ServerApi.login behind a blocking progress dialog and judges the reply by a token in its data.
 * The register button swaps this fragment for NetFragmentAccountRegister in the same container and
 * hands it the same arguments.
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
 * Mobile login screen. It checks the mobile and password, logs in through ServerApi off the UI
 * thread and finishes the host activity with RESULT_OK once a token arrives.
 */
public class NetFragmentAccountLogin extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.main_account_login,
				container, false);
		rootView.findViewById(R.id.btn_login).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String mobile = ((EditText) rootView
								.findViewById(R.id.et_mobile)).getText()
								.toString();
						String pwd = ((EditText) rootView
								.findViewById(R.id.et_password)).getText()
								.toString();

						// msgid stays 0 only when both checks pass; otherwise it holds the message
						// shown in the toast. The mobile must be exactly 11 characters and the
						// password must not be blank after trimming, though the untrimmed password
						// is what gets sent.
						int msgid = 0;
						if (null == mobile || mobile.length() != 11) {
							msgid = R.string.msg_invalidmobile;
						} else if (null == pwd || pwd.trim().length() == 0) {
							msgid = R.string.msg_emptypassword;
						}
						if (0 == msgid) {
							new AsyncTask<String, Object, ServerApi.ApiResult>() {
								ProgressDialog dialog;

								protected void onPreExecute() {
									// Indeterminate and not cancelable, so back cannot close it
									// while the request runs; onPostExecute dismisses it.
									dialog = ProgressDialog.show(
											getActivity(),
											null,
											getString(R.string.msg_logining),
											true, false);
								}

								protected ServerApi.ApiResult doInBackground(String... params) {
									// params[0] is the mobile and params[1] the password, in the
									// order given to execute.
									return ServerApi.getInstance().login(params[0], params[1]);
								}

								protected void onPostExecute(ServerApi.ApiResult result) {
									dialog.dismiss();
									// Success means the reply data has a token; with a token but
									// no true arg_finishafterlogin argument, nothing further
									// happens here.
									if (result.getData() == null
											|| !result.getData().has("token")) {
										Toast.makeText(getActivity(),
												getString(R.string.msg_loginfailed),
												Toast.LENGTH_LONG).show();
									} else if (null != getArguments()
											&& getArguments().getBoolean(
													"arg_finishafterlogin",
													false)) {
										getActivity().setResult(
												FragmentActivity.RESULT_OK);
										getActivity().finish();
									}
								}
							}.execute(mobile, pwd);
						} else {
							Toast.makeText(getActivity(), getString(msgid),
									Toast.LENGTH_LONG).show();
						}
					}

				});
		rootView.findViewById(R.id.btn_toregister).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Fragment newFragment = new NetFragmentAccountRegister();
						// Sharing the arguments carries arg_finishafterlogin over to the register
						// screen.
						newFragment.setArguments(getArguments());
						// commitAllowingStateLoss lets the swap go through even after the
						// activity's state has been saved.
						getFragmentManager().beginTransaction()
								.replace(R.id.l_content, newFragment)
								.commitAllowingStateLoss();
					}

				});
		return rootView;
	}
}
