/*
 * Binder interface with three calls, each taking one string, in the shape the aidl tool produces.
 * Stub is the service side: it attaches itself under DESCRIPTOR, and onTransact checks each
 * request's token, reads the string and calls the matching abstract setter. Proxy is the client
 * side: each setter writes the token and the string into a parcel and sends it with the matching
 * code. It then rethrows any exception the service wrote into the reply. asInterface returns the
 * local object when there is one, else a Proxy.
 */
package com.elbefen.mynciclib.pushmessage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the push service (MessageService). Written as the Java that the aidl tool
 * generates for:
 * 
 * <pre>
 * interface ElbefenAIDL {
 *     void setSecurityCode(String scode);
 *     void setApplicationId(String appid);
 *     void setApplicationName(String name);
 * }
 * </pre>
 */
public interface ElbefenAIDL extends IInterface {

	/** Service side: MessageService extends this. */
	public static abstract class Stub extends Binder implements ElbefenAIDL {
		/**
		 * Both sides must use this same token: Proxy writes it first in every request, and
		 * enforceInterface rejects a parcel that carries a different one.
		 */
		private static final String DESCRIPTOR = "com.elbefen.mynciclib.pushmessage.ElbefenAIDL";

		/**
		 * Codes start at FIRST_CALL_TRANSACTION and follow the method order. Client and service
		 * must agree on them, so renumbering breaks calls to a service built with the old numbers.
		 */
		static final int TRANSACTION_setSecurityCode = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_setApplicationId = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_setApplicationName = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, else a proxy that calls it
		 * through transactions.
		 */
		public static ElbefenAIDL asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// queryLocalInterface finds the object attached in the constructor only when the
			// binder lives in this process. Local calls then go straight to it without parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ElbefenAIDL) {
				return (ElbefenAIDL) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_setSecurityCode:
				data.enforceInterface(DESCRIPTOR);
				this.setSecurityCode(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_setApplicationId:
				data.enforceInterface(DESCRIPTOR);
				this.setApplicationId(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_setApplicationName:
				data.enforceInterface(DESCRIPTOR);
				this.setApplicationName(data.readString());
				reply.writeNoException();
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements ElbefenAIDL {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			private void call(int code, String arg) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(arg);
					// A flags value of 0 makes the call synchronous: the caller blocks until the
					// reply arrives, and readException then rethrows an exception raised on the
					// service side.
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels come from a pool and are returned to it even when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setSecurityCode(String scode) throws RemoteException {
				call(TRANSACTION_setSecurityCode, scode);
			}

			@Override
			public void setApplicationId(String appid) throws RemoteException {
				call(TRANSACTION_setApplicationId, appid);
			}

			@Override
			public void setApplicationName(String name) throws RemoteException {
				call(TRANSACTION_setApplicationName, name);
			}
		}
	}

	public void setSecurityCode(String scode) throws RemoteException;

	public void setApplicationId(String appid) throws RemoteException;

	public void setApplicationName(String name) throws RemoteException;
}
