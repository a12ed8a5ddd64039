/*
 * Binder interface for a listener that compares itself with another, reports a count and takes a
 * map location.
 */
package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface MarkerListener extends IInterface {
	boolean isSameAs(MarkerListener listener) throws RemoteException;

	int getCount() throws RemoteException;

	void setLocation(LatLng latlong) throws RemoteException;
}
