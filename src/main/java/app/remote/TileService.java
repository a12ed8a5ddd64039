/*
 * Binder interface that returns the map tile at a given x, y and zoom.
 */
package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public interface TileService extends IInterface {
	Tile getTile(int x,int y,int zoom) throws RemoteException;
}
