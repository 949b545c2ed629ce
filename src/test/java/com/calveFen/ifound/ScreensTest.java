/*
 * Drives each screen with the control service running on a fake phone: the scan screen adding a
 * tag, the mute timer, edit mode deleting tags, a lost tag's place and directions, the tag
 * settings screen reaching both the tag and the database, choosing an icon, and About with its
 * language switch, reset and info screen. Helpers save tags straight to the database, build list
 * rows from the adapter, read text, open a tag's settings by address, and fetch the map's only
 * marker.
 */
package com.calveFen.ifound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/** The screens: add, mute, edit, position, tag settings, icon and About. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	static final String MAC = "00:11:22:33:AB:CD";

	@After
	public void tearDown() {
		Service_ifoundControl.stopWorking();
	}

	/**
	 * Writes to the database only, so tests call it before startControlService for the service to
	 * load the tag.
	 */
	static Ifound saveTag(Phone phone, String name, String mac, boolean autoConnect) {
		Ifound ifound = new Ifound();
		ifound.Name = name;
		ifound.Mac = mac;
		ifound.AutoConnect = autoConnect;
		new DBUtility(phone.app).UpdateDevice(ifound);
		return ifound;
	}

	static View row(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.LV);
		// Passing no view to reuse builds a fresh row that shows the tag's fields as they are now.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Activity_SettingDevice settings(Phone phone, String mac) {
		// The settings screen finds its tag through the Mac extra.
		return Robolectric.buildActivity(Activity_SettingDevice.class, new Intent(phone.app, Activity_SettingDevice.class).putExtra("Mac", mac)).setup().get();
	}

	static Marker onlyMarker(Activity_SettingDevice settings) {
		GoogleMap map = ((MapFragment) settings.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Fails unless the map holds exactly one marker.
		assertEquals(1, map.getMarkers().size());
		return map.getMarkers().get(0);
	}

	@Test
	public void scanListsANewTagAndAddSavesItUntilItLinks() throws Exception {
		Phone phone = new Phone();
		phone.startControlService();
		Tag tag = new Tag(MAC, 80);
		Activity scan = Robolectric.buildActivity(Activity_Scan.class).setup().get();
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		Phone.idleUntil(() -> !adapter.getLeScanCallbacks().isEmpty());
		// An empty advertisement record is passed; the row is built from the device and its -70
		// signal.
		adapter.getSingleLeScanCallback().onLeScan(tag.device, -70, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();

		View row = row(scan, 0);
		assertEquals("ifoundABCD", ((TextView) row.findViewById(R.id.TV_Name)).getText().toString());
		assertEquals(R.drawable.sensor_4, AppTest.resId(((ImageView) row.findViewById(R.id.IV_Signal)).getDrawable()));
		// a second tag found on the scan's own thread joins the list on the UI thread
		Tag second = new Tag("00:11:22:33:AB:CE", 80);
		Thread found = new Thread(() -> adapter.getSingleLeScanCallback().onLeScan(second.device, -70, new byte[0]));
		found.start();
		found.join();
		ListView list = scan.findViewById(R.id.LV);
		list.layout(0, 0, 480, 800);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		// The row built before the second tag arrived still adds the first tag, MAC.
		row.findViewById(R.id.buttonAddDevice).performClick();
		assertEquals(MAC, new DBUtility(phone.app).getDevices().get(0).Mac);
		Ifound added = Phone.find(MAC);
		// Waits for the fake tag to link; ten more seconds of looper time then let the scan screen
		// close itself.
		Phone.idleUntil(() -> added.ConnectStatus == Ifound.ConnectStatus_Connected);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(scan.isFinishing());

		// declining to turn Bluetooth on leaves the scan screen instead of asking again
		adapter.setEnabled(false);
		Activity off = Robolectric.buildActivity(Activity_Scan.class).setup().get();
		ShadowActivity.IntentForResult ask = shadowOf(off).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		// Cancelling the request finishes the scan screen instead of asking again.
		shadowOf(off).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(off.isFinishing());
	}

	@Test
	public void mutePicksATimeOkMutesThatLongAndATapUnmutes() throws Exception {
		Phone phone = new Phone();
		phone.startControlService();
		Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		View mute = main.findViewById(R.id.buttonMute);
		assertEquals("Mute off", text(main, R.id.buttonMute));

		mute.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// A picked time of 1 h 30 confirmed with OK turns muting on and relabels the button.
		picker.updateTime(1, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mute on", text(main, R.id.buttonMute));
		// one tick a minute: 1 h 30 is 90 minutes
		TimerTask minute = (TimerTask) Phone.field("muteTimerTask");
		// Runs 1 to 89 are 89 minutes, one short of 90, so muting holds until the ninetieth run
		// ends it.
		for (int i = 1; i < 90; i++)
			minute.run();
		assertTrue(Service_ifoundControl.isMuting);
		minute.run();
		assertFalse(Service_ifoundControl.isMuting);

		// Cancel in the picker leaves muting off.
		mute.performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(Service_ifoundControl.isMuting);

		// OK without changing the time still turns muting on.
		mute.performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Service_ifoundControl.isMuting);
		// A tap while muting turns it off and puts the label back to Mute off.
		mute.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Service_ifoundControl.isMuting);
		assertEquals("Mute off", text(main, R.id.buttonMute));
	}

	@Test
	public void editModeDeletesTheCheckedTagsAndOkOrBackLeavesIt() throws Exception {
		Phone phone = new Phone();
		saveTag(phone, "Keys", "00:11:22:33:44:01", false);
		saveTag(phone, "Bag", "00:11:22:33:44:02", false);
		phone.startControlService();
		Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		View delete = main.findViewById(R.id.ButtonDeteDevice);

		AppTest.menu(main, R.id.menuEdit);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Row 0 is Keys, the first tag saved, so this marks Keys and Bag is left.
		row(main, 0).findViewById(R.id.checkBoxDeviceDelete).performClick();
		delete.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, new DBUtility(phone.app).getDevices().size());
		assertEquals("Bag", new DBUtility(phone.app).getDevices().get(0).Name);
		assertEquals(1, ((ListView) main.findViewById(R.id.LV)).getAdapter().getCount());
		// After the delete, edit mode ends: delete and OK hide and the menu button comes back.
		assertEquals(View.GONE, delete.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ButtonOk).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ButtonMenu).getVisibility());

		AppTest.menu(main, R.id.menuEdit);
		row(main, 0).findViewById(R.id.checkBoxDeviceDelete).performClick();
		// Back in edit mode clears the checked marks and leaves edit mode without closing the
		// screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(Service_ifoundControl.getDevices().get(0).isSelected);
		assertEquals(View.GONE, delete.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonMute).getVisibility());
		assertFalse(main.isFinishing());

		AppTest.menu(main, R.id.menuEdit);
		// OK leaves edit mode without deleting anything.
		main.findViewById(R.id.ButtonOk).performClick();
		assertEquals(View.GONE, delete.getVisibility());
	}

	@Test
	public void lostTagShowsItsPlaceAndItsPositionButtonOpensDirections() throws Exception {
		Phone phone = new Phone();
		Ifound lost = saveTag(phone, "Keys", MAC, true);
		lost.Latitude = 25.03;
		lost.Longitude = 121.56;
		// Saved again with a last known place, so the service loads the coordinates with the tag.
		new DBUtility(phone.app).UpdateDevice(lost);
		phone.startControlService();
		Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();

		View position = row(main, 0).findViewById(R.id.IB_Pos);
		assertEquals(View.VISIBLE, position.getVisibility());
		position.performClick();
		Intent maps = shadowOf(main).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		// The directions request carries the tag's stored latitude, longitude and name as its
		// destination.
		assertEquals("https://maps.google.com/maps?f=w&daddr=25.03,121.56(Keys)&hl=tw", maps.getDataString());

		// The settings map marks the same stored place under the tag's name.
		Marker marker = onlyMarker(settings(phone, MAC));
		assertEquals(121.56, marker.getPosition().longitude, 0);
		assertEquals("Keys", marker.getTitle());
	}

	@Test
	public void tagSettingsReachTheTagAndTheDatabase() throws Exception {
		Phone phone = new Phone();
		Tag tag = new Tag(MAC, 80);
		Ifound ifound = phone.linkSavedTag(tag, "Keys");
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(25.03);
		here.setLongitude(121.56);
		// A simulated network fix reaches the service's location listener, which stores it in
		// myLoc.
		shadowOf((LocationManager) phone.app.getSystemService(LocationManager.class)).simulateLocation(here);
		Phone.idleUntil(() -> Service_ifoundControl.myLoc != null);

		ActivityController<Activity_SettingDevice> controller = Robolectric.buildActivity(Activity_SettingDevice.class, new Intent(phone.app, Activity_SettingDevice.class).putExtra("Mac", MAC)).setup();
		Activity_SettingDevice settings = controller.get();
		Marker marker = onlyMarker(settings);
		// Latitude 25.03 matches the simulated fix.
		assertEquals(25.03, marker.getPosition().latitude, 0);
		assertEquals("Keys", marker.getTitle());

		// The switch makes the tag record 1 at ffa0/ffa1 and sets MovingWarning.
		settings.findViewById(R.id.SwitchMove).performClick();
		Phone.idleUntil(() -> tag.value("ffa0/ffa1") == 1 && ifound.MovingWarning);
		SeekBar range = settings.findViewById(R.id.seekBarRange);
		// 80 snaps up to 100 on release, which is Near.
		range.setProgress(80);
		shadowOf(range).getOnSeekBarChangeListener().onStopTrackingTouch(range);
		assertEquals(100, range.getProgress());
		assertEquals(Ifound.Range_Near, ifound.Range);
		((EditText) settings.findViewById(R.id.editTextDeviceName)).setText("Bag");
		// Turning pairing off closes the link and clears AutoConnect.
		settings.findViewById(R.id.switchPair).performClick();
		Phone.idleUntil(() -> ifound.ConnectStatus == Ifound.ConnectStatus_Close && !ifound.AutoConnect);

		// Back, then pause, let the screen store the name it holds, so the saved row carries the
		// new name with the range, moving flag and AutoConnect off.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.pause();
		Ifound saved = new DBUtility(phone.app).getDevices().get(0);
		assertEquals("Bag", saved.Name);
		assertEquals(Ifound.Range_Near, saved.Range);
		assertTrue(saved.MovingWarning);
		assertFalse(saved.AutoConnect);

		// a tag that is no longer listed closes its settings screen
		ActivityController<Activity_SettingDevice> gone = Robolectric.buildActivity(Activity_SettingDevice.class, new Intent(phone.app, Activity_SettingDevice.class).putExtra("Mac", "00:11:22:33:44:99")).setup();
		// An address that is not listed finishes the screen during setup; the controller is then
		// taken all the way down.
		assertTrue(gone.get().isFinishing());
		gone.pause().stop().destroy();
	}

	@Test
	public void iconFromTheBuiltInSetOrTheAlbumIsSavedAndListed() throws Exception {
		Phone phone = new Phone();
		saveTag(phone, "Keys", MAC, false);
		phone.startControlService();
		Activity_SettingDevice settings = settings(phone, MAC);

		// The context menu item is fired directly with a RoboMenuItem carrying its id.
		settings.onContextItemSelected(new RoboMenuItem(R.id.menuBuildIn));
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		Activity page = Robolectric.buildActivity(Activity_BuildInImagePage.class, pick).setup().get();
		// Tapping an icon sets it on the tag, returns RESULT_OK and closes the page.
		page.findViewById(R.id.ImageView_icon_3).performClick();
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		Bitmap icon = Phone.find(MAC).Icon;
		assertNotNull(icon);
		assertNotNull(new DBUtility(phone.app).getDevices().get(0).Icon);
		Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		// The main row shows the very Bitmap object that the tag holds.
		assertSame(icon, ((BitmapDrawable) ((ImageView) row(main, 0).findViewById(R.id.icon)).getDrawable()).getBitmap());

		// a photo from the album goes through the crop app
		ResolveInfo crop = new ResolveInfo();
		// A registered crop activity gives the album path an app to send the crop request to.
		crop.activityInfo = new android.content.pm.ActivityInfo();
		crop.activityInfo.packageName = "com.android.camera";
		crop.activityInfo.name = "CropImage";
		shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), crop);
		settings.onContextItemSelected(new RoboMenuItem(R.id.menuAlbum));
		ShadowActivity album = shadowOf(settings);
		Intent get = album.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		// Handing back the picked photo's content address starts the crop request.
		album.receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
		Intent cropIntent = album.getNextStartedActivityForResult().intent;
		assertEquals("CropImage", cropIntent.getComponent().getClassName());
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The cropped 200 by 200 bitmap comes back under data and is stored at full width, 200.
		album.receiveResult(cropIntent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(200, new DBUtility(phone.app).getDevices().get(0).Icon.getWidth());
	}

	@Test
	public void aboutSwitchesLanguageResetsAndOpensTheInfoScreen() throws Exception {
		Phone phone = new Phone();
		saveTag(phone, "Keys", MAC, false);
		phone.startControlService();
		Activity about = Robolectric.buildActivity(Activity_About.class).setup().get();

		// Cht switches the labels at once and is kept, so a main screen opened afterwards also
		// uses it.
		about.findViewById(R.id.ButtonCht).performClick();
		assertEquals(Utility.Lang_Cht, Utility.GetLanguage(about));
		assertEquals("語言切換", text(about, R.id.TextViewLanguage));
		assertEquals(View.VISIBLE, about.findViewById(R.id.IV_Cht).getVisibility());
		assertTrue(text(about, R.id.ButtonVersion).endsWith("Ver.1.0"));
		Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		assertEquals("靜音 關", text(main, R.id.buttonMute));

		about.findViewById(R.id.ButtonReset).performClick();
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button runs the reset: the language goes back to English and every tag
		// leaves both the database and the service.
		reset.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Language", text(about, R.id.TextViewLanguage));
		assertTrue(new DBUtility(phone.app).getDevices().isEmpty());
		assertTrue(Service_ifoundControl.getDevices().isEmpty());

		// The info button opens the purchase screen, whose web button opens the vendor's site and
		// whose Go Back button closes it.
		about.findViewById(R.id.ButtonBuyInfo).performClick();
		Intent info = shadowOf(about).getNextStartedActivity();
		Activity purchase = Robolectric.buildActivity(Activity_Purchase.class, info).setup().get();
		assertTrue(text(purchase, R.id.textViewInfo).contains("Android 4.3"));
		purchase.findViewById(R.id.imageButtonWeb).performClick();
		assertEquals("http://www.vendor.example", shadowOf(purchase).getNextStartedActivity().getDataString());
		purchase.findViewById(R.id.ButtonGoBack).performClick();
		assertTrue(purchase.isFinishing());
	}
}
