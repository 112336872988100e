/*
 * Hosts a NetFragmentAccountLogin in l_content, passing arg_finishafterlogin as true in its
 * arguments.
 */
package com.vallevex.wifione;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class LoginActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        NetFragmentAccountLogin fragmentLogin = new NetFragmentAccountLogin();
        Bundle params = new Bundle();
        params.putBoolean("arg_finishafterlogin", true);
        fragmentLogin.setArguments(params);

        // commitAllowingStateLoss still commits after the activity's state has been saved, where
        // commit would throw.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.l_content, fragmentLogin).commitAllowingStateLoss();
    }

}
