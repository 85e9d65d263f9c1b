/*
 * Runs the Spector activity under Robolectric and checks the map, the report form and the markers
 * against a live server and database. setUp empties the Spectors table and answers the GPS setting
 * from gpsSetting through a proxied location binder. It then turns GPS on with a fix at 52.5,
 * 13.25. Tests first start a Spector so the Parse SDK is ready, then save reports with report,
 * which back-dates them in the database. They start a second Spector and poll with await until its
 * load has put the markers on the overlays.
 */
package com.apps.guanxi3.spector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.parse.ParseObject;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

// Drives Spector against the Parse server that .ci/run starts, and its PostgreSQL database.
@RunWith(RobolectricTestRunner.class)
public class SpectorTest {

	/**
	 * The shadowed location manager; tests set its provider states and last fixes before starting
	 * a Spector.
	 */
	private LocationManager lm;
	// what the location settings say of GPS
	private boolean gpsSetting;
	// a comment of this test's own
	private final String comment = "test " + System.nanoTime();

	@Before
	public void setUp() throws Exception {
		// Each test starts with no reports, as the server answers a query with at most 100.
		try (Connection c = db()) {
			// The exception handler lets this pass on an empty database where the class has no
			// table yet.
			c.createStatement().execute("DO $$ BEGIN DELETE FROM \"Spectors\"; EXCEPTION WHEN undefined_table THEN NULL; END $$");
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Settings.Secure.isLocationProviderEnabled asks the location binder.
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
				(ILocationManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ILocationManager.class },
						(proxy, method, args) -> method.getName().equals("isProviderEnabledForUser") ? gpsSetting : null));
		// Tests that need GPS off call gps(false) again before they start a Spector.
		gps(true);
		// The default fix, which the map later centres on as 52500000 and 13250000 in E6 units.
		fix(LocationManager.GPS_PROVIDER, 52.5, 13.25);
	}

	private void gps(boolean on) {
		// Settings reads this through the binder proxy, while LocationManager reads the shadow
		// below, so both must agree.
		gpsSetting = on;
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	private void fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(lm).setLastKnownLocation(provider, location);
	}

	private Spector start() {
		// Each call builds a new activity and drives it through create, start, resume and visible.
		return Robolectric.buildActivity(Spector.class).setup().get();
	}

	// Parse answers on its own threads and posts its callbacks to the paused main looper.
	private void await(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of idle plus 20 ms sleep, about six seconds, so the Parse callbacks
		// queued on the paused looper get to run.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A timeout fails here instead of letting the test go on with a half-loaded map.
		assertTrue(done.getAsBoolean());
	}

	// A Spector whose first load has shown a report saved before it started.
	private Spector startLoaded() throws Exception {
		// This start only sets up the Parse SDK for report; any load it runs comes before the
		// report exists.
		start();
		report("uniformed", "bus", comment + "0", 0);
		Spector a = start();
		await(() -> indexOf(a.uniformOverlay, comment + "0") >= 0);
		return a;
	}

	// the index of the marker that carries this comment, or -1
	private static int indexOf(CustomItemizedOverlay overlay, String comment) {
		for (int i = 0; i < overlay.size(); i++) {
			// The leading newline and space keep comment + "0" from matching comment + "30",
			// whatever age line comes first.
			if (overlay.getItem(i).getSnippet().endsWith("\n " + comment)) {
				return i;
			}
		}
		return -1;
	}

	// who, where and location of the saved report with this comment, or null
	private static String saved(String comment) throws Exception {
		// PostgreSQL prints the point as (longitude,latitude), so a report at the fix reads
		// "plainClothed tramStop (13.25,52.5)".
		try (Connection c = db(); PreparedStatement st = c.prepareStatement(
				"SELECT who || ' ' || \"where\" || ' ' || location FROM \"Spectors\" WHERE \"extraInfo\" = ?")) {
			st.setString(1, comment);
			ResultSet rs = st.executeQuery();
			// Only the first row is read; null when no report carries the comment.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/spector", "spector", "spector");
	}

	// The class-level permissions of Spectors, set (when given) and read through the server's schema API.
	private static JSONObject permissions(JSONObject set) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/schemas/Spectors").openConnection();
		c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
		c.setRequestProperty("X-Parse-Master-Key", "spectorMasterKey");
		// With a body, PUT replaces the class-level permissions; either way the reply's
		// permissions are returned.
		if (set != null) {
			c.setRequestMethod("PUT");
			c.setRequestProperty("Content-Type", "application/json");
			c.setDoOutput(true);
			c.getOutputStream().write(new JSONObject().put("classLevelPermissions", set).toString().getBytes());
		}
		// Reading the reply is what sends the request, including the PUT body written above.
		return new JSONObject(new String(c.getInputStream().readAllBytes())).getJSONObject("classLevelPermissions");
	}

	// Saves a report through the Parse SDK that a started Spector has set up, made minutes old.
	private void report(String who, String where, String extraInfo, int minutes) throws Exception {
		ParseObject po = new ParseObject("Spectors");
		po.put("location", new com.parse.ParseGeoPoint(52.5, 13.4));
		po.put("who", who);
		po.put("where", where);
		po.put("extraInfo", extraInfo);
		// The save runs on Parse threads, so await keeps idling the main looper until the task
		// completes.
		bolts.Task<Void> saved = po.saveInBackground();
		await(saved::isCompleted);
		try (Connection c = db(); PreparedStatement st = c.prepareStatement(
				"UPDATE \"Spectors\" SET \"createdAt\" = now() - ? * interval '1 second' WHERE \"objectId\" = ?")) {
			// The extra 5 seconds keep a 0-minute report in the past and push 61 minutes clearly
			// beyond the hour, e.g. 30 gives 1805 seconds.
			st.setInt(1, minutes * 60 + 5);
			// The objectId exists only after the save has completed.
			st.setString(2, po.getObjectId());
			st.executeUpdate();
		}
	}

	@Test
	public void gpsOffShowsTheSettingsDialog() {
		gps(false);
		Spector a = start();

		// With GPS off the activity does not show the map layout at all.
		assertNull(a.findViewById(R.id.map_view));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.gps_error_title), shadowOf(dialog).getTitle());
		assertEquals(a.getString(R.string.gps_error_msg), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click handler's work is posted, so the looper must run before the started activity
		// can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void gpsOnOpensTheMap() throws Exception {
		ActivityController<Spector> controller = Robolectric.buildActivity(Spector.class).setup();
		Spector a = controller.get();
		// Index 0 holds the MapOverlay and index 1 the MyLocationOverlay, before any report
		// overlays.
		MyLocationOverlay myLoc = (MyLocationOverlay) a.mapOverlays.get(1);

		assertTrue(a.mapOverlays.get(0) instanceof Spector.MapOverlay);
		assertTrue(myLoc.isMyLocationEnabled());
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(a));
		// the load adds the three report overlays
		assertEquals(5, a.mapOverlays.size());

		// GPS and the blue dot rest while the activity is paused
		controller.pause();
		assertFalse(myLoc.isMyLocationEnabled());
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(a));
		controller.resume();
		assertTrue(myLoc.isMyLocationEnabled());
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(a));
	}

	@Test
	public void loadShowsTheLastHoursReportsInTheOverlayOfTheirType() throws Exception {
		start();
		String[] where = { "bus", "busStop", "train", "trainStation", "tram", "tramStop" };
		for (int i = 0; i < 6; i++) {
			// Six reports cycle through the three shown types while each takes the next place, so
			// i % 3 picks the overlay and i picks the label.
			report(new String[] { "uniformed", "plainClothed", "angry" }[i % 3], where[i], comment + i, 0);
		}
		// A fourth type that has no overlay, so it must appear nowhere.
		report("ticketless", "bus", comment + "x", 0);
		Spector a = start();
		CustomItemizedOverlay[] overlays = { a.uniformOverlay, a.clothedOverlay, a.angryOverlay };
		String[] tags = { a.getString(R.string.uniformed_tag), a.getString(R.string.clothed_tag), a.getString(R.string.angry_tag) };
		String[] labels = a.getResources().getStringArray(R.array.locations);
		// Report 5 is the last saved, so once it is on the angry overlay the load has finished.
		await(() -> indexOf(overlays[2], comment + 5) >= 0);

		for (int i = 0; i < 6; i++) {
			OverlayItem item = overlays[i % 3].getItem(indexOf(overlays[i % 3], comment + i));
			assertEquals(tags[i % 3] + " @ " + labels[i], item.getTitle());
			assertEquals(a.getString(R.string.just_now) + "\n " + comment + i, item.getSnippet());
		}
		for (CustomItemizedOverlay overlay : overlays) {
			assertEquals(-1, indexOf(overlay, comment + "x"));
		}
		// The map centres on the fix at zoom 17: 52.5 gives 52500000 and 13.25 gives 13250000.
		assertEquals(52500000, a.mv.getMapCenter().getLatitudeE6());
		assertEquals(13250000, a.mv.getMapCenter().getLongitudeE6());
		assertEquals(17, a.mv.getZoomLevel());
	}

	@Test
	public void reportsAgeByTheMinuteFadeAndGoAfterAnHour() throws Exception {
		start();
		// Saved oldest first; the 61-minute report must be left out of the load.
		report("plainClothed", "tram", comment + "61", 61);
		report("plainClothed", "tram", comment + "30", 30);
		report("angry", "tram", comment + "1", 1);
		report("uniformed", "tram", comment + "0", 0);
		Spector a = start();
		await(() -> indexOf(a.uniformOverlay, comment + "0") >= 0);

		assertEquals(-1, indexOf(a.clothedOverlay, comment + "61"));
		OverlayItem thirty = a.clothedOverlay.getItem(indexOf(a.clothedOverlay, comment + "30"));
		assertEquals("30 minutes ago\n " + comment + "30", thirty.getSnippet());
		// A 30-minute report's marker is drawn at alpha 127 rather than opaque.
		assertEquals(127, thirty.getMarker(0).getAlpha());
		assertEquals("1 minutes ago\n " + comment + "1", a.angryOverlay.getItem(indexOf(a.angryOverlay, comment + "1")).getSnippet());
	}

	@Test
	public void withoutAFixNoQueryIsSent() {
		// With no fix no query is sent, so only the two base overlays remain.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Spector a = start();

		assertEquals(a.getString(R.string.location_error), ShadowToast.getTextOfLatestToast());
		assertEquals(2, a.mapOverlays.size());
	}

	@Test
	public void theNetworkFixIsUsedWhenTheGpsProviderIsDisabled() {
		// Only the shadow provider is off while gpsSetting stays true, so no dialog appears and
		// the network fix centres the map: 48.25 gives 48250000.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		fix(LocationManager.NETWORK_PROVIDER, 48.25, 16.5);
		Spector a = start();

		assertEquals(48250000, a.mv.getMapCenter().getLatitudeE6());
		assertEquals(16500000, a.mv.getMapCenter().getLongitudeE6());
	}

	@Test
	public void anIconOpensTheFormAndASecondOnlyChangesTheType() {
		Spector a = start();
		int[] icons = { R.id.uniform_image, R.id.plain_image, R.id.angry_image };
		String[] types = { "uniformed", "plainClothed", "angry" };
		for (int i = 0; i < 3; i++) {
			a.findViewById(icons[i]).performClick();
			assertEquals(View.GONE, a.mv.getVisibility());
			assertEquals(View.VISIBLE, a.placer_layout.getVisibility());
			// The first icon animates the form in.
			assertNotNull(a.placer_layout.getAnimation());
			assertEquals(types[i], a.setPlacerType);

			// Clearing the animation lets the next check see that a second icon starts none.
			a.placer_layout.clearAnimation();
			// (i + 1) % 3 wraps, so the third round switches back to the first icon.
			a.findViewById(icons[(i + 1) % 3]).performClick();
			assertNull(a.placer_layout.getAnimation());
			assertEquals(types[(i + 1) % 3], a.setPlacerType);
			a.findViewById(R.id.close_layout).performClick();
		}
	}

	@Test
	public void submitSavesTheReportAtTheFixThenReloadsAndClosesTheForm() throws Exception {
		Spector a = start();
		a.findViewById(R.id.plain_image).performClick();
		Spinner spinner = a.findViewById(R.id.location_spinner);
		String[] keys = { "bus", "busStop", "train", "trainStation", "tram", "tramStop" };
		for (int i = 0; i < 6; i++) {
			spinner.setSelection(i);
			// Spinner selection reaches its listener only after the looper runs.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(keys[i], a.setPlacerWhere);
		}
		((EditText) a.findViewById(R.id.placer_comment)).setText(comment);
		a.findViewById(R.id.submit_button).performClick();
		// Submit saves, reloads and closes the form; waiting for the marker waits for all three.
		await(() -> indexOf(a.clothedOverlay, comment) >= 0);

		assertEquals(View.GONE, a.placer_layout.getVisibility());
		assertEquals(View.VISIBLE, a.mv.getVisibility());
		assertEquals("plainClothed tramStop (13.25,52.5)", saved(comment));

		// a save that the server refuses keeps the form open and says so
		a.findViewById(R.id.plain_image).performClick();
		((EditText) a.findViewById(R.id.placer_comment)).setText(comment + "refused");
		JSONObject open = permissions(null);
		// The copy leaves open untouched for the restore, and an empty create permission lets no
		// client create.
		permissions(new JSONObject(open.toString()).put("create", new JSONObject()));
		try {
			a.findViewById(R.id.submit_button).performClick();
			await(() -> "Sorry, the report could not be saved. Check your network and try again.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored even on failure so later tests can still save reports.
			permissions(open);
		}
		assertEquals(View.VISIBLE, a.placer_layout.getVisibility());
		assertNull(saved(comment + "refused"));
	}

	@Test
	public void submitWithoutAFixOnlyClosesTheForm() throws Exception {
		Spector a = startLoaded();
		// The fix is dropped only after the load, so the form opens on a working map.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		a.findViewById(R.id.angry_image).performClick();
		((EditText) a.findViewById(R.id.placer_comment)).setText(comment);
		a.findViewById(R.id.submit_button).performClick();

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, I can't find our location."));
		assertEquals(View.GONE, a.placer_layout.getVisibility());
		assertEquals(View.VISIBLE, a.mv.getVisibility());
		// Nothing reaches the database when there is no fix.
		assertNull(saved(comment));
	}

	@Test
	public void closeHidesTheFormAndReloads() throws Exception {
		Spector a = startLoaded();
		a.findViewById(R.id.angry_image).performClick();
		// Saved while the form is open, so only the reload that close starts can show it.
		report("angry", "bus", comment, 0);
		a.findViewById(R.id.close_layout).performClick();

		assertEquals(View.GONE, a.placer_layout.getVisibility());
		assertEquals(View.VISIBLE, a.mv.getVisibility());
		await(() -> indexOf(a.angryOverlay, comment) >= 0);
	}

	@Test
	public void refreshReloads() throws Exception {
		Spector a = startLoaded();
		// A balloon is shown first so the check after refresh proves it was hidden.
		a.uniformOverlay.onTap(indexOf(a.uniformOverlay, comment + "0"));
		report("angry", "bus", comment, 0);
		a.findViewById(R.id.refresh_button).performClick();
		await(() -> indexOf(a.angryOverlay, comment) >= 0);

		// the last load's markers leave the map, with their balloon
		assertEquals(5, a.mapOverlays.size());
		assertEquals(View.GONE, ((View) a.mv.findViewById(R.id.balloon_item_title).getParent()).getVisibility());
	}

	@Test
	public void aTappedMarkerShowsItsBalloonUntilATouchIsReleased() throws Exception {
		Spector a = startLoaded();
		a.uniformOverlay.onTap(indexOf(a.uniformOverlay, comment + "0"));
		TextView title = a.mv.findViewById(R.id.balloon_item_title);
		View balloon = (View) title.getParent();

		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals(a.getString(R.string.uniformed_tag) + " @ " + a.getString(R.string.type_bus), title.getText().toString());
		assertEquals(a.getString(R.string.just_now) + "\n " + comment + "0", ((TextView) a.mv.findViewById(R.id.balloon_item_snippet)).getText().toString());
		long t = SystemClock.uptimeMillis();
		// MapView hands each touch to its overlays until one takes it; a press alone leaves the
		// balloon up.
		a.mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, balloon.getVisibility());
		// Releasing the touch hides the balloon.
		a.mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.GONE, balloon.getVisibility());
	}

	@Test
	public void theOptionsMenuHoldsSettings() {
		Spector a = start();
		// what the window does to fill the action bar's menu
		Menu menu = new RoboMenu(a);
		assertTrue(a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertEquals(a.getString(R.string.menu_settings), menu.findItem(R.id.menu_settings).getTitle().toString());
	}

	@Test
	public void backFromTheSettingsWithGpsOnStartsAFreshSpector() {
		gps(false);
		// Started with GPS off, so this activity has no map when it leaves for the settings.
		ActivityController<Spector> controller = Robolectric.buildActivity(Spector.class).setup().pause().stop();
		gps(true);
		// With GPS now on, restart starts a new Spector and finishes this one.
		controller.restart();

		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Spector.class.getName(), next.getComponent().getClassName());
		assertTrue(controller.get().isFinishing());

		// one that has its map stays when it comes back
		Spector running = Robolectric.buildActivity(Spector.class).setup().pause().stop().restart().get();
		assertNull(shadowOf(running).getNextStartedActivity());
		assertFalse(running.isFinishing());
	}
}
