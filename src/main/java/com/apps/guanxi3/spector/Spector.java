package com.apps.guanxi3.spector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Spector extends MapActivity implements LocationListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	protected boolean isRouteDisplayed() {
		return false;
	}

	// Icons and buttons
	ImageView uniformed, plain, angry, close_layout, refresh_button;

	// Map components
	CustomItemizedOverlay uniformOverlay, angryOverlay, clothedOverlay;
	MapView mv;
	MapController mc;
	RelativeLayout train, placer_layout;
	LocationManager lm;
	LocationProvider lp;

	// Submit button and comments input
	Button sendSpector;
	EditText comment;

	// spinner for choosing the location type
	Spinner spinner;

	Drawable _angry, _uniformed, _clothed;

	// this is where we set the 'placer' type
	String setPlacerType, setPlacerWhere;

	List<Overlay> mapOverlays;
	
	//current position
	private com.google.android.maps.MyLocationOverlay myLoc;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i("ActivityEvent", "onCreate");

		super.onCreate(savedInstanceState);
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
				"YOUR_PARSE_CLIENT_KEY");

		// If GPS is off, no layout is set and the view fields stay null. Only the settings dialog
		// is shown.
		if (checkGPS()) {

			setContentView(R.layout.main_layout);

			mv = (MapView) findViewById(R.id.map_view);
			mapOverlays = mv.getOverlays();
			// Clearing first leaves only the overlays added by this activity.
			mapOverlays.clear();

			MapOverlay tapListener = new MapOverlay();
			mapOverlays.add(tapListener);

			mc = mv.getController();
			
			//myLoc is the blue dot identifying location
			myLoc = new com.google.android.maps.MyLocationOverlay(this, mv);
			myLoc.enableMyLocation();
			mapOverlays.add(myLoc);

			placer_layout = (RelativeLayout) findViewById(R.id.placer_layout);
			close_layout = (ImageView) findViewById(R.id.close_layout);

			// locate our imageview icons
			plain = (ImageView) findViewById(R.id.plain_image);
			uniformed = (ImageView) findViewById(R.id.uniform_image);
			angry = (ImageView) findViewById(R.id.angry_image);
			refresh_button = (ImageView) findViewById(R.id.refresh_button);

			// aquire spinner
			spinner = (Spinner) findViewById(R.id.location_spinner);

			// completion button confirmation
			sendSpector = (Button) findViewById(R.id.submit_button);

			// extra comment field, users can leave comments to add to "why"
			comment = (EditText) findViewById(R.id.placer_comment);

			// set on click listeners
			refresh_button.setOnClickListener(this);
			close_layout.setOnClickListener(this);
			plain.setOnClickListener(this);
			uniformed.setOnClickListener(this);
			angry.setOnClickListener(this);
			spinner.setOnItemSelectedListener(this);
			sendSpector.setOnClickListener(this);

			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// This asks for GPS fixes at most every 5000 ms or 10 m. The listener callbacks ignore
			// them, and submit and load read getLastKnownLocation instead.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);

			// retrieve all points from parse
			loadPointsFromParse();

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	           
	@Override  
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}               
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_layout, menu);
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.uniform_image:
			// Opening the form hides the map. A second icon tap only changes the type.
			if (placer_layout.getVisibility() == View.GONE) {
				mv.setVisibility(View.GONE);
				placer_layout.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
				placer_layout.startAnimation(anim);
			}
			setPlacerType = "uniformed";
			break;

		case R.id.plain_image:
			if (placer_layout.getVisibility() == View.GONE) {
				mv.setVisibility(View.GONE);
				placer_layout.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
				placer_layout.startAnimation(anim);
			}
			setPlacerType = "plainClothed";
			break;

		case R.id.angry_image:
			if (placer_layout.getVisibility() == View.GONE) {
				mv.setVisibility(View.GONE);
				placer_layout.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
				placer_layout.startAnimation(anim);
			}
			setPlacerType = "angry";
			break;

		case R.id.submit_button:

			String c = comment.getText().toString();

			// The class name must match the one queried in loadPointsFromParse.
			final ParseObject po = new ParseObject("Spectors");
			// The location comes from the last GPS fix, not from the point shown on the map.
			Location lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (lastLocation != null) {

				ParseGeoPoint point = new ParseGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());

				po.put("location", point);
				po.put("who", setPlacerType);
				po.put("where", setPlacerWhere);
				po.put("extraInfo", c);
				// Once the report is saved, the callback reloads and closes the form. A failed save
				// keeps the form and its input open, and says so.
				po.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e != null) {
							Toast.makeText(Spector.this, "Sorry, the report could not be saved. Check your network and try again.", Toast.LENGTH_SHORT).show();
							return;
						}
						loadPointsFromParse();
						placer_layout.setVisibility(View.GONE);
						mv.setVisibility(View.VISIBLE);
					}
				});

			} else {
				Toast.makeText(this, "Sorry, I can't find our location. Check your GPS, network and flight mode settings.", Toast.LENGTH_SHORT).show();
				placer_layout.setVisibility(View.GONE);
				mv.setVisibility(View.VISIBLE);
			}

			break;

		// There is no break here: after the form is hidden, control continues into the refresh
		// case, so closing also reloads the points.
		case R.id.close_layout:

			if (placer_layout.getVisibility() == View.VISIBLE) {
				placer_layout.setVisibility(View.GONE);
				mv.setVisibility(View.VISIBLE);
			}

		case R.id.refresh_button:

			loadPointsFromParse();
			break;

		default:
			break;
		}

	}

	public void loadPointsFromParse() {
		ParseGeoPoint pgp = null;

		// The last load's overlays leave the map, with their balloons.
		if (angryOverlay != null) {
			angryOverlay.hideAllBalloons();
			uniformOverlay.hideAllBalloons();
			clothedOverlay.hideAllBalloons();
			mapOverlays.remove(angryOverlay);
			mapOverlays.remove(uniformOverlay);
			mapOverlays.remove(clothedOverlay);
		}

		// The drawables and overlays are rebuilt on every call, before any check, so the fields
		// MapOverlay touches are assigned once onCreate has loaded points.
		_angry = new ScaleDrawable(getResources().getDrawable(R.drawable.angry), 0, 0.3f, 0.3f);
		_uniformed = new ScaleDrawable(getResources().getDrawable(R.drawable.uniformed), 0, 0.3f, 0.3f);
		_clothed = new ScaleDrawable(getResources().getDrawable(R.drawable.plainclothed), 0, 0.3f, 0.3f);

		// A ScaleDrawable draws nothing at level 0 (the range is 0 to 10000), so a nonzero level
		// is needed for the markers to show.
		_angry.setLevel(2500);
		_uniformed.setLevel(2500);
		_clothed.setLevel(2500);

		angryOverlay = new CustomItemizedOverlay(_angry, mv);
		uniformOverlay = new CustomItemizedOverlay(_uniformed, mv);
		clothedOverlay = new CustomItemizedOverlay(_clothed, mv);

		if (checkGPS()) {
			Location geoLocation;
			// The network provider's last fix is used when GPS is reported disabled.
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				geoLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} else {
				geoLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			// get current location

			if (geoLocation != null) {
				pgp = new ParseGeoPoint(geoLocation.getLatitude(), geoLocation.getLongitude());

				// The maps API takes integer microdegrees. For example, 52.52 becomes 52520000.
				GeoPoint geopoint = new GeoPoint((int) (geoLocation.getLatitude() * 1e6), (int) (geoLocation.getLongitude() * 1e6));
				mc.animateTo(geopoint);
				// Zoom level 17 is applied only when a location was found.
				mc.setZoom(17);
			}

		} 

		// Without a current location no query is sent and only the error toast is shown.
		if (pgp != null) {

			// get reports from the last hour
			ParseQuery query = new ParseQuery("Spectors");

			// 3600000 ms is one hour, the same span at which getAlpha reaches full transparency.
			long d = new Date().getTime() - 3600000l;
			query.whereGreaterThanOrEqualTo("createdAt", new Date(d));

			query.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					if (e != null) {
						Log.i("ActivityEvent", "" + e.getMessage());
						Toast.makeText(Spector.this, "Sorry, the reports could not be loaded. Check your network.", Toast.LENGTH_SHORT).show();

					} else {
						// Display stuff
						Log.i("ActivityEvent", "" + objects.size());

						for (int i = 0; i < objects.size(); ++i) {
							ParseObject obj = objects.get(i);

							String str = obj.getString("extraInfo");

							GeoPoint point = new GeoPoint((int) (objects.get(i).getParseGeoPoint("location").getLatitude() * 1e6), (int) (objects.get(i).getParseGeoPoint("location").getLongitude() * 1e6));

							// These values must match the ones onClick stores in setPlacerType. A
							// report with any other value is skipped.
							if (obj.getString("who").equals("plainClothed")) {

								String who = getBaseContext().getString(R.string.clothed_tag);
								String where = getWhere(obj);

								String time = getTime(obj);

								if (str != null && !str.equals("")) {
									time += "\n " + str;
								}

								OverlayItem item = new OverlayItem(point, who + " @ " + where, time);

								// The marker opacity falls linearly with age. For example, 30
								// minutes gives "0.50", so 255 - 127.5 becomes 127, and 60 minutes
								// gives 0. Each marker fades on its own copy of its type's drawable.
								item.setMarker(fadedMarker(_clothed, obj));

								clothedOverlay.addOverlay(item);

							} else if (obj.getString("who").equals("uniformed")) {

								String who = getBaseContext().getString(R.string.uniformed_tag);
								String where = getWhere(obj);

								String time = getTime(obj);

								if (str != null && !str.equals("")) {
									time += "\n " + str;
								}

								OverlayItem item = new OverlayItem(point, who + " @ " + where, time);

								item.setMarker(fadedMarker(_uniformed, obj));

								uniformOverlay.addOverlay(item);

							} else if (obj.getString("who").equals("angry")) {

								String who = getBaseContext().getString(R.string.angry_tag);
								String where = getWhere(obj);

								String time = getTime(obj);

								if (str != null && !str.equals("")) {
									time += "\n " + str;
								}

								OverlayItem item = new OverlayItem(point, who + " @ " + where, time);

								// Fade the marker according to the report's age.
								item.setMarker(fadedMarker(_angry, obj));

								angryOverlay.addOverlay(item);

							}

						}

					}
				}
			});

			// finally add all of the overlays to check against onTouch.
			mapOverlays.add(angryOverlay);
			mapOverlays.add(uniformOverlay);
			mapOverlays.add(clothedOverlay);

		} else {

			Toast.makeText(this, getBaseContext().getString(R.string.location_error), Toast.LENGTH_SHORT).show();
		}
	}

	// Returns the current alpha amount of how much time has past
	protected String getAlpha(ParseObject obj) {

		// Minutes alive - end in hours
		float timeAlive = ((new Date().getTime() - obj.getCreatedAt().getTime()) / 1000 / 60);

		// Set incremental alpha - at 60 minutes the alpha is zero so it won't be visible on the screen.
		String timePercent = String.format(Locale.US, "%.2f", (timeAlive / 60));
		
		return timePercent;
	}

	// A copy of the type's drawable for one marker, so that each fades by its own report's age.
	private Drawable fadedMarker(Drawable type, ParseObject obj) {
		Drawable marker = type.getConstantState().newDrawable().mutate();
		marker.setLevel(2500);
		marker.setAlpha((int) (255f - (Float.valueOf(getAlpha(obj)) * 255f)));
		return marker;
	}

	protected String getTime(ParseObject obj) {
		String minutesAgo;

		// Anything created within the last 60 seconds reads as just now. Otherwise the minutes are
		// whole and truncated, so 125 seconds gives "2" followed by the minutes_ago text.
		if ((new Date().getTime() - 60 * 1000l) < obj.getCreatedAt().getTime()) {
			minutesAgo = getBaseContext().getString(R.string.just_now);
		} else {
			long min = ((new Date().getTime() - obj.getCreatedAt().getTime()) / 1000 / 60);
			minutesAgo = min + getBaseContext().getString(R.string.minutes_ago);
		}

		return minutesAgo;
	}

	// return the descriptive format of where the placerType is.
	protected String getWhere(ParseObject obj) {

		// This stays null for any value that matches none of the six keys below.
		String where = null;

		// grab the where string and return descriptive what transportation vehicle was seen.
		if (obj.getString("where").equals("train")) {

			where = getBaseContext().getString(R.string.type_train);

		} else if (obj.getString("where").equals("trainStation")) {

			where = getBaseContext().getString(R.string.type_trainStation);

		} else if (obj.getString("where").equals("tram")) {

			where = getBaseContext().getString(R.string.type_tram);

		} else if (obj.getString("where").equals("tramStop")) {

			where = getBaseContext().getString(R.string.type_tramStop);

		} else if (obj.getString("where").equals("bus")) {

			where = getBaseContext().getString(R.string.type_bus);

		} else if (obj.getString("where").equals("busStop")) {

			where = getBaseContext().getString(R.string.type_busStop);

		}

		return where;
	}

	@Override
	public void onResume() {

		Log.i("ActivityEvent", "Resume");
		super.onResume();
		// GPS updates and the blue dot run while the map is in front; onPause stops them.
		if (lm != null) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
			myLoc.enableMyLocation();
		}

	}

	@Override
	public void onPause() {

		Log.i("ActivityEvent", "onPause");
		super.onPause();
		if (lm != null) {
			lm.removeUpdates(this);
			myLoc.disableMyLocation();
		}
	}

	@Override
	public void onRestart() {

		// Once GPS is on, an instance without a map starts a fresh one and finishes, so onCreate
		// runs the setup it skipped while GPS was off.
		if (checkGPS() && mv == null) {
			Intent i = new Intent(this, Spector.class);
			startActivity(i);
			finish();
		}

		super.onRestart();
	}

	private boolean checkGPS() {

		// This returns false and shows the dialog when GPS is off. Callers skip their setup in
		// that case.
		boolean isEnabled = android.provider.Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER);
		// if GPS is off, show a dialog offering to open the location settings
		if (!isEnabled) {

			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getBaseContext().getString(R.string.gps_error_title)).setMessage(getBaseContext().getString(R.string.gps_error_msg))
					.setPositiveButton(getBaseContext().getString(R.string.gps_settings), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Returning from the settings screen leads to onRestart, which checks
							// GPS again.
							startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);

						}

					}).setNegativeButton(getBaseContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// close the application
							moveTaskToBack(true);
						}
					}).create();

			alertDialog.show();

			return false;

		}
		return true;
	}

	/*********************************
	 * onItemSelected of the spinner listener.
	 ********************************/

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {

		// The localized spinner label is mapped back to a stored key by comparing it with the same
		// string resources that getWhere uses. A label that matches none leaves setPlacerWhere
		// unchanged.
		String selection = spinner.getSelectedItem().toString();

		if (selection.equals(getBaseContext().getString(R.string.type_bus))) {
			setPlacerWhere = "bus";
		} else if (selection.equals(getBaseContext().getString(R.string.type_busStop))) {
			setPlacerWhere = "busStop";
		} else if (selection.equals(getBaseContext().getString(R.string.type_train))) {
			setPlacerWhere = "train";
		} else if (selection.equals(getBaseContext().getString(R.string.type_trainStation))) {
			setPlacerWhere = "trainStation";
		} else if (selection.equals(getBaseContext().getString(R.string.type_tram))) {
			setPlacerWhere = "tram";
		} else if (selection.equals(getBaseContext().getString(R.string.type_tramStop))) {
			setPlacerWhere = "tramStop";
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	class MapOverlay extends Overlay {
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {

			// When the touch screen is released, hide all balloons.
			if (e.getAction() == MotionEvent.ACTION_UP) {

				// All three overlays are assigned by loadPointsFromParse, which onCreate calls
				// before any touch can arrive.
				angryOverlay.hideAllBalloons();
				uniformOverlay.hideAllBalloons();
				clothedOverlay.hideAllBalloons();

			}

			// Allow other things to handle this event if they want.
			return false;
		}
	}
}
