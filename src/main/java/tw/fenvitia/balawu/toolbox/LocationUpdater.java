/*
 * Wraps LocationManager. At construction it reads the interval, distance and GPS-only settings
 * from the default SharedPreferences. requestUpdate registers this object for GPS updates, adds
 * network updates when ONLY_GPS is "NO", may register a GNSS status callback, and pushes the best
 * cached fix. Location, provider-status and satellite events all go to one
 * OnLocationChangedListener set through setmListener, and removeUpdate undoes both registrations.
 * Settings are read only by readCookies, so a changed preference applies at the next requestUpdate
 * after readCookies has been called.
 */
package tw.fenvitia.balawu.toolbox;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.location.GnssStatusCompat;
import androidx.core.location.LocationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;

public class LocationUpdater
		implements android.location.LocationListener {
	/**
	 * Background location is requested together with fine location below Android 11.
	 */
	static final String[] lstLocationPermission = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_BACKGROUND_LOCATION
	};

	Context mContext;
	protected LocationManager locationManager;

	/**
	 * Minimum seconds between updates. readCookies caps it at 60, and requestLocationUpdates
	 * multiplies it by 1000 to get milliseconds.
	 */
	int LocationChange_TIME = 5;    // 單位是秒
	int LocationChange_DIST = 5;          // 公尺
	int LocationAccuracyRange = 20;
	/**
	 * Only the exact string NO adds the network provider. Any other value, including lowercase no,
	 * keeps updates to GPS only.
	 */
	String ONLY_GPS = "YES";
	/**
	 * Reset to false at the start of every requestUpdate. It is set true when any enabled provider
	 * exists or any cached fix is found.
	 */
	boolean isLocationAvailable = false;

	/**
	 * The latest fix, from onLocationChanged or getBestLastKnownLocation. It is null until one
	 * arrives.
	 */
	public Location location;
	private OnLocationChangedListener mListener;
	public String lastStatus = "";
	/**
	 * 是否要註冊 gnssStatusListener
	 */
	boolean isNeedStatusListener = false;
	/**
	 * 衛星狀態回報
	 */
	int satelliteTotal = 0,
			satelliteUsed = 0;
	/**
	 * 註冊狀態
	 */
	private boolean gnssStatusListenerAdded = false;
	/**
	 * Forwards each GNSS status report to the listener. It is registered only when
	 * isNeedStatusListener is true.
	 */
	private final GnssStatusCompat.Callback gnssStatusListener = new GnssStatusCompat.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatusCompat status) {
			super.onSatelliteStatusChanged(status);
			fireSatelliteStatusChanged(status);
		}
	};

	public LocationUpdater(Context context) {
		mContext = context;
		readCookies();
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public LocationUpdater(
			Context context,
			boolean isNeedStatusListener
	) {
		mContext = context;
		this.isNeedStatusListener = isNeedStatusListener;
		readCookies();
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestUpdate() {
		isLocationAvailable = false;
		// Without fine-location permission nothing is registered, isLocationAvailable stays false
		// and no cached fix is pushed.
		if (ActivityCompat.checkSelfPermission(
				mContext,
				Manifest.permission.ACCESS_FINE_LOCATION
		) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if (locationManager == null)
			return;

		// Clears earlier registrations first, so repeated calls do not stack duplicate update
		// requests.
		locationManager.removeUpdates(this);

		// getProviders(true) lists only enabled providers. Any enabled one marks location
		// available, even a provider that is neither GPS nor network and is never requested.
		for (String provider : locationManager.getProviders(true)) {
			isLocationAvailable = true;

			// 要求GPS
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				requestLocationUpdates(provider);
			}
			// 不只GPS，則將network納入
			if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				if (ONLY_GPS.equals("NO")) {
					requestLocationUpdates(provider);
				}
			}
		}
		// Called on every requestUpdate. The added flag keeps the callback from being registered
		// twice.
		registerGnssStatusListener();
		// 找尋最準的點
		getBestLastKnownLocation();
	}

	/**
	 * Casts the context to Activity, so a non-Activity context throws ClassCastException. The
	 * result comes back to that activity with request code 900.
	 */
	public void requestLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			((Activity) mContext).requestPermissions(locationPermissions(), 900);
		}
	}

	/** Fine with background location below Android 11, fine with coarse location from Android 11 on. */
	public static String[] locationPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION};
		}
		return lstLocationPermission;
	}


	public void removeUpdate() {
		if (locationManager != null)
			locationManager.removeUpdates(this);
		unRegisterGnssStatusListen();
	}

	@SuppressLint("MissingPermission")
	public void registerGnssStatusListener() {
		if (isNeedStatusListener) {
			if (!gnssStatusListenerAdded) {
				// The Handler uses the calling thread's looper, or the main looper when the thread
				// has none, so callbacks run there. The stored result records whether registration
				// succeeded, so a failed attempt is retried on the next call.
				gnssStatusListenerAdded = LocationManagerCompat.registerGnssStatusCallback(
						locationManager,
						gnssStatusListener,
						new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper())
				);
			}
		}
	}

	public void unRegisterGnssStatusListen() {
		if (gnssStatusListenerAdded) {
			LocationManagerCompat.unregisterGnssStatusCallback(locationManager, gnssStatusListener);
			gnssStatusListenerAdded = false;
		}
	}

	@Override
	public void onLocationChanged(Location nowLocation) {
		location = nowLocation;

		fireLocationChange();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		// %S upper-cases the provider, so gps gives GPS:失去服務. Any other status leaves lastStatus
		// unchanged, and its previous text, if not empty, is sent again.
		switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				lastStatus = String.format("%S:失去服務", provider);
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				lastStatus = String.format(
						"%S:暫時無法取得服務", provider);
				break;
			case LocationProvider.AVAILABLE:
				lastStatus = String.format("%S: 可以取用服務", provider);
				break;
		}
		if (lastStatus.length() > 0)
			fireStatusChange();
	}

	@Override
	public void onProviderEnabled(String provider) {
		lastStatus = String.format("%S:可以使用服務", provider);
		fireStatusChange();
	}

	@Override
	public void onProviderDisabled(String provider) {
		lastStatus = String.format("%S:停止使用服務", provider);
		fireStatusChange();
	}

	public boolean isAccessFineLocationGranted() {
		if (mContext == null) {
			return false;
		}
		int result = 0;
		// Below Android 6 permissions are granted at install, so true is returned without a check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		} else {
			return true;
		}
		return (result == PackageManager.PERMISSION_GRANTED);
	}

	public boolean isProviderEnabled(String provider) {
		return locationManager.isProviderEnabled(provider);
	}

	// ------------------------------------------------------------
	@SuppressLint("MissingPermission")
	private void requestLocationUpdates(String provider) {
		// For example, the default 5 seconds becomes a 5000 ms minimum time, and the distance is a
		// minimum in meters.
		locationManager.requestLocationUpdates(
				provider,
				LocationChange_TIME * 1000L,
				LocationChange_DIST,
				this);
	}

	// 取得最準的上一次定位
	public Location getBestLastKnownLocation() {
		if (locationManager == null) {
			return null;
		}
		Location getLocation = null;
		Date getTime = new Date(System.currentTimeMillis());
		@SuppressLint("MissingPermission") List<String> matchingProviders = locationManager.getProviders(true);
		for (String provider : matchingProviders) {
			@SuppressLint("MissingPermission") Location location = locationManager.getLastKnownLocation(provider);
			if (location == null) {
				continue;
			}
			isLocationAvailable = true;
			// The first non-null fix is kept. A later one replaces it only if it is both more
			// accurate and newer: accuracy 10 m against 20 m still loses if its timestamp is
			// older.
			if (getLocation == null ||
					(location.getAccuracy() < getLocation.getAccuracy() && location.getTime() > getLocation.getTime())) {
				getLocation = location;
			}
		}
		// If no provider has a cached fix, the previous location is kept and returned and no event
		// fires.
		if (getLocation != null) {
			this.location = getLocation;
			fireLocationChange();
		}
		return this.location;
	}

	// =============================================
	public Location getLocation() {
		return this.location;
	}

	public LatLong getLatLon() {
		if (this.location == null) {
			// With no fix yet this returns 0,0 instead of null, and callers cannot tell it apart
			// from a real fix at that point.
			return new LatLong(0, 0);
		} else {
			return new LatLong(this.location.getLatitude(), this.location.getLongitude());
		}
	}

	private String longTime2DotString(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

		return sdf.format(new Date(time));
	}

	public void readCookies() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// The interval defaults to 5 seconds and is capped at 60 but has no lower bound, so 0
		// passes through.
		LocationChange_TIME = prefs.getInt("INTEVAL_SECONDS", 5);
		LocationChange_TIME = (LocationChange_TIME > 60 ? 60 : LocationChange_TIME);
		LocationChange_DIST = prefs.getInt("INTEVAL_DISTANCE", 5);
		LocationAccuracyRange = prefs.getInt("LOCATION_ACCURACY_RANGE", 20);
		ONLY_GPS = prefs.getString("ONLY_GPS", "YES");
	}

	// ---------- 事件 ----------
	public void setmListener(OnLocationChangedListener mListener) {
		this.mListener = mListener;
	}

	public void fireLocationChange() {
		if (mListener != null) {
			mListener.locationChanged(this.location);
		}
	}

	public void fireStatusChange() {
		if (mListener != null) {
			mListener.statusChanged(this.lastStatus);
		}
	}

	public void fireSatelliteStatusChanged(GnssStatusCompat status) {
		if (mListener != null) {
			mListener.satelliteStatusChanged(status);
		}
	}

	/**
	 * All callbacks are delivered through setmListener's single listener. satelliteStatusChanged
	 * has an empty default, so implementers must supply only the first two methods.
	 */
	public interface OnLocationChangedListener {
		void locationChanged(Location location);

		void statusChanged(String status);

		default void satelliteStatusChanged(GnssStatusCompat status) {
		}
	}
}
