/*
 * Sets up the process when the application is created. It starts crash reporting, sets the context
 * class loader and configures the shared image loader. It flags the interstitial to be shown and,
 * only when on Wi-Fi with stale station data, refreshes the stations on a background task. Finally
 * it creates the analytics instance and tracker, which are kept in static fields for other code.
 */
package it.belneza.generic;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import it.belneza.generic.data.AppSettings;
import it.belneza.generic.data.BenzinaiDataService;
import it.belneza.generic.data.StationDatabase;
import it.belneza.gpl.R;

public class PBApplication extends Application {
	/**
	 * These are static and stay null until onCreate has run.
	 */
	public static com.google.android.gms.analytics.GoogleAnalytics analytics;
	public static com.google.android.gms.analytics.Tracker tracker;

	private static void applyContextClassLoader() {
		ClassLoader cl = PBApplication.class.getClassLoader();
		// This runs on the thread that calls onCreate, so only that thread's context class loader
		// changes.
		Thread.currentThread().setContextClassLoader(cl);
	}

	private boolean isOnWifi() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// This is true only for a connected active network of Wi-Fi type. It is false when there
		// is no active network or when on mobile data.
		if (networkInfo != null && networkInfo.isConnected()
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

		applyContextClassLoader();

		// The loader uses 3 threads at priority 3 and a weak-reference memory cache, keeping one
		// size per image in memory. It must be initialised before any code uses
		// ImageLoader.getInstance().
		ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(3).threadPriority(3)
				.memoryCache(new WeakMemoryCache()).denyCacheImageMultipleSizesInMemory()
				.build();
		ImageLoader.getInstance().init(imageConfig);

		// This is set to true on every process start.
		AppSettings.setMustShowInterstitial(this, true);

		// check for wifi and stale data
		if (isOnWifi()) {
			if (StationDatabase.isDataStale(getApplicationContext())) {

				// The update runs off the main thread so startup is not blocked; no result is
				// returned or handled.
				AsyncTask<Void, Void, Void> updateData = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						BenzinaiDataService.updateStations(getApplicationContext());
						return null;
					}
				};
				updateData.execute(new Void[] {});
			}
		}

		analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
		// The dispatch period is in seconds, so 1800 sends queued hits every 30 minutes.
		analytics.setLocalDispatchPeriod(1800);

		tracker = analytics.newTracker(getString(R.string.analyticsid));
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);

	}
}
