package com.apps.guanxi3.spector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.parse.ParseObject;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

// Drives Spector against the Parse server that .ci/run starts, and its PostgreSQL database.
@RunWith(RobolectricTestRunner.class)
public class SpectorTest {

	private LocationManager lm;
	// what the location settings say of GPS
	private boolean gpsSetting;
	// a comment of this test's own, since rows of other tests stay on the server
	private final String comment = "test " + System.nanoTime();

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Settings.Secure.isLocationProviderEnabled asks the location binder.
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
				(ILocationManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ILocationManager.class },
						(proxy, method, args) -> method.getName().equals("isProviderEnabledForUser") ? gpsSetting : null));
		gps(true);
		fix(LocationManager.GPS_PROVIDER, 52.52, 13.405);
	}

	private void gps(boolean on) {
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
		return Robolectric.buildActivity(Spector.class).setup().get();
	}

	// Parse answers on its own threads and posts its callbacks to the paused main looper.
	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static OverlayItem item(CustomItemizedOverlay overlay, String comment) {
		for (int i = 0; i < overlay.size(); i++) {
			if (overlay.getItem(i).getSnippet().endsWith("\n " + comment)) {
				return overlay.getItem(i);
			}
		}
		return null;
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/spector", "spector", "spector");
	}

	// Saves a report through the Parse SDK that a started Spector has set up, made minutes old.
	private void report(String who, String where, String extraInfo, int minutes) throws Exception {
		ParseObject po = new ParseObject("Spectors");
		po.put("location", new com.parse.ParseGeoPoint(52.5, 13.4));
		po.put("who", who);
		po.put("where", where);
		po.put("extraInfo", extraInfo);
		bolts.Task<Void> saved = po.saveInBackground();
		await(saved::isCompleted);
		try (Connection c = db(); PreparedStatement st = c.prepareStatement(
				"UPDATE \"Spectors\" SET \"createdAt\" = now() - ? * interval '1 second' WHERE \"objectId\" = ?")) {
			st.setInt(1, minutes * 60 + 5);
			st.setString(2, po.getObjectId());
			st.executeUpdate();
		}
	}

	@Test
	public void gpsOffShowsTheSettingsDialog() {
		gps(false);
		Spector a = start();

		assertNull(a.findViewById(R.id.map_view));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.gps_error_title), shadowOf(dialog).getTitle());
		assertEquals(a.getString(R.string.gps_error_msg), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void gpsOnOpensTheMap() throws Exception {
		Spector a = start();

		assertTrue(a.mapOverlays.get(0) instanceof Spector.MapOverlay);
		assertTrue(((MyLocationOverlay) a.mapOverlays.get(1)).isMyLocationEnabled());
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(a));
		// the load adds the three report overlays
		assertEquals(5, a.mapOverlays.size());
	}
}
