/*
 * A local Binder acts as the tile provider: it checks the interface token, reads x, y and zoom,
 * and replies with no exception, a presence flag of 1 and a 256 by 256 Tile whose data echoes the
 * three values. TileProxy.getTile must write the call in that order and read that Tile back.
 */
package app.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;
import com.google.android.gms.maps.model.Tile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileProxyTest {
  @Test
  public void tileComesBackThroughTheBinder() throws Exception {
    Binder provider = new Binder() {
      @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(TileProxy.DESCRIPTOR);
        int x = data.readInt(), y = data.readInt(), zoom = data.readInt();
        reply.writeNoException();
        // A non-zero int before the parcelable marks a value as present, which the proxy reads
        // before building the Tile.
        reply.writeInt(1);
        new Tile(256, 256, new byte[] {(byte) x, (byte) y, (byte) zoom}).writeToParcel(reply, 0);
        // The transaction only succeeds for the tile code, so a proxy sending another code fails.
        return code == TileProxy.TRANSACTION_GET_TILE;
      }
    };
    Tile tile = new TileProxy(provider).getTile(3, 5, 7);
    assertEquals(256, tile.width);
    assertArrayEquals(new byte[] {3, 5, 7}, tile.data);
  }
}
