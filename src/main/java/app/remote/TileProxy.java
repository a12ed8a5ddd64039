/*
 * Fetches one map tile from a tile provider across a binder, writing x, y and zoom in that order.
 */
package app.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

/** Client side of a tile provider behind a binder: asks the remote side for one tile. */
public class TileProxy extends RemoteProxy implements TileService {
  public static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.ITileProviderDelegate";
  public static final int TRANSACTION_GET_TILE = 1;

  public TileProxy(IBinder remote) {
    super(remote, DESCRIPTOR);
  }

  @Override public Tile getTile(int x, int y, int zoom) throws RemoteException {
    Parcel data = newParcel();
    data.writeInt(x);
    data.writeInt(y);
    data.writeInt(zoom);
    Parcel reply = transactWithReply(TRANSACTION_GET_TILE, data);
    try {
      // A non-zero leading int means a Tile follows, and zero yields null; the reply is recycled
      // even if reading throws.
      return reply.readInt() != 0 ? Tile.CREATOR.createFromParcel(reply) : null;
    } finally {
      reply.recycle();
    }
  }
}
