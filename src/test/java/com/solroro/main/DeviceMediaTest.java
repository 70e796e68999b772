/*
 * Drives the app under Robolectric through the sensor link screen, the exercise video player, the
 * music and beat services and the exercise download queue, against the stub server from
 * AppTestBase. host() runs before every test: it turns Bluetooth LE on and makes each media player
 * report a 20000 ms clip and add its shadow to players. So the video is players.get(0) and the
 * newest music or beat track is the last entry. started(n) seeds sb_exercise rows pointing at the
 * server's video and waits for their downloads. play, sensor and scanAndPick then lead a test from
 * the exercise list through the scan to a picked sensor.
 */
package com.solroro.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.solroro.bluetooth.BleService;
import com.solroro.download.BeanHelper;
import com.solroro.download.ServerDownloadAsync;
import com.solroro.function.comFunction;
import com.solroro.service.JiePaiService;
import com.solroro.service.PlayMusicService;
import com.solroro.service.appDownloadService;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The sensor link (and the older BleService), the exercise video with beat, music and sensor frames, the music screen, the exercise page and its downloads. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMediaTest extends AppTestBase {
	/**
	 * Filled in creation order by the listener set in host(). The list belongs to the test
	 * instance, so its indices count only the players made in this test.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	/**
	 * The shadowed default adapter; the scan callback and the remote devices are both taken from
	 * it.
	 */
	private final BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Set by started(); used to read back the trainee notifications that a scored session leaves
	 * on the server.
	 */
	private String uid;

	/**
	 * Must run before the app makes any player: an earlier player would be neither listed nor
	 * given the 20000 ms duration that idle(5 * 20000) in the streaming test relies on.
	 */
	@Before
	public void host() {
		// With LE declared and the adapter enabled, tv_search can start a scan, so the shadow
		// adapter holds the single LE scan callback that scanAndPick calls.
		shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(ad).setEnabled(true);
		// Every data source reports a 20000 ms duration and no preparation delay, so a clip runs
		// its length in idled time rather than real time.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(20000, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
	}

	/**
	 * The where clause is pasted into the SQL, so callers pass literal conditions such as
	 * "e_isFinished=1". try-with-resources closes the handle after each count, which lets waitFor
	 * poll this repeatedly.
	 */
	private long rows(String where) {
		try (SQLiteDatabase db = comFunction.dbOpen(c)) {
			return DatabaseUtils.longForQuery(db, "select count(*) from sb_exercise where " + where, null);
		}
	}

	/** A kept account and n exercises queued as programDesActivity queues them (the server's video URL); the app started, the downloads done. */
	private Activity started(int n) throws Exception {
		// Ids run 301, 302, … with creation dates on days 1, 2, …, so a higher id is a newer row;
		// the date string stays well formed only for n up to 9.
		uid = keptAccount("tess@example.com", "secret1");
		for (int i = 1; i <= n; i++)
			BeanHelper.execSql(c, "insert into sb_exercise (e_id,e_language,e_name,e_proced,e_createdTime,e_videoUrl) values (?,1,?,'',?,?)",
					new Object[] { "30" + i, "E30" + i, "2026-01-0" + i, server.baseUrl + "videos/punch.mp4" });
		Activity main = next(startApp());
		// At most five downloads run at once, so for n = 6 five rows finish and the oldest (301)
		// waits; min(n, 5) matches that.
		waitFor(() -> rows("e_isFinished=1") == Math.min(n, 5));
		return main;
	}

	/** The exercise page's row i played: the link screen opens, as no sensor is linked. */
	private Activity play(Activity ex, int i) {
		// getView builds a fresh row for index i, so the click reaches that row's rl_exercise_do
		// listener without the list being laid out. Row 0 is the newest exercise.
		ListView mys = (ListView) ex.findViewById(R.id.lv_my_exercises);
		mys.getAdapter().getView(i, null, mys).findViewById(R.id.rl_exercise_do).performClick();
		return next();
	}

	/** Searches; the sensors answer the scan; the one named is picked. */
	private void scanAndPick(Activity dev, String name, BluetoothDevice... found) {
		// Starts the LE scan, after which the adapter holds the callback used below.
		click(dev, R.id.tv_search);
		for (BluetoothDevice d : found) // each advertises twice: one row a sensor
			for (int k = 0; k < 2; k++) shadowOf(ad).getSingleLeScanCallback().onLeScan(d, -50, new byte[0]);
		ListView lv = (ListView) dev.findViewById(R.id.lv_device);
		// Two advertisements per sensor must still give one row each; a duplicate row would make
		// the count exceed found.length.
		assertEquals(found.length, lv.getAdapter().getCount());
		// Clicks every row whose d_name equals name; if no row matches, nothing is picked.
		for (int i = 0; i < found.length; i++)
			if (((Map<?, ?>) lv.getAdapter().getItem(i)).get("d_name").equals(name)) lv.performItemClick(null, i, i);
	}

	/**
	 * Where the download of exercise id lands: the app_tmp_path string, then the id, then ".mp4".
	 * It is compared with the video's data source and checked on delete.
	 */
	private String tmp(String id) {
		return c.getString(R.string.app_tmp_path) + id + ".mp4";
	}

	/**
	 * The shadow's name set here is what the scan rows show as d_name.
	 */
	private BluetoothDevice sensor(String mac, String name) {
		BluetoothDevice d = ad.getRemoteDevice(mac);
		shadowOf(d).setName(name);
		return d;
	}

	@Test
	public void linkScreenListsSensorsToldAFailedLinkAndSkipsToFreePlay() throws Exception {
		Activity ex = page(started(2), R.id.ll_exercise);
		Activity dev = play(ex, 0);
		assertTrue(dev instanceof deviceLinkActivity);
		BluetoothDevice s = sensor("00:11:22:33:44:55", "SB-1");
		// The row for the second device is listed but not picked; only SB-1 is chosen.
		scanAndPick(dev, "SB-1", sensor("00:11:22:33:44:66", "Watch"), s);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false); // the adapter is gone when appBleService connects
		click(dev, R.id.tv_device_link);
		idle(10);
		// The link attempt fails, the failure toast shows and search is enabled again.
		assertEquals(c.getString(R.string.tv_device_link_fail), toast());
		assertTrue(dev.findViewById(R.id.tv_search).isEnabled());
		// The picked address is saved before the link attempt and stays saved after it fails.
		assertEquals("00:11:22:33:44:55", sp.getSp().getString("sb_device_id", ""));
		// the user skips the link: the video plays freely, next and previous step through my exercises
		click(dev, R.id.btn_skip);
		Activity v = next();
		// Next and previous reuse this one player by swapping its data source.
		ShadowMediaPlayer video = players.get(0);
		click(v, R.id.rl_next);
		idle(10);
		// Row 0 played 302, the newer of the two, so next steps to 301. A second next past the end
		// only toasts, and previous returns to 302. The 10 ms idles let the source change run.
		assertEquals(DataSource.toDataSource(tmp("301")), video.getDataSource());
		click(v, R.id.rl_next);
		assertEquals(c.getString(R.string.tv_no_next_video), toast());
		click(v, R.id.rl_pre);
		idle(10);
		assertEquals(DataSource.toDataSource(tmp("302")), video.getDataSource());
		((videoActivity) v).timer.cancel(); // its countdown (real time) would start music in the next test
	}
	@Test
	public void linkedSensorStreamsFramesWhileThePlannedVideoPlaysWithMusicAndBeat() throws Exception {
		Activity ex = page(started(1), R.id.ll_exercise);
		Activity dev = play(ex, 0);
		BluetoothDevice s = sensor("00:11:22:33:44:55", "SB-1");
		scanAndPick(dev, "SB-1", s);
		click(dev, R.id.tv_device_link);
		idle(10);
		// the sensor: a heart-rate service whose notifications carry the frames
		BluetoothGatt gatt = shadowOf(s).getBluetoothGatts().get(0);
		ShadowBluetoothGatt sg = Shadow.extract(gatt);
		BluetoothGattService hr = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
		hr.addCharacteristic(ch);
		// Discovery after the connection returns this primary service with its notifiable
		// characteristic and the characteristic's descriptor.
		sg.addDiscoverableService(hr);
		shadowOf(s).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle(10);
		assertEquals(c.getString(R.string.tv_device_linked2), toast());
		assertTrue(dev.isFinishing());
		// The app enabled notifications by writing ENABLE_NOTIFICATION_VALUE to that descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sg.getLatestWrittenBytes());
		// Delivers that cancelled result to the exercise page, which then opens the video screen
		// returned by next().
		shadowOf(ex).receiveResult(dev.getIntent(), Activity.RESULT_CANCELED, null); // the link screen sets no result
		Activity v = next();
		// the countdown, then the video, the music and exercise-start; the server's ids kept
		waitFor(() -> v.findViewById(R.id.ll_pre_bar).getVisibility() == View.GONE);
		// initDataId and scoreDataId are stored from the server's replies once the exercise
		// starts.
		waitFor(() -> !sp.getSp().getString("initDataId", "").isEmpty());
		assertFalse(sp.getSp().getString("scoreDataId", "").isEmpty());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// The music player is the newest player at this point.
		ShadowMediaPlayer music = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
		click(v, R.id.rl_jiepai); // the beat in place of the music
		idle(300);
		assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
		// The beat makes a new player, now the last in the list, and the music is paused rather
		// than released.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		// recording stopped and at once started again, while the socket still closes: it opens anew
		c.startService(new Intent("device_stop_rec"));
		c.startService(new Intent("device_start_rec"));
		// Ten short idles give the socket's close and the new open time to run.
		for (int k = 0; k < 10; k++) idle(10);
		// two sensor notifications a second apart: appBleService sends their frames over the websocket
		for (int k = 0; k < 2; k++) {
			ch.setValue(new byte[] { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
			sg.getGattCallback().onCharacteristicChanged(gatt, ch);
			// A real sleep, not idle, so the wall clock moves on between the two frames.
			Thread.sleep(1100);
		}
		// five runs of the clip end the session: the dialog, recording stops, the server scores the frames
		idle(5 * 20000);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Index 2 of the reply is read as the response text. The supplier queries the server on
		// each call, so waitFor polls the live notes.
		Supplier<String> notes = () -> comFunction.getDataFromServer_G(c, "trainee-notification/" + uid + "?type=1&language=2", new JSONObject(),
				"tess@example.com", "secret1", "2")[2];
		waitFor(() -> notes.get().contains("scored 2"));
		// stopped means stopped: a later notification is not sent, so no other socket closes with a score
		for (int k = 0; k < 10; k++) idle(10);
		sg.getGattCallback().onCharacteristicChanged(gatt, ch);
		c.startService(new Intent("device_stop_rec"));
		for (int k = 0; k < 10; k++) idle(10);
		// A "scored 3" note would mean the notification sent after the stop reached the server.
		assertFalse(notes.get().contains("scored 3"));
	}
	@Test
	public void linkScreenRowsKeepTheirSensorAndANewSearchDropsThePick() throws Exception {
		// The link screen is launched on its own, with no exercise behind it.
		Activity dev = launch(new Intent(c, deviceLinkActivity.class));
		BluetoothDevice a = sensor("00:11:22:33:44:51", "SB-1"), b = sensor("00:11:22:33:44:52", "SB-2");
		click(dev, R.id.tv_search);
		// two sensors answer back to back on the scan thread, before the main thread adds their rows
		Thread scan = new Thread(() -> {
			shadowOf(ad).getSingleLeScanCallback().onLeScan(a, -50, new byte[0]);
			shadowOf(ad).getSingleLeScanCallback().onLeScan(b, -50, new byte[0]);
		});
		scan.start();
		scan.join();
		idle(10);
		ListView lv = (ListView) dev.findViewById(R.id.lv_device);
		// Each row keeps its own sensor: row 0 has SB-1's name and row 1 has SB-2's address.
		assertEquals("SB-1", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("d_name"));
		assertEquals("00:11:22:33:44:52", ((Map<?, ?>) lv.getAdapter().getItem(1)).get("d_address"));
		// SB-2 picked, a new search finds only SB-1: link without a pick links nothing
		lv.performItemClick(null, 1, 1);
		// A new search clears the list and the earlier pick of SB-2. Only SB-1 answers, so link
		// has no pick and stores no device id.
		click(dev, R.id.tv_device_research);
		shadowOf(ad).getSingleLeScanCallback().onLeScan(a, -50, new byte[0]);
		click(dev, R.id.tv_device_link);
		assertEquals("", sp.getSp().getString("sb_device_id", ""));
	}
	@Test
	public void bleServiceTakesASensorWithoutItsServicesAndLinksAgain() {
		// setupService creates the service; connect works on the address directly, with no scan.
		BleService ble = Robolectric.setupService(BleService.class);
		BluetoothDevice s = sensor("00:11:22:33:44:55", "SB-1");
		assertTrue(ble.connect("00:11:22:33:44:55"));
		ShadowBluetoothGatt sg = Shadow.extract(shadowOf(s).getBluetoothGatts().get(0)); // a heart-rate sensor without a battery service
		// Only the heart-rate service is offered, so discovery finds no battery service.
		sg.addDiscoverableService(new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
		shadowOf(s).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle(10);
		ble.disconnect();
		assertTrue(ble.connect("00:11:22:33:44:55"));
		// After disconnect, a second connect opens a new GATT instead of reusing the closed one.
		assertEquals(2, shadowOf(s).getBluetoothGatts().size()); // a fresh GATT, not the closed one
	}
	@Test
	public void musicAndBeatServicesTakeARestartWithoutIntentAndTheBeatIsReleased() {
		// A null intent is what onStartCommand receives after a sticky restart; the call must not
		// throw.
		Robolectric.setupService(PlayMusicService.class).onStartCommand(null, 0, 1); // a sticky restart
		// Started with sbg_jp_play so the beat player exists before the null restart.
		ServiceController<JiePaiService> beat = Robolectric.buildService(JiePaiService.class, new Intent("sbg_jp_play")).create().startCommand(0, 1);
		beat.get().onStartCommand(null, 0, 2);
		beat.destroy();
		// Destroying the beat service releases its player, so the last player ends in END.
		assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
	}
	@Test
	public void musicScreenPicksPlaysAndMutesWithTheStateTheServiceReports() throws Exception {
		// Row 0 is played and the link is skipped, so the video plays without a sensor.
		Activity dev = play(page(started(1), R.id.ll_exercise), 0);
		click(dev, R.id.btn_skip);
		Activity v = next();
		// The music screen is opened only after the countdown.
		waitFor(() -> v.findViewById(R.id.ll_pre_bar).getVisibility() == View.GONE);
		click(v, R.id.rl_music);
		Activity mus = next();
		TextView name = (TextView) mus.findViewById(R.id.tv_music_name);
		String first = name.getText().toString();
		click(mus, R.id.rl_next);
		idle(10);
		String second = name.getText().toString();
		assertFalse(first.equals(second));
		// Next moves the track index stored in song_pt from 0 to 1.
		assertEquals(1, sp.getSp().getInt("song_pt", 0));
		click(mus, R.id.rl_play);
		click(mus, R.id.rl_volume);
		idle(10);
		ShadowMediaPlayer track = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, track.getState());
		// Play starts the track and volume mutes it: left volume 0.
		assertEquals(0f, track.getLeftVolume(), 0);
		// back on the video (which pauses the music on the way) and to the music again: the service's state shows
		click(mus, R.id.tv_back);
		click(v, R.id.rl_music);
		Activity again = next();
		// The reopened screen shows the service's state: the second track, the unmute icon, and
		// the track paused on the way back.
		assertEquals(second, ((TextView) again.findViewById(R.id.tv_music_name)).getText().toString());
		assertEquals(View.VISIBLE, again.findViewById(R.id.iv_volume_un).getVisibility());
		assertEquals(ShadowMediaPlayer.State.PAUSED, track.getState());
	}

	@Test
	public void exercisePageShowsFiveDownloadsAtOnceThenTheRestAndDeletesMine() throws Exception {
		// With six rows, five download and the oldest waits.
		Activity main = started(6);
		assertEquals(1, rows("e_id='301' and e_isFinished=0 and e_percent=0")); // the oldest waited
		Activity ex = page(main, R.id.ll_exercise);
		// Only finished downloads count as my exercises.
		assertEquals(5, ((ListView) ex.findViewById(R.id.lv_my_exercises)).getAdapter().getCount());
		click(ex, R.id.rl_dl_exercise);
		ListView dls = (ListView) ex.findViewById(R.id.lv_dl_exercises);
		assertEquals(1, dls.getAdapter().getCount());
		View row = dls.getAdapter().getView(0, null, dls);
		assertEquals("E301", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		// The waiting exercise is listed in the download tab at 0%.
		assertEquals("0%", ((TextView) row.findViewById(R.id.tv_percent)).getText().toString());
		// leaving the page restarts the downloads: the last one comes and joins my exercises
		page(main, R.id.ll_home);
		// All six finished at 100%.
		waitFor(() -> rows("e_isFinished=1 and e_percent=100") == 6);
		File f = new File(tmp("301"));
		// The stored file has the served video's full length.
		assertEquals(new File("stubs/server/media/videos/punch.mp4").length(), f.length());
		ex = page(main, R.id.ll_exercise);
		ListView mys = (ListView) ex.findViewById(R.id.lv_my_exercises);
		assertEquals(6, mys.getAdapter().getCount());
		click(ex, R.id.btn_select);
		mys.performItemClick(null, 0, 0);
		// In select mode row 0, the newest (306), is picked and deleted.
		click(ex, R.id.tv_del);
		assertEquals(5, mys.getAdapter().getCount());
		assertEquals(0, rows("e_id='306'"));
		// Delete removes the list row, the table row and the downloaded file.
		assertFalse(new File(tmp("306")).exists());
	}

	@Test
	public void aSecondStartCancelsTheFirstStartsDownloadsAndDownloadsAgain() throws Exception {
		// One row inserted directly, without an account or an app start.
		BeanHelper.execSql(c, "insert into sb_exercise (e_id,e_language,e_name,e_proced,e_createdTime,e_videoUrl) values ('301',1,'E301','','2026-01-01',?)",
				new Object[] { server.baseUrl + "videos/punch.mp4" });
		// Created but not started; the two starts below are called by hand.
		appDownloadService s = Robolectric.buildService(appDownloadService.class).create().get();
		s.onStartCommand(new Intent("sbg_download_start"), 0, 1);
		// downTasks is static: a list of maps from e_id to its running task.
		ServerDownloadAsync first = appDownloadService.downTasks.get(0).get("301");
		s.onStartCommand(new Intent("sbg_download_start"), 0, 2); // e.g. a plan added while the first runs
		assertTrue(first.isCancelled());
		// The task from the second start still finishes the download.
		waitFor(() -> rows("e_isFinished=1 and e_percent=100") == 1);
	}
}
