package app.remote;

import android.os.IInterface;

import z6.TileOverlay;

/**
 * Extends IInterface, so implementations expose their binder through asBinder.
 */
public interface TileService extends IInterface {
	TileOverlay getTile(int i,int i2,int i3);
}
