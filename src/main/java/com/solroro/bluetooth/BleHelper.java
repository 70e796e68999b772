/*
 * Wraps an Activity's Bluetooth access. initBluetooth must run first to fetch the system
 * BluetoothManager and its adapter, which the other methods then use. openBluetooth asks the user
 * to turn Bluetooth on through an activity result, and the scan methods start and stop BLE scans
 * on the cached adapter.
 */
package com.solroro.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

public class BleHelper {
	/**
	 * These are request codes the hosting activity can match in onActivityResult. openBluetooth
	 * uses REQUEST_ENABLE_BT.
	 */
	public static final int REQUEST_ENABLE_BT = 2;
    public static final int REQUEST_SELECT_DEVICE = 1;
    public static final int UART_PROFILE_READY = 10;
    
    private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private Activity mContext;
	
	public BleHelper(Activity activity) {
		mContext = activity;
		
	}
	
	public BluetoothManager getManager(){
		return mBluetoothManager;
	}
	
	public BluetoothAdapter getAdapter(){
		return mBluetoothAdapter;
	}
	
	public void initBluetooth() {
		// Each lookup runs only while its field is null, so repeated calls keep the cached
		// objects.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService (mContext.BLUETOOTH_SERVICE);
		}
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
	}
	
	//判断蓝牙是否打开
	public boolean isOpenBluetooth(){
		// A null adapter, whether initBluetooth was never called or found none, counts as off.
		if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
			return true;
		}
		else{
			return false;
		}
	}
	//打开蓝牙
	public void openBluetooth(){
		if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	    	// The request goes through the activity, so the user's answer returns to its
	    	// onActivityResult with code 2.
	    	mContext.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	    }
	}
	//开启扫描
	public void startScanning(BluetoothAdapter.LeScanCallback mLeScanCallback){
		// Needs initBluetooth to have found an adapter. The same callback object must be passed to
		// stopScanning to end this scan.
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}
	//停止扫描
	public void stopScanning(BluetoothAdapter.LeScanCallback mLeScanCallback){
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

}
