/*
 * Main screen with a radio-button tab bar over a content frame. Checking a tab runs
 * onCheckedChanged, which adds that tab's fragment once and afterwards shows it while hiding the
 * rest. onCreate also binds CoreService, keeps its binder as a Session for getCoreService, and
 * publishes the static ReportService that onDestroy clears. start and onNewIntent pick the tab
 * through the tab extra, an index into TAB_IDS.
 */
package com.vallevex.wifione;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.vallevex.wifione.sdk.CoreService;
import com.vallevex.wifione.sdk.Session;
import com.vallevex.wifione.utils.JsonApi;

import org.json.JSONObject;

/**
 * Hosts the four tabs. A tab's fragment is added on its first selection and then shown or hidden.
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {
	private static final String EXTRA_TAB = "tab";
	/**
	 * Index i here matches fragments[i] and case i of newTabFragment, so the tab extra has to be 0
	 * to 3.
	 */
	private static final int[] TAB_IDS = { R.id.tab_netlist, R.id.tab_nearby, R.id.tab_discover, R.id.tab_exchange };

	/** Set while a MainActivity lives, null otherwise. */
	public static ReportService reportService;

	private final Fragment[] fragments = new Fragment[4];
	private RadioGroup tabGroup;
	private Session coreService;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			coreService = (Session) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			coreService = null;
		}
	};

	public static void start(Context context, int tab) {
		context.startActivity(new Intent(context, MainActivity.class).putExtra(EXTRA_TAB, tab));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Built with the application context, so the reporter's background threads do not hold
		// this activity.
		reportService = new ReportService(getApplicationContext());
		bindService(new Intent(this, CoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		tabGroup = (RadioGroup) findViewById(R.id.rg_tab);
		// The listener is set before check so that the first check already adds the starting tab's
		// fragment; with no tab extra the start is index 0.
		tabGroup.setOnCheckedChangeListener(this);
		tabGroup.check(TAB_IDS[getIntent().getIntExtra(EXTRA_TAB, 0)]);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Screens that only return here send no tab, so the current one stays.
		if (intent.hasExtra(EXTRA_TAB)) {
			tabGroup.check(TAB_IDS[intent.getIntExtra(EXTRA_TAB, 0)]);
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate: the static reporter is dropped and the binding made with
		// BIND_AUTO_CREATE is released.
		reportService = null;
		unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// One transaction per tab change: the chosen fragment is added on first use or else shown,
		// and every other created fragment is hidden, so fragments keep their views and state
		// across switches. Example: the first tap on tab 2 while tab 0 is open adds fragments[2]
		// and hides fragments[0].
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] == checkedId) {
				if (fragments[i] == null) {
					fragments[i] = newTabFragment(i);
					transaction.add(R.id.fl_content, fragments[i]);
				} else {
					transaction.show(fragments[i]);
				}
			} else if (fragments[i] != null) {
				transaction.hide(fragments[i]);
			}
		}
		transaction.commit();
	}

	private static Fragment newTabFragment(int tab) {
		switch (tab) {
		case 0:
			return new NetFragmentNetListV1();
		case 1:
			return new NetFragmentNearby();
		case 2:
			return new NetFragmentDiscover();
		default:
			// Index 3, and any other value, gives the exchange tab.
			return new NetFragmentExchange();
		}
	}

	/** The CoreService binder; null until the service is connected. */
	public Session getCoreService() {
		return coreService;
	}

	/** Sends user events to the server through action.report, off the UI thread. */
	public static final class ReportService {
		private final Context context;

		ReportService(Context context) {
			this.context = context;
		}

		public void report(String action, int code) {
			// JSONObject.quote escapes and wraps action in quotes, and code goes in as a bare
			// number; for action login and code 1 the body is {"action":"login","code":1}.
			final String json = "{\"action\":" + JSONObject.quote(action) + ",\"code\":" + code + "}";
			// Each call starts its own thread, and the reply from reportLoginRecord is not read.
			new Thread() {
				@Override
				public void run() {
					JsonApi.getInstance().reportLoginRecord(context, json);
				}
			}.start();
		}
	}
}
