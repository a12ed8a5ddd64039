/*
 * Declares a binder interface whose listeners compare identity and report a count.
 */
package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

public interface Listener extends IInterface {
	boolean isSameAs(Listener listener) throws RemoteException;

	int getCount() throws RemoteException;
}
