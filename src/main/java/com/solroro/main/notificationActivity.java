/*
 * Shows the user's notifications in three tabs, each backed by rows of the local table sb_notifi
 * filtered by notifiType 1, 2 or 3, the saved language and the member id from preferences. Tapping
 * a tab header shows its list and sets cur_position, which the select-all, delete and cancel
 * actions use to pick which row list, selected list and adapter to act on; a tab's first visit
 * loads page 1. Each tab keeps a list of row maps plus a selected sublist holding the same map
 * objects, and its adapter is notified after every change. Pull-down reloads a tab from page 1,
 * pull-up appends the next 15-row page, and a short AsyncTask ends the pull indicator. A count
 * badge on the third header is refreshed on create, on resume and after marking rows read.
 */
package com.solroro.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solroro.download.BeanHelper;
import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.pulltorefresh.PullToRefreshBase;
import com.solroro.pulltorefresh.PullToRefreshBase.Mode;
import com.solroro.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.solroro.pulltorefresh.PullToRefreshListView;
import com.solroro.wgt.NotifisListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own click listener: onClick dispatches on view id for the three tab headers,
 * the select and cancel buttons and the three bottom-bar actions.
 */
public class notificationActivity extends Activity implements OnClickListener {

    /**
     * Preference store read through getSp(); its "defaultLanguage" and "m_id" values feed every
     * query and count call, with a fallback when unset.
     */
    private sPreferences isPreferences;
    /**
     * Reassigned through comFunction.dbOpen at the start of each getXxxNotifisList call and closed
     * at the end of that same call, after the try block.
     */
    private SQLiteDatabase dbOpen;

    private RelativeLayout rl_score_notic, rl_check_notic, rl_shopping_notic, rl_bottom_bar;
    private TextView tv_score_notic, tv_check_notic, tv_shopping_notic, tv_shopping_notic_num;
    private Button btn_select, btn_cancel;
    private TextView tv_readed, tv_all_select, tv_del;

    private PullToRefreshListView lv_score_notics, lv_check_notics, lv_shopping_notics;

    /**
     * One-based page counters, one per tab; a load fetches 15 rows starting at (page - 1) * 15,
     * pull-down resets the counter to 1 and pull-up increments it.
     */
    private int scorespage = 1, checkspage = 1, shoppingspage = 1;

    /**
     * Index of the visible tab (0, 1 or 2); allSelect, delSelect and unselectSJ switch on it to
     * choose which lists and adapter they touch.
     */
    private int cur_position = 0;

    /**
     * isselect is 1 while selection mode is on, which turns item taps into select and unselect
     * toggles instead of their normal action.
     */
    private int isselect = 0, isRefresh = 0, isLoadMore = 0;

    /**
     * Row maps for the first tab, with string values under n_id, n_content, n_time, n_isselect and
     * n_isread; the adapter is built on this exact instance, so the list is only ever changed in
     * place.
     */
    private List<HashMap<String, Object>> scoreslist;
    private NotifisListAdapter oneNotifisListAdapter;
    private List<HashMap<String, Object>> checkslist;
    private NotifisListAdapter twoNotifisListAdapter;
    private List<HashMap<String, Object>> shoppingslist;
    private NotifisListAdapter threeNotifisListAdapter;
    /**
     * The selected lists hold the same map objects as their row lists, so flipping n_isselect on
     * an entry is visible through both, and List.remove finds an entry by HashMap equality.
     */
    private List<HashMap<String, Object>> selscoreslist;
    private List<HashMap<String, Object>> selcheckslist;
    private List<HashMap<String, Object>> selshoppingslist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is applied through a separate sPreferences instance before setContentView,
        // so whatever it sets is in place before the layout is inflated.
        new sPreferences(this).setLocalLanguage();
        setContentView(R.layout.notification);
        isPreferences = new sPreferences(this);
        // Sets the enter and exit animations for the transition into this screen.
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
        initMain();
    }

    /**
     * Binds views and click listeners, builds the three tabs, shows the badge and then opens the
     * first tab.
     */
    private void initMain() {
        rl_score_notic = (RelativeLayout) findViewById(R.id.rl_score_notic);
        rl_check_notic = (RelativeLayout) findViewById(R.id.rl_check_notic);
        rl_shopping_notic = (RelativeLayout) findViewById(R.id.rl_shopping_notic);

        rl_score_notic.setOnClickListener(this);
        rl_check_notic.setOnClickListener(this);
        rl_shopping_notic.setOnClickListener(this);

        rl_bottom_bar = (RelativeLayout) findViewById(R.id.rl_bottom_bar);
        tv_score_notic = (TextView) findViewById(R.id.tv_score_notic);
        tv_check_notic = (TextView) findViewById(R.id.tv_check_notic);
        tv_shopping_notic = (TextView) findViewById(R.id.tv_shopping_notic);

        btn_select = (Button) findViewById(R.id.btn_select);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        btn_select.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        tv_readed = (TextView) findViewById(R.id.tv_readed);
        tv_all_select = (TextView) findViewById(R.id.tv_all_select);
        tv_del = (TextView) findViewById(R.id.tv_del);

        tv_readed.setOnClickListener(this);
        tv_all_select.setOnClickListener(this);
        tv_del.setOnClickListener(this);

        // The first tab's list view is looked up inside initScoreNoticsMain instead of here; it
        // has to be bound before the performClick below shows it.
        lv_check_notics = (PullToRefreshListView) findViewById(R.id.lv_check_notics);
        lv_shopping_notics = (PullToRefreshListView) findViewById(R.id.lv_shopping_notics);

        tv_shopping_notic_num = (TextView) findViewById(R.id.tv_shopping_notic_num);

        // These must run before performClick, because the tab handler reads each row list's size
        // and sets the visibility of all three list views.
        initScoreNoticsMain();
        initCheckNoticsMain();
        initShoppingNoticsMain();
        initNum();
        // Simulates a tap on the first header, so cur_position becomes 0 and, with scoreslist
        // still empty, page 1 of type 1 is loaded.
        rl_score_notic.performClick();
    }

    /**
     * Reads the notification count for the current language and member, shows it on the third
     * header unless it is "0", and stores it as an int in preferences under "no_thr_c_" followed
     * by the member id.
     */
    private void initNum() {
        String n_count = BeanHelper.getNotifiCount(this, isPreferences.getSp().getString("defaultLanguage", "zh"), isPreferences.getSp().getString("m_id", ""));
        if (!n_count.equals("0")) {
            tv_shopping_notic_num.setVisibility(View.VISIBLE);
            tv_shopping_notic_num.setText(n_count);
        } else {
            tv_shopping_notic_num.setVisibility(View.GONE);
        }
        // Integer.parseInt throws NumberFormatException if the count string is not a plain
        // integer; for a count of "7" the badge reads 7 and 7 is stored.
        isPreferences.updateSp("no_thr_c_" + isPreferences.getSp().getString("m_id", ""), Integer.parseInt(n_count));
    }

    @Override
    public void onClick(View v) {
        // Deleting and marking read also leave selection mode before acting, so after either the
        // bottom bar is hidden and the select button is back.
        switch (v.getId()) {
            case R.id.btn_select:
                isselect = 1;
                btn_select.setVisibility(View.GONE);
                btn_cancel.setVisibility(View.VISIBLE);
                rl_bottom_bar.setVisibility(View.VISIBLE);
                break;
            // Cancel resets the select-all icon and clears only the current tab's selection
            // through unselectSJ; the other tabs keep theirs.
            case R.id.btn_cancel:
                isselect = 0;
                btn_select.setVisibility(View.VISIBLE);
                btn_cancel.setVisibility(View.GONE);
                tv_all_select.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_d_unselected), null);
                rl_bottom_bar.setVisibility(View.GONE);
                unselectSJ();
                break;
            // Each header sets cur_position, colors its own label red and the others black, and
            // shows only its own list; the mark-read action is visible only on the third tab.
            case R.id.rl_score_notic:
                cur_position = 0;
                tv_score_notic.setTextColor(getResources().getColor(R.color.red));
                tv_check_notic.setTextColor(getResources().getColor(R.color.black));
                tv_shopping_notic.setTextColor(getResources().getColor(R.color.black));
                lv_score_notics.setVisibility(View.VISIBLE);
                lv_check_notics.setVisibility(View.GONE);
                lv_shopping_notics.setVisibility(View.GONE);
                tv_readed.setVisibility(View.GONE);
                // Lazy first load: a tab is fetched only while its row list is empty, so coming
                // back to a loaded tab keeps the pages already appended.
                if (scoreslist.size() == 0) {
                    getOneNotifisList();
                }
                break;
            case R.id.rl_check_notic:
                cur_position = 1;
                tv_score_notic.setTextColor(getResources().getColor(R.color.black));
                tv_check_notic.setTextColor(getResources().getColor(R.color.red));
                tv_shopping_notic.setTextColor(getResources().getColor(R.color.black));
                lv_score_notics.setVisibility(View.GONE);
                lv_check_notics.setVisibility(View.VISIBLE);
                lv_shopping_notics.setVisibility(View.GONE);
                tv_readed.setVisibility(View.GONE);
                if (checkslist.size() == 0) {
                    getTwoNotifisList();
                }
                break;
            case R.id.rl_shopping_notic:
                cur_position = 2;
                tv_score_notic.setTextColor(getResources().getColor(R.color.black));
                tv_check_notic.setTextColor(getResources().getColor(R.color.black));
                tv_shopping_notic.setTextColor(getResources().getColor(R.color.red));
                lv_score_notics.setVisibility(View.GONE);
                lv_check_notics.setVisibility(View.GONE);
                lv_shopping_notics.setVisibility(View.VISIBLE);
                tv_readed.setVisibility(View.VISIBLE);
                if (shoppingslist.size() == 0) {
                    getThreeNotifisList();
                }
                break;
            // Marks every selected third-tab row as read. It reads selshoppingslist whatever
            // cur_position is, while the button itself is shown only on the third tab.
            case R.id.tv_readed:
                isselect = 0;
                btn_select.setVisibility(View.VISIBLE);
                btn_cancel.setVisibility(View.GONE);
                tv_all_select.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_d_unselected), null);
                rl_bottom_bar.setVisibility(View.GONE);
                int len = selshoppingslist.size();
                int slen = shoppingslist.size();
                // For each selected map: flag it read and unselected, write it back at every row
                // with the same n_id, and persist the read state by id through
                // BeanHelper.updateNotifi. With 3 of 20 rows selected, that is 3 × 20 id
                // comparisons and 3 update calls.
                for (int i = 0; i < len; i++) {
                    HashMap<String, Object> map = selshoppingslist.get(i);
                    map.put("n_isread", "1");
                    map.put("n_isselect", "0");
                    for (int j = 0; j < slen; j++) {
                        if (map.get("n_id").toString().equals(shoppingslist.get(j).get("n_id").toString())) {
                            shoppingslist.set(j, map);
                        }
                    }
                    BeanHelper.updateNotifi(this, map.get("n_id").toString());
                }
                // The selection is emptied only after the loop, so the indices stay stable while
                // iterating; initNum then reloads the badge count.
                selshoppingslist.clear();
                threeNotifisListAdapter.notifyDataSetChanged();
                initNum();

                break;
            case R.id.tv_all_select:
                allSelect();
                break;
            // Leaves selection mode first, then delSelect removes the current tab's selected rows.
            case R.id.tv_del:
                isselect = 0;
                btn_select.setVisibility(View.VISIBLE);
                btn_cancel.setVisibility(View.GONE);
                tv_all_select.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_d_unselected), null);
                rl_bottom_bar.setVisibility(View.GONE);
                delSelect();
                break;
        }
    }

    /**
     * Deletes the current tab's selected rows: each n_id goes to BeanHelper.deleteNotifi, and the
     * map leaves the row list through List.remove(Object), which drops the first entry equal to it
     * by HashMap.equals. With 4 of 15 rows selected, 4 deletes run and 11 rows remain; the
     * selection is then emptied and the adapter notified.
     */
    private void delSelect() {
        int len = 0;
        switch (cur_position) {
            case 0:
                len = selscoreslist.size();
                for (int i = 0; i < len; i++) {
                    HashMap<String, Object> map = selscoreslist.get(i);
                    map.put("n_isselect", "1");
                    BeanHelper.deleteNotifi(this, map.get("n_id").toString());
                    scoreslist.remove(map);
                }
                selscoreslist.clear();
                oneNotifisListAdapter.notifyDataSetChanged();
                break;
            case 1:
                len = selcheckslist.size();
                for (int i = 0; i < len; i++) {
                    HashMap<String, Object> map = selcheckslist.get(i);
                    map.put("n_isselect", "1");
                    BeanHelper.deleteNotifi(this, map.get("n_id").toString());
                    checkslist.remove(map);
                }
                selcheckslist.clear();
                twoNotifisListAdapter.notifyDataSetChanged();
                break;
            case 2:
                len = selshoppingslist.size();
                for (int i = 0; i < len; i++) {
                    HashMap<String, Object> map = selshoppingslist.get(i);
                    map.put("n_isselect", "1");
                    BeanHelper.deleteNotifi(this, map.get("n_id").toString());
                    shoppingslist.remove(map);
                }
                selshoppingslist.clear();
                threeNotifisListAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Toggles select-all on the current tab by comparing sizes: if the selected list is as long as
     * the row list, every row is unselected and the icon reset; otherwise every row is selected
     * and the selected icon shown. Example: 15 rows with 4 selected become 15 selected, and a
     * second press empties the selection. An empty tab has 0 == 0 and takes the unselect branch.
     */
    private void allSelect() {
        int len = 0;
        switch (cur_position) {
            case 0:
                if (scoreslist.size() == selscoreslist.size()) {
                    tv_all_select.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_d_unselected), null);
                    selscoreslist.clear();
                    len = scoreslist.size();
                    for (int i = 0; i < len; i++) {
                        HashMap<String, Object> map = scoreslist.get(i);
                        map.put("n_isselect", "0");
                        scoreslist.set(i, map);
                    }
                    oneNotifisListAdapter.notifyDataSetChanged();
                } else {
                    tv_all_select.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.iocn_d_selected), null);
                    // Clearing before re-adding keeps the selected list free of duplicates when
                    // some rows were already selected.
                    selscoreslist.clear();
                    len = scoreslist.size();
                    for (int i = 0; i < len; i++) {
                        HashMap<String, Object> map = scoreslist.get(i);
                        map.put("n_isselect", "1");
                        scoreslist.set(i, map);
                        selscoreslist.add(map);
                    }
                    oneNotifisListAdapter.notifyDataSetChanged();
                }
                break;
            case 1:
                if (checkslist.size() == selcheckslist.size()) {
                    tv_all_select.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_d_unselected), null);
                    selcheckslist.clear();
                    len = checkslist.size();
                    for (int i = 0; i < len; i++) {
                        HashMap<String, Object> map = checkslist.get(i);
                        map.put("n_isselect", "0");
                        checkslist.set(i, map);
                    }
                    twoNotifisListAdapter.notifyDataSetChanged();
                } else {
                    tv_all_select.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.iocn_d_selected), null);
                    selcheckslist.clear();
                    len = checkslist.size();
                    for (int i = 0; i < len; i++) {
                        HashMap<String, Object> map = checkslist.get(i);
                        map.put("n_isselect", "1");
                        checkslist.set(i, map);
                        selcheckslist.add(map);
                    }
                    twoNotifisListAdapter.notifyDataSetChanged();
                }
                break;
            case 2:
                if (shoppingslist.size() == selshoppingslist.size()) {
                    tv_all_select.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_d_unselected), null);
                    selshoppingslist.clear();
                    len = shoppingslist.size();
                    for (int i = 0; i < len; i++) {
                        HashMap<String, Object> map = shoppingslist.get(i);
                        map.put("n_isselect", "0");
                        shoppingslist.set(i, map);
                    }
                    threeNotifisListAdapter.notifyDataSetChanged();
                } else {
                    tv_all_select.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.iocn_d_selected), null);
                    selshoppingslist.clear();
                    len = shoppingslist.size();
                    for (int i = 0; i < len; i++) {
                        HashMap<String, Object> map = shoppingslist.get(i);
                        map.put("n_isselect", "1");
                        shoppingslist.set(i, map);
                        selshoppingslist.add(map);
                    }
                    threeNotifisListAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    //清空选择的信息
    private void unselectSJ() {
        // Only the tab at cur_position is reset: its selected list is emptied and each row's
        // n_isselect set to "0" so the adapter redraws it unselected.
        int len = 0;
        switch (cur_position) {
            case 0:
                selscoreslist.clear();
                len = scoreslist.size();
                for (int i = 0; i < len; i++) {
                    HashMap<String, Object> map = scoreslist.get(i);
                    map.put("n_isselect", "0");
                    scoreslist.set(i, map);
                }
                oneNotifisListAdapter.notifyDataSetChanged();
                break;
            case 1:
                selcheckslist.clear();
                len = checkslist.size();
                for (int i = 0; i < len; i++) {
                    HashMap<String, Object> map = checkslist.get(i);
                    map.put("n_isselect", "0");
                    checkslist.set(i, map);
                }
                twoNotifisListAdapter.notifyDataSetChanged();
                break;
            case 2:
                selshoppingslist.clear();
                len = shoppingslist.size();
                for (int i = 0; i < len; i++) {
                    HashMap<String, Object> map = shoppingslist.get(i);
                    map.put("n_isselect", "0");
                    shoppingslist.set(i, map);
                }
                threeNotifisListAdapter.notifyDataSetChanged();
                break;
        }
    }

    //第三个列表
    private void initShoppingNoticsMain() {
        // The lists are created before the adapter at the end of this method, which binds to these
        // exact instances.
        shoppingslist = new ArrayList<HashMap<String, Object>>();
        selshoppingslist = new ArrayList<HashMap<String, Object>>();
        // BOTH enables pull-down refresh and pull-up paging; each load may narrow it to
        // PULL_FROM_START once no further page exists.
        lv_shopping_notics.setMode(Mode.BOTH);
        lv_shopping_notics.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pull-down stamps the last-updated label with comFunction.getTodayTime, drops all
                // rows and the selection, and reloads from page 1.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(comFunction.getTodayTime());
                isRefresh = 1;
                shoppingslist.clear();
                selshoppingslist.clear();
                shoppingspage = 1;
                getThreeNotifisList();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pull-up advances the page and appends its rows; going from page 2 to 3 fetches
                // from offset 30.
                isLoadMore = 1;
                shoppingspage++;
                getThreeNotifisList();

            }
        });
        lv_shopping_notics.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> map;
                // In selection mode a tap toggles the row: an unselected one is added to
                // selshoppingslist and flagged "1", a selected one is removed and flagged "0".
                if (isselect == 1) {
                    // The click position runs one ahead of the row index, so position 1 is row 0;
                    // the same offset is applied on every tab.
                    map = shoppingslist.get(position - 1);
                    if (shoppingslist.get(position - 1).get("n_isselect").toString().equals("0")) {
                        selshoppingslist.add(map);
                        map.put("n_isselect", "1");
                        shoppingslist.set(position - 1, map);
                    } else {
                        selshoppingslist.remove(map);
                        map.put("n_isselect", "0");
                        shoppingslist.set(position - 1, map);
                    }
                    threeNotifisListAdapter.notifyDataSetChanged();
                } else {
                    // Outside selection mode the row is flagged read in memory and its content and
                    // id are passed to notificationDesActivity; onResume reloads the badge when
                    // the screen returns.
                    map = shoppingslist.get(position - 1);
                    map.put("n_isread", "1");
                    shoppingslist.set(position - 1, map);
                    threeNotifisListAdapter.notifyDataSetChanged();
                    startActivity(new Intent(notificationActivity.this, notificationDesActivity.class)
                            .putExtra("n_content", shoppingslist.get(position - 1).get("n_content").toString())
                            .putExtra("n_id", shoppingslist.get(position - 1).get("n_id").toString()));
                }
            }
        });

        // The adapter maps the four keys, in order, to the four view ids of notifi_list_item, so
        // n_isselect and n_isread drive how each row is drawn.
        threeNotifisListAdapter = new NotifisListAdapter(this, shoppingslist, R.layout.notifi_list_item,
                new String[]{"n_content", "n_time", "n_isselect", "n_isread"},
                new int[]{R.id.tv_content, R.id.tv_time, R.id.tv_isselect, R.id.tv_isread});
        lv_shopping_notics.setAdapter(threeNotifisListAdapter);
    }

    //第二个列表
    private void initCheckNoticsMain() {
        checkslist = new ArrayList<HashMap<String, Object>>();
        selcheckslist = new ArrayList<HashMap<String, Object>>();
        // Same paging setup as the third tab: pull-down resets to page 1, pull-up appends the next
        // page.
        lv_check_notics.setMode(Mode.BOTH);
        lv_check_notics.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(comFunction.getTodayTime());
                isRefresh = 1;
                checkslist.clear();
                selcheckslist.clear();
                checkspage = 1;
                getTwoNotifisList();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                isLoadMore = 1;
                checkspage++;
                getTwoNotifisList();

            }
        });
        lv_check_notics.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on this tab only do something in selection mode, where they toggle the row
                // in selcheckslist; outside it nothing happens.
                if (isselect == 1) {
                    HashMap<String, Object> map = checkslist.get(position - 1);
                    if (checkslist.get(position - 1).get("n_isselect").toString().equals("0")) {
                        selcheckslist.add(map);
                        map.put("n_isselect", "1");
                        checkslist.set(position - 1, map);
                    } else {
                        selcheckslist.remove(map);
                        map.put("n_isselect", "0");
                        checkslist.set(position - 1, map);
                    }
                    twoNotifisListAdapter.notifyDataSetChanged();
                }
            }
        });

        twoNotifisListAdapter = new NotifisListAdapter(this, checkslist, R.layout.notifi_list_item,
                new String[]{"n_content", "n_time", "n_isselect", "n_isread"},
                new int[]{R.id.tv_content, R.id.tv_time, R.id.tv_isselect, R.id.tv_isread});
        lv_check_notics.setAdapter(twoNotifisListAdapter);
    }

    //第一个列表
    private void initScoreNoticsMain() {
        scoreslist = new ArrayList<HashMap<String, Object>>();
        selscoreslist = new ArrayList<HashMap<String, Object>>();
        // This tab's list view is bound here rather than in initMain, so this method must run
        // before any code that touches lv_score_notics.
        lv_score_notics = (PullToRefreshListView) findViewById(R.id.lv_score_notics);
        lv_score_notics.setMode(Mode.BOTH);
        lv_score_notics.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Unlike the other two tabs, pull-down here does not set the last-updated label
                // before reloading page 1.
                scoreslist.clear();
                selscoreslist.clear();
                scorespage = 1;
                getOneNotifisList();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                isLoadMore = 1;
                scorespage++;
                getOneNotifisList();

            }
        });
        lv_score_notics.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // As on the second tab, taps only toggle selection while isselect is 1; otherwise
                // they are ignored.
                if (isselect == 1) {
                    HashMap<String, Object> map = scoreslist.get(position - 1);
                    if (scoreslist.get(position - 1).get("n_isselect").toString().equals("0")) {
                        selscoreslist.add(map);
                        map.put("n_isselect", "1");
                        scoreslist.set(position - 1, map);
                    } else {
                        selscoreslist.remove(map);
                        map.put("n_isselect", "0");
                        scoreslist.set(position - 1, map);
                    }
                    oneNotifisListAdapter.notifyDataSetChanged();
                }
            }
        });

        oneNotifisListAdapter = new NotifisListAdapter(this, scoreslist, R.layout.notifi_list_item,
                new String[]{"n_content", "n_time", "n_isselect", "n_isread"},
                new int[]{R.id.tv_content, R.id.tv_time, R.id.tv_isselect, R.id.tv_isread});
        lv_score_notics.setAdapter(oneNotifisListAdapter);

    }

    /**
     * Appends one page of type-1 notifications to scoreslist, running the query on the calling
     * thread; callers clear the list and reset scorespage first when a fresh start is wanted.
     */
    public void getOneNotifisList() {
        // The refresh task starts first; its onPostExecute runs on the main thread, so when this
        // is called from a click or pull listener the indicator closes no earlier than 300 ms
        // later and only after this method returns.
        new oneFinishRefresh().execute();
        // Only columns 0 to 3 (id, content, time, read flag) are read from the cursor; the other
        // selected columns go unused here.
        String sql = " select notifiId,notifiContent,notifiTime,notifiIsReaded,notifiType,notifiIsdel,notifiLang from sb_notifi  ";
        // Language and member id are bound as ? parameters; only the offset and limit are
        // concatenated, built from the int page counter.
        sql += " where notifiType = 1 and notifiIsdel =0  and notifiLang=?" + " and notifiIsUid =?";
        // Newest first by notifiSort, 15 rows per page: scorespage 3 gives "limit 30,15", rows 31
        // to 45.
        sql += " order by notifiSort desc limit " + ((scorespage - 1) * 15) + ",15 ";
        dbOpen = comFunction.dbOpen(this);
        try {
            Cursor c = dbOpen.rawQuery(sql, new String[]{isPreferences.getSp().getString("defaultLanguage", "zh"), isPreferences.getSp().getString("m_id", "")});
            if (c.moveToFirst()) {
                do {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("n_isselect", "0");
                    // This tab always stores rows as read and never looks at column 3.
                    map.put("n_isread", "1");
                    map.put("n_id", c.getString(0).toString());
                    map.put("n_content", c.getString(1).toString());
                    Log.i("", "tag sss=ss12 3636=" + c.getString(2).toString());
                    // The raw time string is logged, then formatted by comFunction.getTime for the
                    // current language before display.
                    map.put("n_time", comFunction.getTime(this, c.getString(2).toString(), isPreferences.getSp().getString("defaultLanguage", "zh")));
                    scoreslist.add(map);
                } while (c.moveToNext());
            }
            c.close();
            // The total count of this type for the language and member decides paging, independent
            // of how many rows are loaded so far.
            int allcount = BeanHelper.getNotifiCountByType(this, isPreferences.getSp().getString("defaultLanguage", "zh"), 1, isPreferences.getSp().getString("m_id", ""));
            // Pages rounded up: 20 rows give allpage 2, 15 rows give 1. Pull-up stays on only
            // while the current page is below allpage.
            int allpage = (allcount + 14) / 15;
            // The mode is reset to BOTH and then narrowed; allcount 0 gives allpage 0 and one row
            // gives allpage 1, and both turn pull-up off already on page 1.
            lv_score_notics.setMode(Mode.BOTH);
            if (allpage == scorespage) {
                lv_score_notics.setMode(Mode.PULL_FROM_START);
            }
            if (allpage == 0) {
                lv_score_notics.setMode(Mode.PULL_FROM_START);
            }
            if (allpage == 1) {
                lv_score_notics.setMode(Mode.PULL_FROM_START);
            }

        } catch (Exception e) {
        }
        // The database is closed whether or not the try block failed, then the adapter is notified
        // so appended rows show and the list is forced visible.
        dbOpen.close();
        oneNotifisListAdapter.notifyDataSetChanged();
        lv_score_notics.setVisibility(View.VISIBLE);
    }

    /**
     * Same flow as getOneNotifisList, for type 2 into checkslist with checkspage; rows are
     * likewise always stored as read.
     */
    public void getTwoNotifisList() {
        new twoFinishRefresh().execute();
        String sql = " select notifiId,notifiContent,notifiTime,notifiIsReaded,notifiType,notifiIsdel,notifiLang from sb_notifi  ";
        sql += " where notifiType = 2 and notifiIsdel =0  and notifiLang=?" + " and notifiIsUid =?";
        sql += " order by notifiSort desc limit " + ((checkspage - 1) * 15) + ",15 ";
        dbOpen = comFunction.dbOpen(this);
        try {
            Cursor c = dbOpen.rawQuery(sql, new String[]{isPreferences.getSp().getString("defaultLanguage", "zh"), isPreferences.getSp().getString("m_id", "")});
            if (c.moveToFirst()) {
                do {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("n_isselect", "0");
                    map.put("n_isread", "1");
                    map.put("n_id", c.getString(0).toString());
                    map.put("n_content", c.getString(1).toString());
                    Log.i("", "tag sss=ss12 3636=" + c.getString(2).toString());
                    map.put("n_time", comFunction.getTime(this, c.getString(2).toString(), isPreferences.getSp().getString("defaultLanguage", "zh")));
                    checkslist.add(map);
                } while (c.moveToNext());
            }
            c.close();
            int allcount = BeanHelper.getNotifiCountByType(this, isPreferences.getSp().getString("defaultLanguage", "zh"), 2, isPreferences.getSp().getString("m_id", ""));
            // Example: 46 rows give allpage 4, so pull-up stays available on pages 1 to 3 and is
            // turned off once checkspage reaches 4.
            int allpage = (allcount + 14) / 15;
            lv_check_notics.setMode(Mode.BOTH);
            if (allpage == checkspage) {
                lv_check_notics.setMode(Mode.PULL_FROM_START);
            }
            if (allpage == 0) {
                lv_check_notics.setMode(Mode.PULL_FROM_START);
            }
            if (allpage == 1) {
                lv_check_notics.setMode(Mode.PULL_FROM_START);
            }

        } catch (Exception e) {
        }
        dbOpen.close();
        twoNotifisListAdapter.notifyDataSetChanged();
        lv_check_notics.setVisibility(View.VISIBLE);
    }

    /**
     * Same flow for type 3 into shoppingslist with shoppingspage, except that the read flag is
     * taken from the table, which is what lets the mark-read action change it.
     */
    public void getThreeNotifisList() {
        new threeFinishRefresh().execute();
        String sql = " select notifiId,notifiContent,notifiTime,notifiIsReaded,notifiType,notifiIsdel,notifiLang from sb_notifi  ";
        sql += " where notifiType = 3 and notifiIsdel =0  and notifiLang=?" + " and notifiIsUid =?";
        sql += " order by notifiSort desc limit " + ((shoppingspage - 1) * 15) + ",15 ";
        dbOpen = comFunction.dbOpen(this);
        try {
            Cursor c = dbOpen.rawQuery(sql, new String[]{isPreferences.getSp().getString("defaultLanguage", "zh"), isPreferences.getSp().getString("m_id", "")});
            if (c.moveToFirst()) {
                do {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("n_isselect", "0");
                    // Column 3 is notifiIsReaded, copied as stored; the adapter's tv_isread view
                    // shows it.
                    map.put("n_isread", c.getString(3).toString());
                    map.put("n_id", c.getString(0).toString());
                    map.put("n_content", c.getString(1).toString());
                    Log.i("", "tag sss=ss12 3636=" + c.getString(2).toString());
                    map.put("n_time", comFunction.getTime(this, c.getString(2).toString(), isPreferences.getSp().getString("defaultLanguage", "zh")));
                    shoppingslist.add(map);
                } while (c.moveToNext());
            }
            c.close();
            int allcount = BeanHelper.getNotifiCountByType(this, isPreferences.getSp().getString("defaultLanguage", "zh"), 3, isPreferences.getSp().getString("m_id", ""));
            // Exactly 15 rows give allpage 1: page 1 is then both the last page and caught by the
            // one-page check, so pull-up is off.
            int allpage = (allcount + 14) / 15;
            lv_shopping_notics.setMode(Mode.BOTH);
            if (allpage == shoppingspage) {
                lv_shopping_notics.setMode(Mode.PULL_FROM_START);
            }
            if (allpage == 0) {
                lv_shopping_notics.setMode(Mode.PULL_FROM_START);
            }
            if (allpage == 1) {
                lv_shopping_notics.setMode(Mode.PULL_FROM_START);
            }

        } catch (Exception e) {
        }
        dbOpen.close();
        threeNotifisListAdapter.notifyDataSetChanged();
        lv_shopping_notics.setVisibility(View.VISIBLE);
    }

    /**
     * Background task whose only work is a 300 ms sleep, after which the first list's pull
     * indicator is closed.
     */
    private class oneFinishRefresh extends AsyncTask<Void, Void, Void> {
        /**
         * 后台执行
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An interrupted sleep is ignored and the task still finishes normally, so
                // onPostExecute always runs.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return null;
        }

        /**
         * 后台执行完成
         */
        @Override
        protected void onPostExecute(Void result) {

            // onPostExecute runs on the main thread, where calling into the list view is allowed.
            lv_score_notics.onRefreshComplete();// 刷新完成

        }
    }

    /**
     * Same 300 ms delay, closing the second list's pull indicator.
     */
    private class twoFinishRefresh extends AsyncTask<Void, Void, Void> {
        /**
         * 后台执行
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return null;
        }

        /**
         * 后台执行完成
         */
        @Override
        protected void onPostExecute(Void result) {

            lv_check_notics.onRefreshComplete();// 刷新完成

        }
    }

    /**
     * Same 300 ms delay, closing the third list's pull indicator.
     */
    private class threeFinishRefresh extends AsyncTask<Void, Void, Void> {
        /**
         * 后台执行
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            return null;
        }

        /**
         * 后台执行完成
         */
        @Override
        protected void onPostExecute(Void result) {

            lv_shopping_notics.onRefreshComplete();// 刷新完成

        }
    }

    @Override
    protected void onResume() {
        // Reloads the badge each time the screen comes back to the foreground, such as after
        // notificationDesActivity; on first launch it runs here and in initMain.
        initNum();
        super.onResume();
    }
}
