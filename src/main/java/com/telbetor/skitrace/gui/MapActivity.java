package com.telbetor.skitrace.gui;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.LayoutIds;
import com.telbetor.skitrace.MenuIds;
import com.telbetor.skitrace.StringResourceIds;
import com.telbetor.skitrace.TraceApp;
import com.telbetor.skitrace.UserSettings;
import com.telbetor.skitrace.ViewIds;
import com.telbetor.skitrace.database.DatabaseManager;
import com.telbetor.skitrace.path.BoundingBox;
import com.telbetor.skitrace.path.Day;
import com.telbetor.skitrace.path.Region;
import com.telbetor.skitrace.path.SkiLift;
import com.telbetor.skitrace.path.SlopeExecution;
import com.telbetor.skitrace.path.TrackPoint;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Map screen that draws recorded slope or trail executions, a single ski lift, a day or a resort
 * area, plus the ski lifts around it, and zooms to what it drew.
 */
public class MapActivity extends FragmentActivity {

	private TreeMap<Long, SlopeExecution> slopesById;
	private BoundingBox route;
	private UserSettings settings;
	private GoogleMap map;
	private LinkedList<SkiLift> localLifts;
	private LinkedList<SkiLift> globalLifts;
	private DatabaseManager database;
	private DatabaseManager globalDatabase;
	private Day day;

	LinkedList<Marker> markers = new LinkedList<>();

	/**
	 * Draws one ski lift as a grey polyline, red when it is the selected one, and adds a hidden
	 * marker for it. A selected id of 0 means nothing is selected, so every point of every lift
	 * may widen the zoom bounds. Returns true only if at least one point inside the route box was
	 * added to the bounds builder.
	 */
	private boolean addPath(long selectedSkiLiftId, LatLngBounds.Builder mapBoxBuilder, SkiLift skiLift) {
		boolean result = false;
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(skiLift.getIconResId());

		LinkedList<TrackPoint> points = skiLift.getSegments();
		if (points != null && !points.isEmpty()) {

			// The id check guards against a lift whose id is 0 counting as selected when no
			// selection was passed.
			boolean isDisplayedSkiLift = selectedSkiLiftId != 0 && selectedSkiLiftId == skiLift.getId();

			PolylineOptions options = new PolylineOptions();
			options.width(3);
			options.color(isDisplayedSkiLift ? Color.RED : Color.DKGRAY);
			// Lifts use z-index 0 so execution polylines at z-index 1 are drawn on top of them.
			options.zIndex(0);

			// Add track points from the ski lift
			for (TrackPoint trackPoint : points) {
				LatLng latLng = new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude());
				options.add(latLng);
				if (selectedSkiLiftId == 0 || isDisplayedSkiLift) {
					// Only points inside the route box count toward the zoom, so distant parts of
					// nearby lifts do not pull the camera away.
					if (route.contains(trackPoint, 0)) {
						// Add position to map box builder that is used to
						// calculate zoom level
						mapBoxBuilder.include(latLng);
						result = true;
					}
				}
			}
			// Add polyline to the map
			map.addPolyline(options);
			MarkerOptions markerOptions = new MarkerOptions().position(skiLift.getCenter().toLatLng());
			// String.valueOf turns a null name into the text "null" instead of throwing.
			String name = String.valueOf(skiLift.getName());
			if (skiLift.getResort() != null) {
				name += " - " + skiLift.getResort().toString();
			}
			markerOptions.title(name);
			markerOptions.snippet(skiLift.describe(settings));
			// Markers start hidden; the list keeps them so they can be shown later.
			markerOptions.visible(false);
			markerOptions.icon(icon);
			markers.add(map.addMarker(markerOptions));

		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_map);
		// getMap can return null when map services are unavailable; every later map use is guarded
		// by a null check.
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(ViewIds.map))
				.getMap();

		if (map != null) {
			// Set map type to terrain
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			// Show user location
			map.setMyLocationEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
			map.getUiSettings().setZoomControlsEnabled(true);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuIds.map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ViewIds.toggle_map_type && map != null) {
			int mapType = map.getMapType();
			int newMapType = 0;
			switch (mapType) {
			case GoogleMap.MAP_TYPE_TERRAIN:
				newMapType = GoogleMap.MAP_TYPE_SATELLITE;
				break;
			case GoogleMap.MAP_TYPE_SATELLITE:
				newMapType = GoogleMap.MAP_TYPE_HYBRID;
				break;
			case GoogleMap.MAP_TYPE_HYBRID:
				newMapType = GoogleMap.MAP_TYPE_TERRAIN;
				break;
			default:
				break;
			}
			if (newMapType != 0) {
				map.setMapType(newMapType);
			}
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (map != null) {

			// Each extra defaults to 0, which means the filter is not set. The first non-zero
			// filter in the order slope execution, ski lift, day, resort decides what is shown.
			long slopeExecutionIdFilter = getIntent().getLongExtra(
					"slopeExecution.localId", 0);
			long dayViewIdFilter = getIntent().getLongExtra(
					"day.localId", 0);
			long skiLiftIdFilter = getIntent().getLongExtra(
					"skilift.localId", 0);
			long globalResortIdFilter = getIntent().getLongExtra(
					"global.resort.localId", 0);
			long localResortIdFilter = getIntent().getLongExtra(
					"local.resort.localId", 0);
			boolean isGlobalSkiLift = getIntent().getBooleanExtra(
					"isGlobal", false);

			database = DatabaseManager.getInstance(this);
			globalDatabase = DatabaseManager.getGlobalInstance(this);
			settings = DatabaseManager.getStats();

			try {

				// Set the ids of the displayed path to title resource to
				// display a fixed text in the action bar.
				int titleId = 0;

				// Create the box builder that is used to zoom to the combined
				// areas of the displayed path and the surrounding skilifts
				LatLngBounds.Builder mapBoxBuilder = LatLngBounds.builder();
				// Becomes true once any point has been added to the bounds builder; building empty
				// bounds would throw, so the camera moves only when this is set.
				boolean boundsSet = false;

				// A restart draws everything again, on a map cleared of the last drawing.
				map.clear();
				markers.clear();

				if (slopeExecutionIdFilter != 0) {
					// Selection for the slope execution
					slopesById = new TreeMap<Long, SlopeExecution>();
					SlopeExecution path = database.loadSlopeExecution(slopeExecutionIdFilter, true);
					slopesById.put(slopeExecutionIdFilter, path);
					if (AppUtils.getTraceApp() == TraceApp.SKITRACE) {
						// The title depends on the app variant
						titleId = StringResourceIds.map_title_slopeExecution;
					} else {
						titleId = StringResourceIds.map_title_trailExecution;
					}
				} else if (skiLiftIdFilter != 0) {
					// Selection of a single ski lift via a global ski resort.
					SkiLift skiLift = null;
					// When the lift comes from the global database it is loaded only for a
					// logged-in user; otherwise it stays null and nothing is highlighted.
					if (isGlobalSkiLift) {
						if (settings.isFacebookLoggedIn()) {
							skiLift = globalDatabase.loadSkiLift(
									skiLiftIdFilter, true);
						}
					} else {
						// Selection via a local ski resort.
						skiLift = database.loadSkiLift(skiLiftIdFilter, true);
					}
					titleId = StringResourceIds.map_title_skilift;
					if (skiLift != null) {
						if (skiLift.getSegments() != null) {
							// Create box builder
							route = new BoundingBox();
							// Add each point to the builder
							for (TrackPoint trackPoint : skiLift.getSegments()) {
								// Extend the box to contain this point
								route.extend(trackPoint);
								// Have the point added the the LatLng bounds
								mapBoxBuilder.include(new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude()));
							}
						}
					}
				} else if (dayViewIdFilter != 0) {
					// Selection of all ski or bike executions for a single day
					day = database.getDayById(dayViewIdFilter);
					if (day != null) {
						slopesById = database.retrieveExecutionsOfDay(day, true);
					}
					titleId = StringResourceIds.map_title_day;
				} else if (globalResortIdFilter != 0 || localResortIdFilter != 0) {
					// Create box builder
					route = new BoundingBox();
					// Both resort boxes are merged into the route, so passing both ids shows their
					// combined area. An id of 0 is still looked up, and a null result is skipped.
					Region globalResort = globalDatabase.getResort(globalResortIdFilter);
					if (globalResort != null) {
						route.extendWith(globalResort.getBoundingBox());
					}
					Region localResort = database.getResort(localResortIdFilter);
					if (localResort != null) {
						route.extendWith(localResort.getBoundingBox());
					}
					titleId = StringResourceIds.map_title_skilift;
				}

				if (titleId != 0) {
					// Set title
					setTitle(getString(titleId));
				}

				// Do we have any tracks ?
				if (slopesById != null) {

					// Create box builder
					route = new BoundingBox();

					for (SlopeExecution slopeExecution : slopesById.values()) {

						LinkedList<TrackPoint> points = slopeExecution
								.getSegments();
						if (points != null) {

							// Only the execution asked for by id is red. On the day view that id
							// is 0, so every execution there is blue.
							boolean isDisplayedSlopeExecution = slopeExecutionIdFilter != 0
									&& slopeExecutionIdFilter == slopeExecution.getId();

							PolylineOptions options = new PolylineOptions();
							options.width(3);
							if (isDisplayedSlopeExecution) {
								// The recorded slope execution is drawn with a
								// color the differentiates to the underlying
								// ski lift
								options.color(Color.RED);
							} else {
								options.color(Color.BLUE);
							}

							// Executions sit above lift polylines, which use z-index 0.
							options.zIndex(1);

							// Add track points from the slope execution
							for (TrackPoint trackPoint : points) {
								LatLng latLng = new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude());
								options.add(latLng);
								// Add position to map box builder that is used
								// to calculate zoom level
								mapBoxBuilder.include(latLng);
								route.extend(trackPoint);
								boundsSet = true;
							}

							// Add polyline to the map
							map.addPolyline(options);
						}
					}
				}

				// Is route set yet?
				if (!boundsSet && route == null) {
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

					for (String provider : new String[] {
							LocationManager.GPS_PROVIDER,
							LocationManager.NETWORK_PROVIDER }) {

						final Location myLocation = locationManager
								.getLastKnownLocation(provider);

						// Use the first known location
						if (myLocation != null) {
							// Add location to map box builder that is used to
							// calculate zoom level
							LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
							mapBoxBuilder.include(latLng);
							route = new BoundingBox();
							route.extend(new TrackPoint(myLocation));
							boundsSet = true;
							break;
						}
					}
				}

				if (route != null) {

					// Get region around the slope execution and show surrounding skilifts.
					BoundingBox surroundings = new BoundingBox(route, 10000);

					// Load ski lifts in the surrounding area
					localLifts = database.retrieveLiftsInBounds(surroundings, true);

					if (localLifts != null) {
						for (SkiLift skiLift : localLifts) {
							// The selected ski lift is only highlighted in the
							// database it was loaded from
							boundsSet |= addPath(
									isGlobalSkiLift ? 0 : skiLiftIdFilter,
									mapBoxBuilder, // Map bounds builder
									skiLift); // Ski lift to display
						}
					}

					if (settings.isFacebookLoggedIn()) {
						// Load ski lifts of the global database in the surrounding area
						globalLifts = globalDatabase.retrieveLiftsInBounds(surroundings, true);
					}

					// globalLifts is a field, so a list loaded during an earlier onStart is drawn again
					// even if the user is no longer logged in.
					if (globalLifts != null) {
						for (SkiLift skiLift : globalLifts) {
							boundsSet |= addPath(isGlobalSkiLift ? skiLiftIdFilter : 0,
									mapBoxBuilder, skiLift);
						}
					}
				}

				// If at least one track point was added then scroll to this
				// location
				if (boundsSet) {
					// The 500 x 500 size and padding of 1 are passed in pixels.
					map.animateCamera(
							CameraUpdateFactory.newLatLngBounds(
									mapBoxBuilder.build(), 500, 500, 1));
				}

			} catch (Exception exception) {
				AppUtils.reportError(exception);
			}
		
			map.setOnCameraChangeListener(new MapZoomListener(this));
		
		}
	}

}
