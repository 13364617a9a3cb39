/*
 * Base for Binder stubs that are local objects serving their own interface. Incoming calls go
 * through onTransact. System codes above LAST_CALL_TRANSACTION go to Binder's own handling. Other
 * codes must first pass the descriptor check, and then a subclass's dispatchTransaction decides
 * whether it handled the code.
 */
package com.google.android.gms.c.b;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder that returns itself as its interface, with the descriptor attached at construction.
 */
public class BaseStub extends Binder implements IInterface {
  private static TransactionInterceptor globalInterceptor;
  
  protected BaseStub(String descriptor) {
    // Registering this object under the descriptor lets queryLocalInterface in the same process
    // return it directly.
    attachInterface(this, descriptor);
  }
  
  /**
   * The default handles no code and returns false, which tells the binder the code was not
   * recognised; subclasses override it to serve their own codes.
   */
  protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    return false;
  }
  
  @Override
  public IBinder asBinder() {
    return this;
  }
  
  /**
   * Codes above IBinder.LAST_CALL_TRANSACTION go to the default Binder handling. Lower codes must
   * carry this interface's descriptor, or enforceInterface throws.
   */
  protected boolean routeToSuperOrEnforceInterface(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    if (code > IBinder.LAST_CALL_TRANSACTION)
      return super.onTransact(code, data, reply, flags); 
    data.enforceInterface(getInterfaceDescriptor());
    return false;
  }
  
  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    // Ordinary codes return false here after the descriptor check, so they reach
    // dispatchTransaction().
    if (routeToSuperOrEnforceInterface(code, data, reply, flags))
      return true; 
    return dispatchTransaction(code, data, reply, flags);
  }
}
