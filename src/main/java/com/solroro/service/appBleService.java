/*
 * Started service that connects to a Bluetooth LE device, subscribes to notifications from one of
 * its characteristics and forwards the readings to a WebSocket server. Commands arrive as intents:
 * connect reads the device address from preferences, and start and stop recording open and close
 * the socket. The GATT callback reports connection changes through broadcasts and preferences,
 * enables notifications once services are found, and buffers each notification as text that is
 * flushed to the socket about once a second. The socket handler and the flags isRecData,
 * isdoingclose and iswopen coordinate reopening the socket while a close is still in progress.
 */
package com.solroro.service;

import android.annotation.SuppressLint;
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
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solroro.pref.sPreferences;
import com.solroro.websocket.WebSocketConnection;
import com.solroro.websocket.WebSocketConnectionHandler;

import java.util.UUID;

@SuppressLint("NewApi")
public class appBleService extends Service {

	private sPreferences isPreferences;

	public final static String ACTION_GATT_CONNECTED = "com.solroro.bluetooth.ACTION_GATT_CONNECTED";// 连接
	public final static String ACTION_GATT_DISCONNECTED = "com.solroro.bluetooth.ACTION_GATT_DISCONNECTED";// 断开连接
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.solroro.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";// 发现服务
	public final static String ACTION_GATT_CONNECTED_FAIL = "com.solroro.bluetooth.ACTION_GATT_CONNECTED_FAIL";
	public static final String ACTION_DATA_SERVICE_ERR = "com.solroro.bluetooth.ACTION_DATA_SERVICE_ERR";
	public static final String ACTION_SEND_DATA_END = "com.solroro.bluetooth.ACTION_SEND_DATA_END";

	private final static String UUID_HR = "0000180d-0000-1000-8000-00805f9b34fb";
	private final static String UUID_HR_CHAR = "00002a37-0000-1000-8000-00805f9b34fb";
	private final static String UUID_DPT = "00002902-0000-1000-8000-00805f9b34fb";

	private BluetoothAdapter mBluetoothAdapter; // 蓝牙适配器
	private String mBluetoothDeviceAddress; // 远程设备MAC地址
	private BluetoothGatt mBluetoothGatt; // 用于GATT客户端模式

	private BluetoothGattService HeartRate;
	private BluetoothGattCharacteristic characHR;
	private BluetoothGattDescriptor dptorHR;

	/**
	 * Gates the forwarding of notifications; it is set when the GATT link or the socket opens, and
	 * cleared on disconnect and by stopRec.
	 */
	private boolean isRecData = false;

	// 服务器websockets: the host of the server setting, on its HTTP port + 10
	private String wsUrl;

	private long sendtime = 0;
	/**
	 * Readings waiting to be sent, each written as comma-separated decimals, with readings joined
	 * by semicolons.
	 */
	private String recData = "";
	/**
	 * True from a socket disconnect request until onClose runs; iswopen records a start request
	 * made in that window so that onClose can reconnect.
	 */
	private boolean isdoingclose = false;
	private boolean iswopen = false;

	private WebSocketConnection wsCon = new WebSocketConnection();
	private WebSocketConnectionHandler mWebSocketHandler = new WebSocketConnectionHandler() {

		@Override
		public void onOpen() {
			isRecData = true;
		}

		@Override
		public void onTextMessage(String payload) {
		}

		@Override
		public void onClose(int code, String reason) {
			Log.i("", "tag sssddd=close");
			// Clears the closing flag and, if startRec was called while the socket was closing,
			// opens it again now.
			isdoingclose = false;
			if (iswopen) {
				iswopen = false;
				try {
					wsCon.connect(wsUrl, mWebSocketHandler);
				} catch (Exception e) {
				}

			}

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so binding gives no interface; preferences are also created on demand in
		// onStartCommand.
		isPreferences = new sPreferences(appBleService.this);
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (isPreferences == null) {
				isPreferences = new sPreferences(appBleService.this);
			}
			// For example, a server URL on port 8080 gives a socket URL on the same host at port
			// 8090 with path /socket/trainee-data, and a URL with no port gives port 90. A null
			// intent or action, or a malformed URL, throws here or below and the catch ignores the
			// command.
			java.net.URI server = java.net.URI.create(isPreferences.getSp().getString("defaultServerUrl", ""));
			wsUrl = "ws://" + server.getHost() + ":" + ((server.getPort() < 0 ? 80 : server.getPort()) + 10) + "/socket/trainee-data";

			if (intent.getAction().equals("device_connect")) {
				// connect only reports whether an attempt could begin; the real outcome arrives
				// later in onConnectionStateChange.
				if (!connect(isPreferences.getSp().getString("sb_device_id", ""))) {
					broadcastUpdate(ACTION_GATT_CONNECTED_FAIL);
					sendBroadcast(new Intent("device_linkStateChange")
							.putExtra("isLinkErr", true));
				}
			}
			if (intent.getAction().equals("device_unconnect")) {
				Log.i("tag", "tag sssddd=313=ds1");
				disconnect();
			}
			if (intent.getAction().equals("device_start_rec")) {
				startRec();
			}
			if (intent.getAction().equals("device_stop_rec")) {
				stopRec();
			}

		} catch (Exception e) {

		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void startRec() {
		// While a close is still in progress, the reconnect is left to onClose instead of
		// connecting now.
		if (isdoingclose == true) {
			iswopen = true;
		} else {
			try {
				wsCon.connect(wsUrl, mWebSocketHandler);
			} catch (Exception e) {
			}
		}
	}

	private void stopRec() {
		isRecData = false;
		// isRecData is cleared first, so no notification is forwarded while the socket shuts down.
		if (wsCon.isConnected()) {
			isdoingclose = true;
			wsCon.disconnect();
		}
	}

	/**
	 * Joins bytes as signed decimals with commas, so {1, -2, 3} gives 1,-2,3 and an empty array
	 * gives an empty string.
	 */
	public static String ConvertByteArrayToDecimalString(byte[] byteArrayToConvert) {
		String ConvertedByte = "";
		for (byte mbyte : byteArrayToConvert) {
			if (!ConvertedByte.equals("")) {
				ConvertedByte = ConvertedByte + ",";
			}
			ConvertedByte = ConvertedByte + mbyte;
		}
		return ConvertedByte;
	}

	// 回调函数,用来向BLE设备发送信息.同样也用来接收来自BLE设备的指令
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;
			try {
				// On connect, records the link state and time in preferences, announces it locally
				// and starts service discovery, which leads to onServicesDiscovered.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					isRecData = true;
					intentAction = ACTION_GATT_CONNECTED;
					isPreferences.updateSp("sb_device_islinking", true);
					isPreferences.updateSp("sb_device_link_time",
							System.currentTimeMillis());
					broadcastUpdate(intentAction);
					mBluetoothGatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					isRecData = false;
					intentAction = ACTION_GATT_DISCONNECTED;
					isPreferences.updateSp("sb_device_islinking", false);
					isPreferences.updateSp("sb_device_link_time",
							System.currentTimeMillis());
					broadcastUpdate(intentAction);
					stopRec();
				}
				// Sent for every state change with isLinkErr false, unlike the failure path in
				// onStartCommand, which sends true.
				sendBroadcast(new Intent("device_linkStateChange")
						.putExtra("isLinkErr", false));
			} catch (Exception e) {

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {

					initHeartRateService();
				} catch (Exception e) {

				}

			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			try {
				if (isRecData) {
					Log.i("tag", "tag sssddd3=处理 心率 数据");
					byte[] heart = new byte[12];
					// Copies bytes 2 to 13 of the value; a shorter value makes arraycopy throw,
					// and the catch drops that notification.
					System.arraycopy(characteristic.getValue(), 2, heart, 0, 12);

					if (!recData.equals("")) {
						recData = recData + ";";
					}
					recData = recData + ConvertByteArrayToDecimalString(heart);

					// 每隔一秒把积累的数据发送一次
					if (sendtime == 0) {
						sendtime = System.currentTimeMillis();
					}
					// Flushes once at least 1000 ms have passed since the last flush:
					// notifications at 0, 400 and 1000 ms send all three readings together at 1000
					// ms.
					if (System.currentTimeMillis() - sendtime >= 1000) {
						sendtime = System.currentTimeMillis();
						// The buffer is cleared before sending, so each batch is handed to
						// sendWSMsg exactly once.
						String sendData = recData;
						recData = "";
						sendWSMsg(sendData);
						recData = "";
					}

				}
			} catch (Exception e) {
			}
		}

	};

	/**
	 * Starts a connect if the socket is down, then sends initDataId|scoreDataId|readings, but only
	 * when initDataId is set in preferences.
	 */
	private void sendWSMsg(String tmp) {
		if (!wsCon.isConnected()) {
			try {
				wsCon.connect(wsUrl, mWebSocketHandler);
			} catch (Exception e) {
			}
		}
		try {
			if (!isPreferences.getSp().getString("initDataId", "").equals("")) {
				Log.i("", "tag sssddd=send");
				wsCon.sendTextMessage(isPreferences.getSp().getString(
						"initDataId", "")
						+ "|"
						+ isPreferences.getSp().getString("scoreDataId", "")
						+ "|" + tmp);
			}
		} catch (Exception e) {

		}
	}

	private void initHeartRateService() {

		// Looks up the service, its characteristic and that characteristic's descriptor by the
		// UUID constants, writes the enable-notification value to the descriptor and turns on
		// local delivery so onCharacteristicChanged starts firing. A missing service or
		// characteristic throws here, and onServicesDiscovered swallows it.
		HeartRate = mBluetoothGatt.getService(UUID.fromString(UUID_HR));
		characHR = HeartRate.getCharacteristic(UUID.fromString(UUID_HR_CHAR));
		dptorHR = characHR.getDescriptor(UUID.fromString(UUID_DPT));
		dptorHR.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); // descriptor
																				// 写入
																				// 设置通知
		mBluetoothGatt.writeDescriptor(dptorHR);
		mBluetoothGatt.setCharacteristicNotification(characHR, true); // 对传入的
																		// characteristic
																		// 进行读写通知

	}

	private void disconnect() {
		// Does nothing until a connect has created both the adapter and the GATT object.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		stopRec();
		// The GATT object is kept, so a later connect to the same address can reuse it.
		mBluetoothGatt.disconnect();
	}

	private boolean connect(final String address) {
		boolean connected = true;
		// An absent or malformed address fails without touching Bluetooth.
		if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			connected = false;
		} else {
			if (mBluetoothAdapter == null) {
				mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter(); // 获取蓝牙适配器
				if (mBluetoothAdapter == null) {
					return false;
				}
			}
			Log.i("tag", "tag sssddd=313=c1");
			// The same address with an existing GATT object reconnects that object instead of
			// opening a new one.
			if (mBluetoothDeviceAddress != null
					&& address.equals(mBluetoothDeviceAddress)
					&& mBluetoothGatt != null) {
				Log.i("tag", "tag sssdddlink2");
				if (mBluetoothGatt.connect()) {
					Log.i("tag", "tag sssddd=313=c11");
					mBluetoothGatt.connect();
					connected = true;
				} else {
					connected = false;
				}
			} else {
				Log.i("tag", "tag sssdddlink1");
				final BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				if (device == null) {
					connected = false;
				} else {

					// autoConnect is false, so this makes a direct connection attempt, with
					// results arriving in mGattCallback.
					mBluetoothGatt = device.connectGatt(this, false,
							mGattCallback);
					mBluetoothDeviceAddress = address;
				}
			}
		}
		return connected;
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		// These connection actions go through LocalBroadcastManager and reach only receivers in
		// this app's process, while device_linkStateChange uses a global broadcast.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
