/*
 * Fetches station updates from a remote feed and stores them, and also runs as a bound service
 * that clients in the same process reach through LocalBinder. updateStations asks FeedDownloader
 * for stations changed since the newest stored update date, passing the device info, whether the
 * active network is Wi-Fi and the query_filter string resource. It stores the list with
 * StationDatabase.storeStations only when it is a real update. Bound clients can register and drop
 * Listener objects. onCreate prepares a StationRepository and the device info for the service
 * instance.
 */
package it.belneza.generic.data;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import it.belneza.gpl.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BenzinaiDataService extends Service {

  /**
   * Returns true only when a list arrived and was handed to storeStations; a null list (no
   * connection) or the one-element marker list described below returns false and leaves the cached
   * rows untouched.
   */
  public static boolean updateStations(Context context) {
    boolean retVal = false;
    ArrayList<Stazione> stations = FeedDownloader.downloadUpdatedStations(StationDatabase.getLastUpdateIso(context), 
        AppSettings.getDeviceInfo(context), 
        isOnWifi(context),
        context.getString(R.string.query_filter));

    if (stations == null) {
      Log.i("AndroidFuel", "Can't connect to feeds; using cached data");
      retVal = false;
    } else if (stations.size() == 1 && stations.get(0).name.compareTo("Aggiornare versione") == 0) {
      retVal = false;
    } else { 
      Log.i("AndroidFuel", String.format("Retrieved %d stations", stations.size()));
      StationDatabase.storeStations(context, stations);
      retVal =  true;
    }
    return retVal;
  }
  
  /**
   * this method checks if the wifi adapter is active
   * 
   * @param context The current context for the application.
   * @return true if the wifi adapter is configured and active
   */
  private static boolean isOnWifi(Context context) {
    ConnectivityManager connManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo can return null when no network is active, which the null check below
    // turns into false.
    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

    return (networkInfo != null && networkInfo.isConnected() && networkInfo
        .getType() == ConnectivityManager.TYPE_WIFI);
  }

  String deviceInfo;
  
  StationRepository repository = null;
  
  // This is the object that receives interactions from clients.
  private final IBinder binder = new LocalBinder();

  /**
   * Class for clients to access.
   */
  public class LocalBinder extends Binder {
    public BenzinaiDataService getService() {
      return BenzinaiDataService.this;
    }
  }

  /**
   * Clients that subscribe to this service.
   */
  public interface Listener {
  }

  List<Listener> listeners = new LinkedList<Listener>();

  /**
   * contains compares with equals, so adding an equal listener a second time is ignored and the
   * list holds no duplicates.
   */
  public void subscribe(Listener listener) {
    if (!listeners.contains(listener)) {
      Log.d("AndroidFuelService", "Subscribing");
      listeners.add(listener);
    }
  }

  /**
   * Only a registered listener is removed; unknown listeners are ignored.
   */
  public void unsubscribe(Listener listener) {
    if (listeners.contains(listener)) {
      Log.d("AndroidFuelService", "Unsubscribing");
      listeners.remove(listener);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
  
  @Override
  public void onCreate() {
    Log.d("AndroidFuelService", "ServiceOnCreate");
    super.onCreate();
    
    repository = new StationRepository(this);
    deviceInfo = AppSettings.getDeviceInfo(this);
  }

}
