/*
 * Lets the user scan for Bluetooth LE devices, pick one from a list and hand it to a background
 * service for connecting. A search clears the list and starts a scan. The scan callback adds each
 * newly seen name as a row on the UI thread. Tapping a row stops the scan and toggles that row as
 * the single selection tracked in dvselected_idx. The link button saves the chosen name and
 * address to preferences, then starts the connect service, and a local broadcast receiver reacts
 * to the connected, disconnected or failed events that follow; on a connection the activity stores
 * RESULT_OK in preferences and closes.
 */
package com.solroro.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solroro.bluetooth.BleHelper;
import com.solroro.function.comFunction;
import com.solroro.pref.sPreferences;
import com.solroro.wgt.DVsListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class deviceLinkActivity extends Activity implements View.OnClickListener {
	private BleHelper mBleHelper;
	/**
	 * Maps each device name seen in the current scan to its address, so a name already present is
	 * not listed again; a second device advertising the same name is therefore not shown.
	 */
	private Map<String, String> devices;
	private TextView tv_search, tv_device_link,tv_device_research,tv_device_linkimg_cancel;
	private ListView lv_device;
	/**
	 * Scratch row shared by the scan callback, the row click handler and the cancel handler; each
	 * of them reassigns it before use, so it carries no state between them.
	 */
	private HashMap<String, Object> map;
	/**
	 * devicelist backs the adapter and holds one row per device with keys d_name, d_address and
	 * d_isselect, where d_isselect is the string "0" or "1".
	 */
	private List<HashMap<String, Object>> devicelist, tmpdevicelist;
	private DVsListAdapter iDVsListAdapter;
	// 20000 means no device is selected
	private int dvselected_idx = 20000;
	private ProgressDialog pDialog,mPDialog;
	private sPreferences isPreferences;
	private RelativeLayout rl_device;
	private Button btn_back,btn_skip;
	/**
	 * Request code matched in onActivityResult for the Bluetooth enable prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private String lastdvname="";
	private long scanTime=0;
	private ImageView iv_searching;
	private Animation operatingAnim;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_link);
		// Both dialogs are indeterminate and cannot be dismissed by the user; one carries the
		// uploading message and the other the linking message.
		pDialog = new ProgressDialog(this);
		pDialog.setIndeterminate(true);
		pDialog.setMessage(getString(R.string.tv_data_uploading));
		pDialog.setCancelable(false);
		isPreferences=new sPreferences(this);
		
		mPDialog = new ProgressDialog(this);
		mPDialog.setIndeterminate(true);
		mPDialog.setMessage(getString(R.string.tv_device_linkimg));
		mPDialog.setCancelable(false);
		
		iv_searching=(ImageView) findViewById(R.id.iv_searching);
		// The rotating search indicator is started and then hidden at once; onDvSearch shows it
		// and restarts the animation while a scan runs, and the row click and re-search paths
		// clear it.
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_search);
        LinearInterpolator lin = new LinearInterpolator();       
        operatingAnim.setInterpolator(lin);
        if (operatingAnim != null) {    
        	iv_searching.startAnimation(operatingAnim);           
        }
        iv_searching.setVisibility(View.GONE);
		
		btn_back = (Button) findViewById(R.id.btn_back);
	    btn_back.setOnClickListener(this);
	    btn_skip = (Button) findViewById(R.id.btn_skip);
	    btn_skip.setOnClickListener(this);
		tv_search = (TextView) findViewById(R.id.tv_search);
		tv_search.setOnClickListener(this);
		tv_device_link = (TextView) findViewById(R.id.tv_device_link);
		tv_device_link.setOnClickListener(this);
		tv_device_research= (TextView) findViewById(R.id.tv_device_research);
		tv_device_research.setOnClickListener(this);
		tv_device_linkimg_cancel= (TextView) findViewById(R.id.tv_device_linkimg_cancel);
		tv_device_linkimg_cancel.setOnClickListener(this);
		rl_device=(RelativeLayout) findViewById(R.id.rl_device);
		rl_device.setVisibility(View.GONE);
		devices = new HashMap<String, String>();
		devicelist = new ArrayList<HashMap<String, Object>>();
		tmpdevicelist = new ArrayList<HashMap<String, Object>>();
		lv_device = (ListView) findViewById(R.id.lv_device);
		lv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a device ends the running scan, so no new rows are added around the
				// chosen index.
				mBleHelper.stopScanning(mLeScanCallback);
				iv_searching.clearAnimation();
				iv_searching.setVisibility(View.GONE);
				int len = devicelist.size();
				// Walks every row so that at most one carries d_isselect "1": the tapped row
				// toggles and all others are reset. Example: with rows 0 to 2 and row 1 selected,
				// tapping row 1 sets it to "0", puts dvselected_idx back to 20000 and greys the
				// link button; tapping row 2 instead selects row 2 and clears row 1.
				for (int i = 0; i < len; i++) {
					map = devicelist.get(i);
					if (i == position) {
						if (map.get("d_isselect").toString().equals("0")) {
							dvselected_idx = i;
							map.put("d_isselect", "1");
							tv_device_link.setBackgroundResource(R.color.red);
						} else {
							dvselected_idx = 20000;
							map.put("d_isselect", "0");
							tv_device_link.setBackgroundResource(R.color.grey);
						}
					} else {
						map.put("d_isselect", "0");
					}
					devicelist.set(i, map);
				}
				iDVsListAdapter.notifyDataSetChanged();
			}
		});
		// The adapter binds d_name and d_isselect of each row to tv_name and tv_isselect in
		// device_list_item. It is given this same devicelist, so rows added or changed in place
		// appear after notifyDataSetChanged.
		iDVsListAdapter = new DVsListAdapter(deviceLinkActivity.this,
				devicelist, R.layout.device_list_item, new String[] {
						"d_name", "d_isselect" }, new int[] { R.id.tv_name,
						R.id.tv_isselect },null);
		lv_device.setAdapter(iDVsListAdapter);
		// mBleHelper is only created when the device reports BLE support.
		if (checkBleHardwareAvailable()) {
			mBleHelper = new BleHelper(this);
			mBleHelper.initBluetooth();
		}
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
		// that manager reach it; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				BleStatusChangeReceiver, makeGattUpdateIntentFilter());
	}

	/**
	 * Selects the three connection outcome actions that BleStatusChangeReceiver handles.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solroro.bluetooth.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.solroro.bluetooth.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.solroro.bluetooth.ACTION_GATT_CONNECTED_FAIL");
		return intentFilter;
	}

	private final BroadcastReceiver BleStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// On success the link button text is restored and RESULT_OK is written under
			// resultCode in preferences rather than passed through setResult, then the screen
			// closes.
			if (action.equals("com.solroro.bluetooth.ACTION_GATT_CONNECTED")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("tag", "tag sssddd=331");
						tv_device_link.setText(getString(R.string.tv_device_link));
						tv_device_research.setVisibility(View.VISIBLE);
						tv_device_linkimg_cancel.setVisibility(View.GONE);
						rl_device.setVisibility(View.GONE);
						comFunction.toastMsg(getString(R.string.tv_device_linked2),
								deviceLinkActivity.this);
						isPreferences.updateSp("resultCode", Activity.RESULT_OK);
						finish();
					}
				});
			}
			// Disconnect and connect failure both re-enable searching and return the buttons to
			// the state before linking; the two cases differ only in the toast text.
			if (action.equals("com.solroro.bluetooth.ACTION_GATT_DISCONNECTED")
					) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("tag", "tag sssddd=333");
						comFunction.toastMsg(getString(R.string.tv_device_unlinked),
								deviceLinkActivity.this);
						tv_search.setEnabled(true);
						tv_device_link.setText(getString(R.string.tv_device_link));
						tv_device_research.setVisibility(View.VISIBLE);
						tv_device_linkimg_cancel.setVisibility(View.GONE);
						rl_device.setVisibility(View.GONE);
					}
				});
			}
			if (action.equals("com.solroro.bluetooth.ACTION_GATT_CONNECTED_FAIL")
					) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("tag", "tag sssddd=335");
						comFunction.toastMsg(getString(R.string.tv_device_link_fail),
								deviceLinkActivity.this);
						tv_search.setEnabled(true);
						tv_device_link.setText(getString(R.string.tv_device_link));
						tv_device_research.setVisibility(View.VISIBLE);
						tv_device_linkimg_cancel.setVisibility(View.GONE);
						rl_device.setVisibility(View.GONE);
					}
				});
			}
		}
	};

	public boolean checkBleHardwareAvailable() {
		return getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Called for each advertisement received, which can be many times per device; rows are added
	 * only on the UI thread, so devicelist and the adapter are changed from one thread.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The name and address stay local: the next result may arrive before this row is added.
			String name = device.getName();
			// fall back to the name carried in the advertisement data
			if(device.getName()==null){
				name=comFunction.getDName(scanRecord);
			}
			final String dvname = name;
			// Skips names already listed in this scan.
			if (!devices.containsKey(dvname)) {
				final String dvaddress = device.getAddress();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						devices.put(dvname, device.getAddress());
						map = new HashMap<String, Object>();
						map.put("d_isselect", "0");
						map.put("d_name", dvname);
						map.put("d_address", dvaddress);
						// the previously linked device goes to the top of the list
						if(isPreferences.getSp().getString("sb_device_name", "").equals(dvname)){
							devicelist.add(0, map);
						}
						else{
							devicelist.add(map);
						}
						iDVsListAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	};

	/**
	 * When Bluetooth is on this starts a fresh scan. Otherwise it only asks BleHelper to turn
	 * Bluetooth on, and no scan runs until search is tapped again.
	 */
	private void onDvSearch(boolean isReSearch) {
		if (!checkBleHardwareAvailable()) {
			comFunction.toastMsg(getString(R.string.tv_ble_no_supported),
					this);
			return;
		}
		if (!mBleHelper.isOpenBluetooth()) {
			mBleHelper.openBluetooth();
		} else {
			rl_device.setVisibility(View.VISIBLE);
			tv_search.setEnabled(false);
			tv_device_link.setBackgroundResource(R.color.grey);
			// Clearing devices and devicelist together and resetting the selection keeps
			// dvselected_idx from pointing into the new, emptied list.
			devices.clear();
			devicelist.clear();
			dvselected_idx = 20000;
			mBleHelper.startScanning(mLeScanCallback);
			iv_searching.setVisibility(View.VISIBLE);
			if (operatingAnim != null) {    
				iv_searching.startAnimation(operatingAnim);           
	        }
		}
	}

	@Override
	protected void onDestroy() {
		// The scan is stopped only when a helper exists and Bluetooth is on.
		if(mBleHelper != null && mBleHelper.isOpenBluetooth())
			mBleHelper.stopScanning(mLeScanCallback);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				BleStatusChangeReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_search:
			tv_device_link.setEnabled(true);
			onDvSearch(false);
			break;
		case R.id.tv_device_link:  
			Log.i("", "tag devlink=" + dvselected_idx);
			// Linking needs a selection. The chosen row's name and address go into preferences
			// first, because the connect service is started with only an action string and no
			// extras.
			if (dvselected_idx != 20000) {
				tv_device_link.setEnabled(false);
				tv_device_link.setText(this.getString(R.string.tv_device_linkimg));
				tv_device_research.setVisibility(View.GONE);
				tv_device_linkimg_cancel.setVisibility(View.VISIBLE);
				isPreferences.updateSp("sb_device_name", devicelist.get(dvselected_idx).get("d_name").toString());
				isPreferences.updateSp("sb_device_id", devicelist.get(dvselected_idx).get("d_address").toString());
				Log.i("", "tag devlink=" +devicelist.get(dvselected_idx).get("d_name").toString());
				Log.i("", "tag devlink=" +devicelist.get(dvselected_idx).get("d_address").toString());
				// Starts the service by the implicit action device_connect; its outcome comes back
				// through BleStatusChangeReceiver.
				startService(new Intent("device_connect"));
			}
			break;
		case R.id.tv_device_research:
			mBleHelper.stopScanning(mLeScanCallback);
			iv_searching.clearAnimation();
			iv_searching.setVisibility(View.GONE);
			onDvSearch(true);
			break;
		case R.id.tv_device_linkimg_cancel:  
			// Cancelling clears the selected row and restores the link and re-search buttons. It
			// then asks the service to disconnect, ignoring any exception from startService, and
			// finally builds and initialises a new BleHelper.
			map = devicelist.get(dvselected_idx);
			map.put("d_isselect", "0");
			devicelist.set(dvselected_idx, map);
			iDVsListAdapter.notifyDataSetChanged();
			dvselected_idx = 20000;
			tv_device_link.setEnabled(true);
			tv_device_link.setText(this.getString(R.string.tv_device_link));
			tv_device_research.setVisibility(View.VISIBLE);
			tv_device_linkimg_cancel.setVisibility(View.GONE);
			try {
				startService(new Intent("device_unconnect"));			
			} catch (Exception e) {
			}
			if (checkBleHardwareAvailable()) {
				mBleHelper = new BleHelper(this);
				mBleHelper.initBluetooth();
			}
			break;
		case R.id.btn_skip:  
			// Skipping sets ex_not_rp in preferences and opens videoActivity with the video fields
			// saved under the xl_e_ keys, using empty strings or 0 when they are absent; finish is
			// not called, so this screen stays open beneath it.
			isPreferences.updateSp("ex_not_rp", true);     
			startActivity(new Intent(this, videoActivity.class)
			.putExtra("e_iseplay", 0)
			.putExtra("e_videoUrl",	isPreferences.getSp().getString("xl_e_videoUrl", ""))
			.putExtra("e_name",	isPreferences.getSp().getString("xl_e_name", ""))
			.putExtra("e_proced", isPreferences.getSp().getString("xl_e_proced", ""))
			.putExtra("e_pt", isPreferences.getSp().getInt("xl_e_pt", 0)));		
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only REQUEST_ENABLE_BT is handled, and only with a toast; no scan is started here.
	    switch (requestCode) {
	    case REQUEST_ENABLE_BT:
	        if (resultCode == Activity.RESULT_OK) {
	        	comFunction.toastMsg(getString(R.string.tv_ble_has_turned_on),
						this);
	        	
	        } else {
	        	comFunction.toastMsg(getString(R.string.tv_ble_not_enabled),
						this);
	        }      
	        break;
	    }
	}
		
}
