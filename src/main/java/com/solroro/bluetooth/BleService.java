/*
 * Bound service that connects to a BLE device, enables heart-rate measurement notifications,
 * batches the notified bytes into strings and relays the batches over a WebSocket. Control passes
 * through the GATT callbacks in order: connect leads to service discovery, then a battery-level
 * read, then the notification setup, after which each notification adds to recData and, once a
 * second, moves a batch into datalist. wsConnect starts the upload loop: every text reply marks
 * the entry in flight as done and sends the next. When nothing is left the socket closes, and
 * onClose either reconnects or broadcasts ACTION_SEND_DATA_END. Progress and errors are reported
 * only as local broadcasts.
 */
package com.solroro.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solroro.pref.sPreferences;
import com.solroro.websocket.WebSocketConnection;
import com.solroro.websocket.WebSocketConnectionHandler;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleService extends Service {
	public static final String ACTION_GATT_CONNECTED = "com.solroro.bluetooth.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.solroro.bluetooth.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.solroro.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_SERVICE_ERR="com.solroro.bluetooth.ACTION_DATA_SERVICE_ERR";
	public static final String ACTION_SEND_DATA_END="com.solroro.bluetooth.ACTION_SEND_DATA_END";

	private BluetoothGattDescriptor dptorHR;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattService BetteryService; 
	private BluetoothGattService HeartRate;
	private BluetoothGattCharacteristic characBS;
	private BluetoothGattCharacteristic characHR;
	/**
	 * Acknowledged entries are set to null rather than removed, so indices stay stable and
	 * sentIndex keeps pointing at the entry in flight. The copy-on-write list lets the GATT thread
	 * add entries while the socket callbacks iterate.
	 */
	private List<String> datalist;
	/**
	 * A value of 0 means no batch window has started yet.
	 */
	private long sendtime=0;
	private String recData="";
	private String sendData=null;
	/**
	 * Position in datalist of the entry last handed to the socket, as set by getUpData.
	 */
	private int sentIndex=0;
	private sPreferences isPreferences;
	
	/**
	 * Standard Bluetooth 16-bit UUIDs in base form: the battery service and battery level, the
	 * heart-rate service and measurement, and the client characteristic configuration descriptor.
	 */
	private final static String UUID_BS= "0000180f-0000-1000-8000-00805f9b34fb";
	private final static String UUID_BS_CHAR = "00002a19-0000-1000-8000-00805f9b34fb";
	private final static String UUID_HR= "0000180d-0000-1000-8000-00805f9b34fb";
	private final static String UUID_HR_CHAR = "00002a37-0000-1000-8000-00805f9b34fb";
	private final static String UUID_DPT="00002902-0000-1000-8000-00805f9b34fb"; 
	private WebSocketConnection wsCon=new WebSocketConnection();
	private static final String wsUrl = "ws://203.0.113.10:8090/sandbagsocket/trainee-data";
	private WebSocketConnectionHandler mWebSocketHandler = new WebSocketConnectionHandler(){
		@Override
		public void onOpen() {			
			// Sends the first pending entry. If none exists, the socket is closed at once, which
			// leads to onClose.
			sendData=getUpData();
			if(sendData==null)
				wsCon.disconnect();
			else
				sendWSMsg(sendData);
		}
		@Override 
		public void onTextMessage(String payload) {
			// the last sent packet was acknowledged, mark it as done
			try{
				// The catch absorbs an out-of-range sentIndex, such as the -1 that getUpData
				// leaves for an empty list.
				datalist.set(sentIndex, null);
			}catch(Exception ex){}
			
			sendData=getUpData();
			if(sendData==null)
				wsCon.disconnect();
			else
				sendWSMsg(sendData);
		}
		@Override
		public void onClose(int code, String reason) {
			// Entries added during the session also count, so the service keeps reconnecting until
			// every entry is acknowledged.
			if(isDoingOut())
				wsConnect();
			else
				broadcastUpdate(ACTION_SEND_DATA_END);
		}
	};
	/**
	 * Returns the first non-null entry and leaves sentIndex at its position. For example, [null,
	 * "a", "b"] returns "a" with sentIndex 1. An all-null list returns null with sentIndex at the
	 * last index, and an empty list returns null with -1.
	 */
	private String getUpData(){
		sentIndex=-1;
		String rString=null;
		 Iterator<String> iterator = datalist.iterator();
         while (iterator.hasNext()) {
        	 rString = iterator.next();
        	 sentIndex++;
        	 if(rString!=null){
        		 break;
        	 }
         }
         return rString;
	}

	/**
	 * True when any entry has not yet been acknowledged.
	 */
	private boolean isDoingOut(){
		 Iterator<String> iterator = datalist.iterator();
		 boolean flag=false;
         while (iterator.hasNext()) {
        	 if(iterator.next()!=null)
        	 {
        		 flag=true;
        		 break;
        	 }
         }
         return flag;
	}
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = ACTION_GATT_CONNECTED;
				broadcastUpdate(intentAction);				
				// Discovery starts only after the connection is up, and its result arrives in
				// onServicesDiscovered.
				mBluetoothGatt.discoverServices();
					
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_GATT_DISCONNECTED;
				broadcastUpdate(intentAction);
			}
		}
	
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BetteryService = mBluetoothGatt.getService(UUID.fromString(UUID_BS));
				// If either service is missing, nothing is broadcast, datalist is not created and
				// the setup chain stops here.
				if (BetteryService == null)
					return;
				characBS = BetteryService.getCharacteristic(UUID.fromString(UUID_BS_CHAR));
				HeartRate = mBluetoothGatt.getService(UUID.fromString(UUID_HR));
				if (HeartRate == null)
					return;
				characHR = HeartRate.getCharacteristic(UUID.fromString(UUID_HR_CHAR));
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);	
				// A new list is made on each discovery, which discards any entries still pending
				// from before.
				datalist=new CopyOnWriteArrayList<String>();
				// This read only serves to trigger onCharacteristicRead, where notifications are
				// enabled. The value read is not examined.
				mBluetoothGatt.readCharacteristic(characBS);	
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Writes ENABLE_NOTIFICATION_VALUE to the measurement's configuration descriptor
				// and turns on local delivery. Both are needed for onCharacteristicChanged to
				// fire.
				dptorHR=characHR.getDescriptor(UUID.fromString(UUID_DPT));            
				dptorHR.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(dptorHR);
				mBluetoothGatt.setCharacteristicNotification(characHR, true);
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
			byte[] value=characteristic.getValue();
			byte[] heart=new byte[12];
			// A packet needs at least 14 bytes: the first two are skipped and the next 12 are
			// copied. Shorter packets are dropped.
			if(value==null||value.length<2+heart.length)
				return;
			System.arraycopy(value, 2, heart, 0, 12);
			
				if (!recData.equals(""))
					recData += ";";
				// Each reading becomes 12 comma-separated signed decimals, with a byte 0xFF
				// showing as -1. Readings are joined with ";".
				recData += ConvertByteArrayToDecimalString(heart);
				// collect readings and queue them once per second
				if(sendtime==0){
					sendtime=System.currentTimeMillis();	
					}	
				if((System.currentTimeMillis()-sendtime)>=1000){
					sendtime=System.currentTimeMillis();										
					datalist.add(recData);
					recData="";
					}	
		}
	};	

	public class ServiceBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The preferences are created only on bind, and sendWSMsg depends on them, so the service
		// must be bound before wsConnect.
		isPreferences=new sPreferences(this);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding also releases the GATT client.
		close();
		return super.onUnbind(intent);
	}
	
	private final IBinder mBinder = new ServiceBinder();
	
	public  void close() {
		if (mBluetoothGatt != null) {
			// Clearing the address makes the next connect create a new client instead of reusing
			// one.
			mBluetoothDeviceAddress = null;
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public boolean connect(final String address) {
		Log.i("","tag sss init4");
		if (address == null) {
			return false;
		}
		
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
			if (mBluetoothAdapter == null) {
				return false;
			}
		}
		
		// A repeated connect to the same address reconnects the existing client rather than
		// creating another.
		if (mBluetoothDeviceAddress != null&& address.equals(mBluetoothDeviceAddress)&& mBluetoothGatt != null) {
			return mBluetoothGatt.connect();
		}
	
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			return false;
		}
		// With autoConnect false this is a direct connection attempt. All results go to
		// mGattCallback.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}
	
	/*** 服务断开	*/
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		// Unlike close(), this keeps the stored address. But because mBluetoothGatt becomes null,
		// the next connect still creates a new client.
		mBluetoothGatt.disconnect();
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}	
	
	public void wsConnect() {
		// Does nothing if already connected. Otherwise it tries twice, and a second failure
		// broadcasts ACTION_DATA_SERVICE_ERR.
		if(!wsCon.isConnected()){
			try {
				wsCon.connect(wsUrl, mWebSocketHandler);
			} catch (Exception e) {
				try {
					wsCon.connect(wsUrl, mWebSocketHandler);
				} catch (Exception e1) {
					broadcastUpdate(ACTION_DATA_SERVICE_ERR);
				}				
			}
		}
	}
	
	private void sendWSMsg(String tmp){
		try{
			// The message format is initDataId|scoreDataId|batch, with both ids read from
			// preferences and defaulting to empty. Send errors are ignored without a retry.
			wsCon.sendTextMessage(isPreferences.getSp().getString("initDataId", "")+"|"+isPreferences.getSp().getString("scoreDataId","")+"|"+tmp);		
		}catch(Exception ex){}
	}
	
	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null until connect has created a client.
		if (mBluetoothGatt == null)
			return null;
		
		return mBluetoothGatt.getServices();
	}
	
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		// Broadcasts stay inside the app and carry only the action string.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	 
	}
	
	static final String HEXES = "0123456789ABCDEF";
	
	/**
	 * Produces two uppercase hex digits per byte with no separator. Masking with 0xF0 and 0x0F
	 * handles negative bytes, so -1 becomes "FF".
	 */
	public static String getHex(byte[] raw) {
		if (raw == null) 
			return null;
		   
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			 hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}
	
	/**
	 * Produces lowercase two-digit hex per byte, each followed by a space. For example, {-1, 10,
	 * 32} gives "ff 0a 20 ".
	 */
	public static String ConvertHexByteArrayToString(byte[] byteArrayToConvert)
	{
		int i;
		String ConvertedByte = "";
		for (i = 0; i<byteArrayToConvert.length; i++)
		{
	    if (byteArrayToConvert[i] < 0) // negative bytes are shifted into the 128 - 255 range
				ConvertedByte += Integer.toString(byteArrayToConvert[i] + 256, 16) + " ";
	    else
	    {
	    	 if (byteArrayToConvert[i]<= 0xF)// values below 16 need a leading zero to give two hex digits
	        ConvertedByte += "0" + Integer.toString(byteArrayToConvert[i], 16) + " ";
	    	 else
	    		ConvertedByte += Integer.toString(byteArrayToConvert[i], 16) + " ";
	    	}
			
		}
		return ConvertedByte;
	}
	/**
	 * Joins signed decimal byte values with commas. For example, {1, -2} gives "1,-2", and an
	 * empty array gives "".
	 */
	public static String ConvertByteArrayToDecimalString(byte[] byteArrayToConvert)
	{
		
		String ConvertedByte = "";
		for (byte mbyte:byteArrayToConvert)
		{
	    
			if(!ConvertedByte.equals(""))
				ConvertedByte+=",";	
			ConvertedByte += mbyte;
			}
		return ConvertedByte;
	}
}
