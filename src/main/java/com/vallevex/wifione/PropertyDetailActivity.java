/*
 * Shows two history tabs, one backed by a ScoreHistoryLayout and one by a KbHistoryLayout, plus a
 * back button that finishes the activity. onCreate routes all three clickable views to onClick and
 * opens tab 0. showTab marks the chosen tab as selected and makes only its layout visible.
 */
package com.vallevex.wifione;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.vallevex.wifione.view.KbHistoryLayout;
import com.vallevex.wifione.view.ScoreHistoryLayout;

public class PropertyDetailActivity extends Activity implements View.OnClickListener {

    private LinearLayout kbTab;
    private LinearLayout scoreTab;

    /** 积分记录容器 **/
    private ScoreHistoryLayout scoreHistory;
    /** K币记录容器 **/
    private KbHistoryLayout kbHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.property_detail);
        View back = findViewById(R.id.btnback);
        back.setOnClickListener(this);
        scoreTab = (LinearLayout) findViewById(R.id.btn_property_tab_score);
        kbTab = (LinearLayout) findViewById(R.id.btn_property_tab_k);

        scoreHistory = (ScoreHistoryLayout) findViewById(R.id.tab_scorehistory_layout);
        kbHistory = (KbHistoryLayout) findViewById(R.id.tab_kbhistory_layout);

        scoreTab.setOnClickListener(this);
        kbTab.setOnClickListener(this);

        // The score tab is shown first on every creation.
        showTab(0);
    }

    @Override
    public void onClick(View v) {
        // A single listener serves all three views and tells them apart by view id.
        switch (v.getId()) {
            case R.id.btnback:
                this.finish();
                break;
            case R.id.btn_property_tab_score:
                showTab(0);
                break;
            case R.id.btn_property_tab_k:
                showTab(1);
                break;
            default:
                break;
        }
    }

    /**
     * Index 0 selects the score tab and index 1 the Kb tab; any other index leaves both tabs as
     * they are.
     */
    private void showTab(int index) {
        switch (index) {
            case 0:
                scoreTab.setSelected(true);
                kbTab.setSelected(false);
                scoreHistory.setVisibility(View.VISIBLE);
                kbHistory.setVisibility(View.GONE);
                break;
            case 1:
                scoreTab.setSelected(false);
                kbTab.setSelected(true);
                scoreHistory.setVisibility(View.GONE);
                kbHistory.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
}
