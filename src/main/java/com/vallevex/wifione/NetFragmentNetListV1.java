/*
 * Shows nearby Wi-Fi networks in an always-expanded list, with a status strip (MyNetStateLayoutV1)
 * above it for the current connection's login state. onResume binds CoreService, registers one
 * receiver for system Wi-Fi broadcasts and CoreService broadcasts, and starts a scan timer.
 * onPause undoes all three, so the two callbacks must stay paired. Scan results reach the adapter
 * from the receiver or from the pull-to-refresh task, and a connection change runs checkNetState,
 * whose background probe posts message 0 to the handler that picks a strip state. Row taps, strip
 * taps and menu actions call coreBinder.dial, and a strip state callback drives the shared
 * BeanCountdownManager countdown that may log off or disconnect.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallevex.wifione.adapter.WifiNetworkListAdapter;
import com.vallevex.wifione.expandlistview.CustomExpandableListView;
import com.vallevex.wifione.expandlistview.PullToRefreshBase;
import com.vallevex.wifione.expandlistview.PullToRefreshScrollView;
import com.vallevex.wifione.sdk.CoreService;
import com.vallevex.wifione.sdk.Session;
import com.vallevex.wifione.sdk.WifiHelper;
import com.vallevex.wifione.utils.BeanCountdownManager;
import com.vallevex.wifione.utils.Logger;
import com.vallevex.wifione.utils.MockData;
import com.vallevex.wifione.utils.WifiUtils;
import com.vallevex.wifione.view.MyNetStateLayoutV1;
import com.vallevex.wifione.view.WiFiDisableLayout;

import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * List child taps come back to onChildClick because the fragment registers itself as the list's
 * child click listener in onCreateView.
 */
public class NetFragmentNetListV1 extends Fragment implements ExpandableListView.OnChildClickListener {
    private CustomExpandableListView listView;
    /**
     * The refreshable view inside refreshView; after a connect attempt or a tap on the current
     * network it is scrolled back to the top so the status strip is in sight.
     */
    private ScrollView scrollView;

    /**
     * Built with this fragment's handler, so it can post messages such as 72 back here;
     * updateNetworks returns whether any networks were found.
     */
    private WifiNetworkListAdapter adapter;

    /**
     * 用于刷新
     */
    private PullToRefreshScrollView refreshView;
    /**
     * Cached across onCreateView calls: inflation and every listener setup run only the first
     * time, and later calls only detach it from its old parent.
     */
    private View rootView;

    WifiManager wifiManager;
    MyNetStateLayoutV1 netStateLayout;
    private LinearLayout noFreeWifiLayout;

    private WiFiDisableLayout wifiDisableLayout;

    /**
     * Null until CoreService binds and onServiceConnected stores the binder, so the dial paths
     * test it before calling.
     */
    Session coreBinder;

    /**
     * The SSID last probed by checkNetState or last tapped in the list. It is the dial target for
     * the strip tap and for a successful login, and it is compared against the live SSID to notice
     * a network change and to ignore taps on the current row.
     */
    private String currentSsid;
    /**
     * A cancelled Timer cannot be scheduled again, so onResume makes a new one each time and
     * onPause cancels it.
     */
    private Timer scanTimer;
    // 上次扫描的时间
    private long lastScanTime = 0;

    /**
     * Created anew in each onResume; the same object must reach unbindService in onPause.
     */
    private ServiceConnection serviceConnection = null;

    DialogFragmentShare shareDialog;

    private ProgressDialog progressDialog = null;

    /**
     * Last network state seen in NETWORK_STATE_CHANGED broadcasts. It starts as UNKNOWN, so the
     * first real state is always acted on, and a repeated state is ignored.
     */
    private NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so the
     * probe thread and ScanTask post their UI work here instead of touching views themselves.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Message codes: 0 is a probe result from checkNetState with an Integer in obj, 1
            // reloads scan results for pull-to-refresh, MSG_PORTAL_PASSED and MSG_PORTAL_NEED_AUTH
            // pick strip states, and 72 carries an Integer that toggles the no-free-wifi banner.
            switch (msg.what) {
                case 0:
                    // The SSID is read again from WifiManager, not from currentSsid, so the branch
                    // below follows the network that is actually connected when the probe result
                    // arrives.
                    String ssid = WifiUtils.unquoteSsid(wifiManager.getConnectionInfo().getSSID());
                    int code = (Integer) msg.obj;
                    // An SSID with a WifiHelper entry takes this branch. Probe code 0 reports and
                    // sets state 6, code -1 sets state 4, and any other code depends on whether a
                    // login openid exists.
                    if (WifiHelper.findEntry(ssid) != null) {
                        if (code == 0) {
                            // The handler and MSG_PORTAL_PASSED are handed to executeReport; the
                            // MSG_PORTAL_PASSED case of this switch also sets state 6.
                            BeanCountdownManager.getInstance().executeReport(handler, NetFragmentNetListV1.MSG_PORTAL_PASSED, "NFN_MSG_CONNECTED_CHECKED");
                            netStateLayout.setState(6);
                        } else if (code == -1) {
                            netStateLayout.setState(4);
                        } else {
                            // With no stored openid, prompt dialog type 3 is shown and state 12
                            // set. The static isShowing flag keeps a second probe result from
                            // stacking another prompt while one is marked as showing.
                            if (TextUtils.isEmpty(WifiUtils.getLoginOpenid())) {
                                if (!DialogFragmentPrompt.isShowing) {
                                    DialogFragmentPrompt df = new DialogFragmentPrompt(3, null);
                                    df.show(getFragmentManager(), "dialog");
                                    DialogFragmentPrompt.isShowing = true;
                                }
                                netStateLayout.setState(12);
                            } else {
                                BeanCountdownManager.getInstance().executeReport(handler, NetFragmentNetListV1.MSG_PORTAL_NEED_AUTH, "NFN_MSG_CONNECTED_CHECKED");
                                netStateLayout.setState(4);
                            }
                        }
                    } else {
                        // For an SSID without a WifiHelper entry, probe code 40000 is reported and
                        // gives state 5, code 0 gives state 6, and every other code gives state
                        // 11.
                        if (code == 40000) {
                            if (MainActivity.reportService != null) {
                                MainActivity.reportService.report("登录", 20320);
                            }
                            netStateLayout.setState(5);
                        } else if (code == 0) {
                            netStateLayout.setState(6);
                        } else {
                            netStateLayout.setState(11);
                        }
                    }
                    break;
                case 1:
                    if (wifiManager != null) {
                        // Same update as the receiver's scan-results path. Groups are expanded
                        // again after each update because a rebuilt adapter may have new groups,
                        // and collapsing is blocked by the group click listener.
                        boolean found = adapter.updateNetworks(wifiManager.getScanResults());
                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                            listView.expandGroup(i);
                        }
                        if (found) {
                            // getView() returns null once the fragment's view is gone; the
                            // resulting exception is swallowed so a late message cannot crash the
                            // app.
                            try {
                                getView().findViewById(R.id.l_noaps).setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                            try {
                                getView().findViewById(R.id.l_searching).setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                getView().findViewById(R.id.l_noaps).setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
                case MSG_PORTAL_PASSED:
                    netStateLayout.setState(6);
                    break;
                case MSG_PORTAL_NEED_AUTH:
                    // The strip shows state 4 when BeanCountdownManager reports enough beans, and
                    // state 7 otherwise.
                    if (BeanCountdownManager.getInstance().isBeansEnough()) {
                        netStateLayout.setState(4);
                    } else {
                        netStateLayout.setState(7);
                    }
                    break;
                case 72:
                    int result = (Integer) msg.obj;
                    // An obj of -1 shows the sticky no-free-wifi banner; any other value hides it.
                    if (result == -1) {
                        noFreeWifiLayout.setVisibility(View.VISIBLE);
                    } else {
                        noFreeWifiLayout.setVisibility(View.GONE);
                    }
                default:
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the LoginActivity launch from a strip tap in auth state 3; after a
        // successful login the last probed SSID is dialed.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && coreBinder != null) {
            coreBinder.dial(currentSsid, null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.debug("Aysen", "onHiddenChanged");
        super.onHiddenChanged(hidden);
        // Each show or hide resets the list scroll to the top.
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
        // On becoming visible, the connection is probed again only if the live SSID differs from
        // the last probed one. A null currentSsid (nothing probed yet) or a null live SSID skips
        // the probe.
        if (hidden == false) {
            String ssid = WifiUtils.getCurrentSsid();
            if (currentSsid != null && ssid != null && !currentSsid.equals(ssid)) {
                checkNetState(ssid);
            }
        }
    }

    @Override
    public void onResume() {
        Logger.debug("Aysen", "onResume");
        //绑定CoreService
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast relies on CoreService returning a Session as its binder.
                coreBinder = (Session) service;
                // When the service is already connected, a synthetic CoreService broadcast
                // (event_wifidial, code 0) is fed straight into the receiver. The UI then reaches
                // state 6 and reports the login without waiting for a real broadcast.
                if (coreBinder.isConnected()) {
                    Intent intent = new Intent("com.vallevex.wifione.sdk.CoreService.BROADCAST");
                    intent.putExtra("extra_event", "event_wifidial");
                    intent.putExtra("extra_code", 0);
                    wifiReceiver.onReceive(getActivity(), intent);
                }
            }
        };
        // BIND_AUTO_CREATE starts CoreService if it is not already running; the connection
        // callback above then delivers the binder asynchronously.
        getActivity().bindService(new Intent(getActivity(), CoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receiver
        IntentFilter statusIntentFilter = new IntentFilter();
        // Every action added here is handled by one branch of wifiReceiver.onReceive, which
        // dispatches on the action string.
        statusIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        statusIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        statusIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        statusIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        statusIntentFilter.addAction("com.vallevex.wifione.sdk.CoreService.BROADCAST");

        // Must stay paired with unregisterReceiver in onPause. Unregistering a receiver that was
        // never registered throws IllegalArgumentException. Where the system has the flag (API
        // 33+), it is not exported: only the system and this app's CoreService reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(wifiReceiver, statusIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(wifiReceiver, statusIntentFilter);
        }
        // The Timer thread ticks at once and then every second, but it scans only if more than
        // 5000 ms have passed since the last scan. Because lastScanTime starts at 0, the first
        // tick scans; after a scan at t=0 the tick at t=5000 sees exactly 5000, which is not
        // greater, so the next scan runs at about t=6000.
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastScanTime > 5 * 1000) {
                    wifiManager.startScan();
                    lastScanTime = System.currentTimeMillis();
                }
            }
        }, 0, 1000);

        // Same change check as in onHiddenChanged, covering a network switch that happened while
        // the fragment was paused.
        String ssid = WifiUtils.getCurrentSsid();
        if (currentSsid != null && ssid != null && !currentSsid.equals(ssid)) {
            checkNetState(ssid);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Reverses onResume: stops the scan timer, unregisters the receiver and unbinds the
        // service, then clears the strip's listeners.
        scanTimer.cancel();
        getActivity().unregisterReceiver(wifiReceiver);
        getActivity().unbindService(serviceConnection);
        netStateLayout.clearListeners();
        // An open share dialog is dismissed, and the field is cleared so that a later state change
        // in onStateChanged may create a fresh one.
        if (shareDialog != null && DialogFragmentShare.sharing) {
            shareDialog.dismiss();
            shareDialog = null;

        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Backs pull-to-refresh. In the background it posts message 1 so the handler reloads the
     * latest scan results on the UI thread, then holds for two seconds, after which onPostExecute
     * ends the refresh indicator on the UI thread.
     */
    final class ScanTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected final String[] doInBackground(Void... params) {
            return this.scan();
        }

        @Override
        protected final void onPostExecute(String[] results) {
            // Runs on the UI thread, as onRefreshComplete touches the pull-to-refresh view.
            refreshView.onRefreshComplete();
            super.onPostExecute(results);

        }

        private String[] scan() {

            // Only the message is sent from the worker thread; the adapter update happens in the
            // handler's case 1.
            handler.sendEmptyMessage(1);

            try {
                // The pause keeps the refresh indicator up for two seconds; an interrupt just ends
                // it sooner.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched on every onCreateView, before onResume's timer and receiver use it.
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

        // The first call builds the view tree and wires every listener; later calls take the else
        // branch and reuse the cached tree.
        if (rootView == null) {
            rootView = View.inflate(getActivity(), R.layout.main_net_wifilist, null);
            rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            refreshView = (PullToRefreshScrollView) rootView.findViewById(R.id.pull_refresh_scrollview);
            // 设置 刷新监听事件
            refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                @Override
                public final void onRefresh() {
                    // 下拉刷新
                    new ScanTask().execute();
                }
            });
            scrollView = refreshView.getRefreshableView();
            listView = (CustomExpandableListView) rootView.findViewById(android.R.id.list);
            listView.setGroupIndicator(null);//去除group默认的'向下的箭头
            adapter = new WifiNetworkListAdapter(getActivity(), handler);
            // The adapter is installed before the listeners below so that the first scan result
            // can fill the list at once.
            listView.setAdapter(adapter);
            // Groups are expanded after each updateNetworks, and the group click listener below
            // keeps them from collapsing.
            //防止点击group时收缩
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                    return true;//防止点击group时收缩;
                }
            });
            // wifiDisableLayout is still null here, so this call requests a scan only when Wi-Fi
            // is on; the two layouts are toggled when the receiver handles a WIFI_STATE_CHANGED
            // broadcast.
            handleWifiState(wifiManager.getWifiState());
            listView.setOnChildClickListener(this);

            netStateLayout = (MyNetStateLayoutV1) rootView.findViewById(R.id.net_state_layout);
            noFreeWifiLayout = (LinearLayout) rootView.findViewById(R.id.sticky_no_free_wifi);
            wifiDisableLayout = (WiFiDisableLayout) rootView.findViewById(R.id.wifidisable_layout);

            noFreeWifiLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The banner switches the host activity's tab group to the nearby tab, so the
                    // host layout must contain rg_tab.
                    RadioGroup tabRG = (RadioGroup) getActivity().findViewById(R.id.rg_tab);
                    tabRG.check(R.id.tab_nearby);
                }

            });

            // A tap acts by the strip's auth state: 0 need auth, 2 web portal, 3 need login.
            netStateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (netStateLayout.getAuthState()) {
                        case 0:
                            if (coreBinder != null) {
                                coreBinder.dial(currentSsid, null);
                            }
                            break;
                        case 2:
                            // Auth state 2 opens a fixed web page in the browser through
                            // ACTION_VIEW.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.baidu.com")));
                            break;
                        case 3:
                            // The result comes back to onActivityResult with request code 0.
                            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 0);
                            break;
                        default:
                            break;
                    }
                }
            });

            netStateLayout.setMoreClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup and its menu are built anew on each tap, so item visibility
                    // reflects the connection at the moment of the tap.
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_main, popup.getMenu());
                    // This local reads the live SSID and shadows the field of the same name.
                    String currentSsid = WifiUtils.unquoteSsid(wifiManager.getConnectionInfo().getSSID());
                    if (WifiHelper.findEntry(currentSsid) != null) {
                        // Turn-off and log-off menu items are shown only for a known SSID while
                        // the service is connected.
                        if (coreBinder != null && coreBinder.isConnected()) {
                            popup.getMenu().findItem(R.id.pmi_turnoffapp).setVisible(true);
                            popup.getMenu().findItem(R.id.pmi_logoff).setVisible(true);
                        }
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public final boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                // Reporting opens ReportPirorSpotsActivity and needs no connection
                                // state.
                                case R.id.pmi_reportpiror:
                                    Intent intent = new Intent(getActivity(), ReportPirorSpotsActivity.class);
                                    startActivity(intent);
                                    break;
                                case R.id.pmi_logoff:

                                    // On confirm the SSID is read again, since the connection may
                                    // have changed while the dialog was open; log-off is a dial
                                    // call on that SSID.
                                    DialogFragmentConfirm dialog = new DialogFragmentConfirm(new BaseDialogFragment.ActionListener() {
                                        @Override
                                        public final void onAction() {
                                            String currentSsid = WifiUtils.unquoteSsid(wifiManager.getConnectionInfo().getSSID());
                                            if (WifiHelper.findEntry(currentSsid) != null) {
                                                if (coreBinder != null) {
                                                    coreBinder.dial(currentSsid, null);
                                                }

                                            }
                                        }
                                    });
                                    dialog.setPrompt(getString(R.string.net_logoff_prompt));
                                    dialog.show(getFragmentManager(), "dialog");

                                    break;
                                case R.id.pmi_turnoffapp:
                                    // On confirm, turning off reports code 11009 and then calls
                                    // disconnect(true) on the host activity's core service; the
                                    // cast requires the host to be MainActivity.
                                    DialogFragmentConfirm turnOffDialog = new DialogFragmentConfirm(new BaseDialogFragment.ActionListener() {
                                        @Override
                                        public final void onAction() {
                                            if (MainActivity.reportService != null) {
                                                MainActivity.reportService.report("登出", 11009);
                                            }
                                            ((MainActivity) getActivity()).getCoreService().disconnect(true);
                                        }
                                    });
                                    turnOffDialog.setPrompt(getString(R.string.net_turnoffapp_prompt));
                                    turnOffDialog.show(getFragmentManager(), "dialog");
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            // Runs on each strip state change once the binder exists: it fetches the open ad, and
            // for an auth AP it starts the bean countdown, installs the tick callback and may show
            // the share dialog.
            netStateLayout.setStateCallback(new MyNetStateLayoutV1.StateCallback() {
                @Override
                public void onStateChanged() {
                    if (coreBinder != null) {
                        coreBinder.fetchOpenAd();
                        //如果是授权ap，应开始倒计时
                        if (WifiUtils.isAuthAp()) {
                            BeanCountdownManager.getInstance().startCountdown();
                            // Returns at once while no listener is set on the countdown manager.
                            // When the bean count is above the stored score outside mock mode,
                            // beans are clamped to the score, the listener is told, the countdown
                            // restarts and status goes back to 0.
                            BeanCountdownManager.getInstance().setCallback(new BeanCountdownManager.CountdownCallback() {
                                @Override
                                public void onFinished() {
                                    if (BeanCountdownManager.getInstance().getListener() == null) {
                                        return;
                                    }
                                    if (BeanCountdownManager.getInstance().getBeans() > WifiUtils.getScore() && (!MockData.useMockData)) {
                                        BeanCountdownManager.getInstance().setBeans(WifiUtils.getScore());
                                        BeanCountdownManager.getInstance().getListener()
                                                .onCountChanged(BeanCountdownManager.getInstance().getBeans());
                                        BeanCountdownManager.getInstance().startCountdown();
                                        BeanCountdownManager.getInstance().setStatus(0);
                                    }
                                    // A start time of 0 or less counts as unset, which covers a
                                    // missing saved value, and is replaced by the current time.
                                    if (BeanCountdownManager.getInstance().getStartTime() <= 0) {
                                        BeanCountdownManager.getInstance().setStartTime(System.currentTimeMillis());
                                    }
                                    BeanCountdownManager.getInstance().getListener()
                                            .onTimeChanged(BeanCountdownManager.getInstance().getRemainingTimeMs());
                                    // status counts calls to this callback. From 0, the 61st call
                                    // finds 60, resets it to 1 and, for an entry whose feature is
                                    // not 0, reloads beans from getAvailableBeans; after that the
                                    // reload falls on every 60th call.
                                    int status = BeanCountdownManager.getInstance().getStatus();
                                    if (status == 60) {
                                        BeanCountdownManager.getInstance().setStatus(1);
                                        if (WifiHelper.findEntry(WifiUtils.getCurrentSsid()).getFeature() != 0) {
                                            BeanCountdownManager.getInstance().setBeans(BeanCountdownManager.getInstance().getAvailableBeans());
                                            BeanCountdownManager.getInstance().getListener()
                                                    .onCountChanged(BeanCountdownManager.getInstance().getBeans());
                                        }
                                    } else {
                                        BeanCountdownManager.getInstance().setStatus(status + 1);
                                    }

                                    BeanCountdownManager.getInstance().refreshRemainingTime();

                                    // 判断是否需要预先登出
                                    if (coreBinder != null && coreBinder.isConnected() && BeanCountdownManager.getInstance().isAlmostExpired() && WifiHelper.findEntry(WifiUtils.getCurrentSsid()).getFeature() != 0) {
                                        if (MainActivity.reportService != null) {
                                            MainActivity.reportService.report("登出", 11007);
                                        }
                                        String currentSsid = WifiUtils.unquoteSsid(wifiManager.getConnectionInfo().getSSID());
                                        if (WifiHelper.findEntry(currentSsid) != null) {
                                            coreBinder.dial(currentSsid, null);
                                        }
                                    } else if (coreBinder != null && coreBinder.isConnected() && !BeanCountdownManager.getInstance().isBeansEnough() && WifiHelper.findEntry(WifiUtils.getCurrentSsid()).getFeature() != 0) {
                                        Logger.debug("Aysen", "beans is not enough");
                                        if (MainActivity.reportService != null) {
                                            MainActivity.reportService.report("登出", 11008);
                                        }
                                        ((MainActivity) getActivity()).getCoreService().disconnect(true);
                                    }
                                }
                            });
                            // The share dialog appears at most once at a time, and only when the
                            // current SSID differs from DialogFragmentShare.sharedSsid.
                            if (!DialogFragmentShare.sharing) {
                                if (!DialogFragmentShare.sharedSsid.equals(WifiUtils.getCurrentSsid())) {
                                    if (shareDialog == null) {
                                        shareDialog = new DialogFragmentShare();
                                        shareDialog.show(getFragmentManager(), "share");
                                        DialogFragmentShare.sharing = true;
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // Opens the settings screen; this listener, like the others, is attached only when the
            // view tree is first built.
            rootView.findViewById(R.id.to_setting).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            // A View can have only one parent, and adding the cached tree again while it is still
            // attached would throw IllegalStateException, so it is removed first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // Restores the countdown start saved under countdownBeginTime. If the key was never saved,
        // getLong yields 0, and the countdown callback later treats a value of 0 or less as unset
        // and uses the current time.
        if (savedInstanceState != null) {
            long startTime = savedInstanceState.getLong("countdownBeginTime");
            Logger.debug("Aysen", "startLoginTime: " + startTime);
            BeanCountdownManager.getInstance().setStartTime(startTime);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The countdown start is saved only while connected.
        if (coreBinder != null && coreBinder.isConnected()) {
            // The key must match the one read in onCreateView.
            savedInstanceState.putLong("countdownBeginTime", BeanCountdownManager.getInstance().getStartTime());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Enabled Wi-Fi triggers a scan and shows the list in place of the disabled panel, and
     * disabled Wi-Fi does the reverse. Enabling, disabling and unknown states leave the views as
     * they are, and the null checks cover calls made before the layouts are looked up.
     */
    private void handleWifiState(int wifiState) {
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            wifiManager.startScan();
            if (wifiDisableLayout != null && refreshView != null) {
                wifiDisableLayout.setVisibility(View.GONE);
                refreshView.setVisibility(View.VISIBLE);
            }
        } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            if (wifiDisableLayout != null && refreshView != null) {
                wifiDisableLayout.setVisibility(View.VISIBLE);
                refreshView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Records the SSID as the one being probed and sets state 0 and then 3 on the strip. It then
     * runs checkInternetAccess on a new thread and posts the int result, boxed as obj of message
     * 0, to the handler.
     */
    private void checkNetState(final String ssid) {
        currentSsid = ssid;
        netStateLayout.setState(0);
        // 如果在连接，应提示状态
        netStateLayout.setState(3);
        new Thread() {
            @Override
            public void run() {
                int ret = WifiUtils.checkInternetAccess();
                Logger.debug("Aysen", "ret: " + ret);
                handler.sendMessage(handler.obtainMessage(0, ret));
            }
        }.start();
    }

    /**
     * Handler message codes 0x44 (68) and 0x47 (71); they must stay distinct from the 0, 1 and 72
     * cases in the same switch.
     */
    public static final int MSG_PORTAL_PASSED = 0x44;
    public static final int MSG_PORTAL_NEED_AUTH = 0x47;

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Fills the list the same way as handler case 1, hiding the no-networks and searching
            // placeholders when networks were found and showing the no-networks placeholder
            // otherwise.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                boolean found = adapter.updateNetworks(wifiManager.getScanResults());
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.expandGroup(i);
                }
                if (found) {
                    try {
                        getView().findViewById(R.id.l_noaps).setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                    try {
                        getView().findViewById(R.id.l_searching).setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        getView().findViewById(R.id.l_noaps).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                }
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra falls back to WIFI_STATE_UNKNOWN, which handleWifiState ignores.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                handleWifiState(state);
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // The SSID comes from WifiManager's connection info, not from the broadcast, and
                // it is unquoted only when it is not empty.
                String ssid = wifiManager.getConnectionInfo().getSSID();
                if (!TextUtils.isEmpty(ssid)) {
                    ssid = WifiUtils.unquoteSsid(ssid);
                }
                // Acts only on a change of state: two CONNECTED broadcasts in a row start a single
                // probe.
                if (networkState != ni.getState()) {
                    networkState = ni.getState();
                    Logger.debug("Aysen", "state: " + ni.getState() + " ssid: " + ssid);
                    // An SSID that fails isValidSsid sets state -1 whatever the network state is.
                    if (!WifiUtils.isValidSsid(ssid)) {
                        netStateLayout.setState(-1);
                    } else {
                        if (ni.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                            netStateLayout.setState(-1);
                        } else if (ni.getState().equals(NetworkInfo.State.CONNECTED)) {
                            // A new connection starts the internet probe, whose result reaches
                            // handler case 0.
                            checkNetState(ssid);
                        } else if (ni.getState().equals(NetworkInfo.State.CONNECTING)) {
                            netStateLayout.setState(1);
                        } else if (ni.getState().equals(NetworkInfo.State.DISCONNECTING)) {
                            netStateLayout.setState(2);
                        }
                    }

                }

            } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
            } else if (action.equals("com.vallevex.wifione.sdk.CoreService.BROADCAST")) {
                // A missing extra_code reads as 0, so an event without a code is handled like a
                // success.
                String event = intent.getStringExtra("extra_event");
                int result = intent.getIntExtra("extra_code", 0);
                // For CoreService events, -1 gives state 10 on disconnect and state 7 otherwise. A
                // code of 0 gives state 6 after a dial event and state 4 after a disconnect.
                if (result == -1) {
                    if (!event.equals("event_disconnected")) {
                        netStateLayout.setState(7);
                    } else {
                        netStateLayout.setState(10);
                    }
                } else if (result == 0) {
                    if (event.equals("event_wifidial")) {
                        if (MainActivity.reportService != null) {
                            MainActivity.reportService.report("登录", 10000);
                        }
                        netStateLayout.setState(6);
                    } else {
                        if (event.equals("event_disconnected")) {
                            netStateLayout.setState(4);
                        }
                    }
                } else if (result == 1) {
                    // 无需处理
                } else if (result == 6) {
                    // Code 6 turns Wi-Fi on, code 5 asks through prompt type 4 before turning it
                    // off, and code 4 shows an unsupported-network toast for a known SSID passed
                    // in extra_msg.
                    WifiManager wmgr = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                    wmgr.setWifiEnabled(true);
                } else if (result == 5) {
                    DialogFragmentPrompt df = new DialogFragmentPrompt(4, new BaseDialogFragment.ActionListener() {

                        @Override
                        public final void onAction() {
                            WifiManager wmgr = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                            wmgr.setWifiEnabled(false);
                        }
                    });
                    df.show(getFragmentManager(), "dialog");
                } else if (result == 4) {
                    String ssidStr = intent.getStringExtra("extra_msg");
                    if (WifiHelper.findEntry(ssidStr) != null) {
                        String text = getString(R.string.net_cons_unspportedwifi, ssidStr);
                        Toast.makeText(getActivity(), text, 1000)
                                .show();
                    }
                } else {
                    // Codes 3 and 2 map to fixed messages. Code 255 reports extra_codex and uses
                    // extra_msg, falling back to a Wi-Fi failure text for event_wificonn and a
                    // locked text otherwise. Any other code leaves msg null, so state 8 is set
                    // without a toast.
                    String msg = null;
                    if (result == 3) {
                        msg = getString(R.string.net_cons_erraccount);
                    } else if (result == 2) {
                        msg = getString(R.string.net_cons_errinnet);
                    } else if (result == 255) {
                        if (MainActivity.reportService != null) {
                            MainActivity.reportService.report("登录", intent.getIntExtra("extra_codex", 0));
                        }
                        msg = intent.getStringExtra("extra_msg");
                        if (TextUtils.isEmpty(msg)) {
                            msg = getString(event.equals("event_wificonn") ? R.string.net_cons_wififail
                                    : R.string.net_cons_locked);
                        }
                    }

                    // The remaining failure codes show state 8 and a toast of their reason, but
                    // only while the current SSID is known to WifiHelper.
                    if (WifiHelper.findEntry(WifiUtils.getCurrentSsid()) != null) {
                        netStateLayout.setState(8);
                        if (msg != null) {
                            Toast.makeText(getActivity(), msg, 1000).show();
                        }
                    }
                }
            }
        }
    };

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The row's tag holds an ItemViewHolder whose entry is the tapped scan entry.
        ItemViewHolder item = (ItemViewHolder) v.getTag();

        WifiUtils.ApScanEntry entry = item.entry;
        // Tapping the network already recorded in currentSsid only scrolls up.
        if (TextUtils.equals(currentSsid, entry.scanResult.SSID)) {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            return false;
        }
        // In mock mode the default mock SSID is dialed first, and the normal path below still
        // runs.
        if (MockData.useMockData) {
            coreBinder.dial(MockData.defaultSsid, null);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
        // An entry with known-network info is handed to the core service. Otherwise an open network
        // (security type 0) connects directly, and any other type asks for a password.
        if (entry.ssidInfo != null) {
            if (coreBinder != null) {
                coreBinder.dial(entry.scanResult.SSID, null);
            }
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        } else {
            // WifiHelper reports an open network as security type 0; the true argument is passed
            // to connect for this direct connection.
            if (WifiHelper.getSecurityType(entry.scanResult) == 0) {
                WifiHelper.connect(wifiManager, entry.scanResult.SSID, true);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            } else {
                // Other security types open the password dialog, which scrolls the list up only
                // after it reports a connection.
                DialogFragmentPwd df = new DialogFragmentPwd(wifiManager, entry, new DialogFragmentPwd.ConnectListener() {

                    @Override
                    public void onConnected() {
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                });
                df.show(getFragmentManager(), "dialog");
            }
        }
        // Recorded after any attempt, so a second tap on the same row only scrolls up.
        currentSsid = entry.scanResult.SSID;

        return false;
    }

    @Override
    public void onDestroy() {
        Logger.debug("Aysen", "onDestroy");
        super.onDestroy();
        // Cleared after super.onDestroy; onPause has already unregistered it.
        wifiReceiver = null;
    }

    /**
     * Orders ApScanEntry values by scanResult.level, descending, so stronger signals come first:
     * for levels -40 and -70, compare returns -70 - (-40) = -30, placing -40 first. It is a raw
     * Comparator, and any other element type fails its casts.
     */
    public static final class SignalComparator implements Comparator {
        public static SignalComparator INSTANCE = new SignalComparator();

        @Override
        public final int compare(Object left, Object right) {
            int i = ((WifiUtils.ApScanEntry) left).scanResult.level;
            int j = ((WifiUtils.ApScanEntry) right).scanResult.level;
            return j - i;
        }
    }

    /**
     * One list row's views and the scan entry they show; onChildClick reads the entry back from
     * the row's tag.
     */
    public static final class ItemViewHolder {
        public ImageView iconImage;

        public ImageView levelIcon;

        public TextView operatorText;
        public ImageView lockIcon;
        public TextView percentText;
        public TextView subtitleText;

        public TextView titleText;
        public WifiUtils.ApScanEntry entry;
    }

}
