/*
 * Dialog for a scanned access point that asks for a password or offers to forget a saved one. The
 * constructor takes the manager, the scan entry and a listener, and puts the ScanResult in the
 * arguments. When the framework re-creates the dialog, onCreate rebuilds the entry from those
 * arguments and fetches the WifiManager again. The view shows the password field only when no
 * network with that SSID is saved, otherwise a forget button and a strength/security line. Connect
 * calls WifiHelper.connectScanned with the typed text.
 */
package com.vallevex.wifione;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallevex.wifione.sdk.WifiHelper;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.FloatLabeledEditText;

/**
 * @Description:输入WiFi密码或者忘记密码的弹框
 */
public class DialogFragmentPwd extends DialogFragment implements View.OnClickListener {
    /**
     * Only its scanResult is used here: for the SSID, level and capabilities.
     */
    private WifiUtils.ApScanEntry network;
    private WifiManager wifiManager;
    private FloatLabeledEditText passwordInput;
    private ConnectListener listener;

    /**
     * The framework re-creates the dialog through this one; onCreate then takes the scan result
     * back from the arguments. The listener is not kept.
     */
    public DialogFragmentPwd() {
    }

    /**
     * network must not be null, since its scanResult is read at once for the arguments.
     */
    public DialogFragmentPwd(WifiManager wifiManager, WifiUtils.ApScanEntry network, ConnectListener listener) {
        this.network = network;
        this.wifiManager = wifiManager;
        this.listener = listener;
        Bundle args = new Bundle();
        args.putParcelable("scanResult", network.scanResult);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // network is null only on the no-argument path, which means re-creation; the entry is then
        // built with null as its second argument.
        if (network == null) {
            network = new WifiUtils.ApScanEntry((ScanResult) getArguments().getParcelable("scanResult"), null);
            wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        }
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_connect_pwd, container, false);
        passwordInput = (FloatLabeledEditText) v.findViewById(R.id.et_pot_pwd);

        v.findViewById(R.id.btn_pot_cnt).setOnClickListener(this);
        v.findViewById(R.id.btn_pot_forget).setOnClickListener(this);
        v.findViewById(R.id.tv_close).setOnClickListener(this);

        TextView title = (TextView) v.findViewById(R.id.tv_pot_title);
        if (network != null) {
            title.setText(network.scanResult.SSID);
        }

        TextView content = (TextView) v.findViewById(R.id.tv_pot_content);

        //判断是否有已保存密码，有则显示忘记密码按钮，隐藏输入框，否则隐藏按钮显示输入框
        if (WifiUtils.hasSavedNetwork(getActivity(), network.scanResult.SSID)) {
            v.findViewById(R.id.btn_pot_forget).setVisibility(View.VISIBLE);
            // With the forget button beside it, connect takes a right-corner background; alone, it
            // takes the full bottom-corners one.
            v.findViewById(R.id.btn_pot_cnt).setBackgroundResource(R.drawable.btn_dlg_bottomrightcorner_sel);
            passwordInput.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.btn_pot_forget).setVisibility(View.GONE);
            v.findViewById(R.id.btn_pot_cnt).setBackgroundResource(R.drawable.btn_dlg_bottomcorners_sel);
            passwordInput.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }

        // Uses the scan's level, not the live connection, and maps it into one of four strength
        // words.
        int signalLevel = WifiManager.calculateSignalLevel(network.scanResult.level, 4);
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
        // The format string gets the strength word first, then the raw capabilities text.
        content.setText(String.format(getActivity().getString(R.string.str_dlgpwdcontent), strengthName, network.scanResult.capabilities));
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getActivity().getResources().getColor(R.color.half_transparent)));
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close:
                dismiss();
                break;
            case R.id.btn_pot_forget:
                // Removes the saved configuration by SSID and closes without trying to connect.
                WifiUtils.removeSavedNetwork(getActivity(), network.scanResult.SSID);
                dismiss();
                break;
            case R.id.btn_pot_cnt:
                // An empty password is refused only while the field is visible; when it is hidden,
                // its text, possibly empty, is still passed to connectScanned.
                if (passwordInput.isShown() && TextUtils.isEmpty(passwordInput.getEditText().getText())) {
                    Toast.makeText(getActivity(), "请输入密码", 1000).show();
                    return;
                }
                // Only a true result notifies listener (if any) and closes the dialog; on false it
                // stays open for another try.
                if (WifiHelper.connectScanned(wifiManager, network.scanResult, passwordInput.getEditText().getText().toString())) {
                    if (listener != null) {
                        listener.onConnected();
                    }
                    dismiss();
                }
            // Reached after a connect attempt whether or not it succeeded; default only breaks.
            default:
                break;
        }
    }

    //连接回调
    public interface ConnectListener {
        void onConnected();
    }

}
