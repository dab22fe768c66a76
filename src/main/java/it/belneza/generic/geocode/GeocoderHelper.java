package it.belneza.generic.geocode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.belneza.gpl.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class GeocoderHelper {
	
    /**
     * Deliver geocode results to the specified callback, letting the user
     * pick the right result when there is more than one.
     */
    protected static void deliverResults(final List<Address> addresses, Context context, final LocationCallback callback) {
		// A single match skips the dialog. The list must not be empty, or the dialog below would
		// offer nothing to pick.
		if (addresses.size() == 1) {
			callback.onLocation(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
		} else {
			// Let user choose from a list of results
			CharSequence[] labels = new CharSequence[addresses.size()];
			int idx = 0;
			for (Address address : addresses) {
				labels[idx++] = formatAddress(address);
			}
			new AlertDialog.Builder(context)
				.setTitle(R.string.select_address)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row index, matching the order of labels built above.
						callback.onLocation(addresses.get(which).getLatitude(), addresses.get(which).getLongitude());
						dialog.dismiss();
					}
				})
				.show();
		}    	
    }
    
    private static CharSequence formatAddress(Address address) {
    	StringBuilder buffer = new StringBuilder();
    	// The bound is inclusive. An address with no lines reports -1, so it yields an empty
    	// label. Each line is followed by a space.
    	for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
    		buffer.append(address.getAddressLine(i)).append(" ");
    	}
		return buffer.toString();
	}

	///////////////////////////////////////////////////////
    
	public interface LocationCallback {
		void onLocation(double lat, double lon);
	}
    
	private static Method isPresentMethod;
	
	static {
		// Runs once per class load, so every later check reuses the cached Method.
		lookupIsPresent();
	}
	
    /**
     * Obtain the geographic coordinates matching the specified address location.
     * We may choose an address from a list or get an error.
     */
    public static void geocodeAddress(final Activity activity, final LocationCallback callback, final String address) {    	
    	// Checks run in this order, so only the first problem found is reported. address must not
    	// be null, because length() is called on it.
    	if (!isNetworkAvailable(activity)) {
    		Toast.makeText(activity, R.string.geocode_wants_internet, Toast.LENGTH_SHORT).show();
    	} else if (!isGeocoderPresent()) {
    		Toast.makeText(activity, R.string.geocode_not_available, Toast.LENGTH_SHORT).show();
    	} else if (address.length() == 0) {
    		Toast.makeText(activity, R.string.geocode_insert_address, Toast.LENGTH_LONG).show();    		
    	} else {
    		// at this point we know geocoding is present and network is available
        	new AsyncTask<Void, Void, List<Address>>() {
        		
        		protected void showResults(List<Address> addresses) {
        			try {
        				// null means the lookup threw an IOException. An empty list means the
        				// geocoder answered with no match.
        				if (addresses != null && addresses.size() > 0) {
        					deliverResults(addresses, activity, callback);
        				} else if (addresses == null) {
        					// looks like some error
        					Toast.makeText(activity, R.string.geocode_generic_problem, Toast.LENGTH_LONG).show();
    					} else {
    						// geocoder found no locations
    						Log.i("AndroidFuel", String.format("no location found for %s", address));
    						new AlertDialog.Builder(activity)
    							.setTitle(R.string.alert_dialog_search)
    							.setMessage(R.string.geocode_no_locations)
    							.setPositiveButton(android.R.string.ok, null)
    							.show();
    					}
							
        			} catch (Exception e) {
        				// probably some of the dialogs has problems
        			}
        		}
        		
    			// Runs on the worker thread via doInBackground. showResults runs on the UI thread
    			// via onPostExecute, which is why the dialogs are built there.
    			protected List<Address> geocodeInBackground(Void... params) {
    				Geocoder geocoder = new Geocoder(activity);
    				List<Address> addresses = null;
    			    try {
    					// Asks for at most 5 results. The box is given as lower-left latitude and
    					// longitude, then upper-right latitude and longitude.
    					addresses = geocoder.getFromLocationName(address, 5, 
    							36.42, 6.24, 47.13, 18.74);	// bounds to Italy
    				} catch (IOException e) {
    					// addresses is already null
    				}
    			    return addresses;
    			}
    			
    			@Override
    			protected List<Address> doInBackground(Void... params) {
    				return geocodeInBackground(params);
    			}
    			
    			@Override
    			protected void onPostExecute(List<Address> result) {
    				showResults(result);
    			}
        		
    		}.execute();
    	}
    }

	private static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network counts as offline.
		return activeNetwork != null ? activeNetwork.isConnected() : false;
	}

    /**
     * Looks up {@link Geocoder#isPresent()} by reflection, so it is only
     * invoked when available at runtime.
     */
    private static void lookupIsPresent() {
    	try {
    		isPresentMethod = Geocoder.class.getMethod("isPresent");
    	} catch (NoSuchMethodException e) {
    		isPresentMethod = null;
    	}
    }
    
    public static boolean isGeocoderPresent() {
    	// A missing method is treated as "present", so geocoding is still attempted.
    	if (isPresentMethod == null)
    		return true;	// cannot check, assume a geocoder is present
    	try {
			return (Boolean) isPresentMethod.invoke(null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();    		
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// A failed reflective call reports no geocoder, so geocodeAddress shows the not-available
		// message.
		return false;
    }   
}
