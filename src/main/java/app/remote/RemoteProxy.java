/*
 * Base for binder client proxies: subclasses get a parcel from newParcel, fill it, then send it
 * with one of the transact methods, which recycle the request parcel.
 */
package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
  private final IBinder remote;
  private final String descriptor;
  
  protected RemoteProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  protected final Parcel newParcel() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(descriptor);
    return data;
  }

  /** Sends the parcel and returns the reply. */
  protected final Parcel transactWithReply(int code, Parcel data)
      throws RemoteException {
    // On a RuntimeException the reply is recycled before rethrowing; otherwise the caller owns the
    // returned reply and must recycle it.
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, data, reply, 0);
      reply.readException();
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
    return reply;
  }

  /** Sends the parcel and discards the reply. */
  protected final void transactVoid(int code, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      // readException rethrows any exception the remote side wrote into the reply.
      remote.transact(code, data, reply, 0);
      reply.readException();
    } finally {
      data.recycle();
      reply.recycle();
    }
  }

  @Override public IBinder asBinder() {
    return remote;
  }
}
