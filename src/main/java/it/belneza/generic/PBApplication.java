package it.belneza.generic;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.c.a.b.d_2;
import com.c.a.b.e_2;

import it.belneza.generic.data.AppSettings;
import it.belneza.generic.data.BenzinaiDataService;
import it.belneza.generic.data.StationDatabase;
import it.belneza.gpl.R;

public class PBApplication extends Application {
	public static com.google.android.gms.analytics.c_2 analytics;
	public static com.google.android.gms.analytics.g tracker;

	/**
	 * Makes this class's loader the current thread's context loader. It is called from onCreate,
	 * so it applies to the main thread.
	 */
	private static void applyContextClassLoader() {
		ClassLoader cl = PBApplication.class.getClassLoader();
		Thread.currentThread().setContextClassLoader(cl);
	}

	/**
	 * True only for an active, connected Wi-Fi network. With no active network,
	 * getActiveNetworkInfo gives null and this returns false.
	 */
	private boolean isOnWifi() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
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

		io.a.a.a.c_2.a(this, new com.a.a.a_2());

		applyContextClassLoader();

		e_2 ImageConfig = new e_2.a_2(getApplicationContext()).a(3).b(3)
				.a(new com.c.a.a.b.a.c_2()).a()
				.b();
		d_2.a().a(ImageConfig);

		// Reset to true on every process start.
		AppSettings.setMustShowInterstitial(this, true);

		// check for wifi and stale data
		if (isOnWifi()) {
			// A refresh runs only on Wi-Fi and only when the stored data is stale. Otherwise
			// startup makes no data fetch.
			if (StationDatabase.isDataStale(getApplicationContext())) {

				AsyncTask<Void, Void, Void> updateData = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Runs off the main thread. It uses the application context, so no
						// activity is kept alive by the task.
						BenzinaiDataService.refreshData(getApplicationContext());
						return null;
					}
				};
				updateData.execute(new Void[] {});
			}
		}

		analytics = com.google.android.gms.analytics.c_2.a(this);
		analytics.a(1800);

		// The tracker id comes from a string resource.
		tracker = analytics.a(getString(R.string.analyticsid));
		tracker.a(true);
		tracker.c(true);
		tracker.b(true);

	}
}
