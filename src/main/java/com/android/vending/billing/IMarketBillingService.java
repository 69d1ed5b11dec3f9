/*
 * Carries one call, a request Bundle and a reply Bundle, across the binder. Proxy writes the
 * interface token, a presence flag and the bundle into a Parcel and transacts. On the serving
 * side, Stub.onTransact checks the token, rebuilds the bundle, calls the implementation and writes
 * the reply the same way. asInterface chooses which of the two sides a caller talks to.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The market billing service's binder interface, written as plain Java in place of the aidl file
 * (the Maven build has no aidl step). One call: a request Bundle in, a response Bundle out.
 */
public interface IMarketBillingService extends IInterface
{
	public Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		/**
		 * The only transaction code; onTransact hands any other code to Binder's own handling.
		 */
		static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION;

		public Stub()
		{
			// Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
			// returns it directly to callers in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, else a proxy; null for null.
		 */
		public static IMarketBillingService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IMarketBillingService)
			{
				return (IMarketBillingService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			if (code != TRANSACTION_sendBillingRequest)
			{
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException when the token that Proxy wrote with writeInterfaceToken is
			// not DESCRIPTOR.
			data.enforceInterface(DESCRIPTOR);
			// The int before each bundle is a flag: 0 means null and any other value means a
			// bundle follows. Proxy writes and reads it the same way, so both sides must stay in
			// step.
			Bundle request = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
			Bundle result = sendBillingRequest(request);
			reply.writeNoException();
			if (result != null)
			{
				reply.writeInt(1);
				result.writeToParcel(reply, 0);
			}
			else
			{
				reply.writeInt(0);
			}
			return true;
		}

		private static class Proxy implements IMarketBillingService
		{
			private final IBinder m_cRemote;

			Proxy(IBinder remote)
			{
				m_cRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return m_cRemote;
			}

			@Override
			public Bundle sendBillingRequest(Bundle bundle) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					if (bundle != null)
					{
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					}
					else
					{
						data.writeInt(0);
					}
					m_cRemote.transact(TRANSACTION_sendBillingRequest, data, reply, 0);
					// Rethrows an exception that the remote side reported in the slot
					// writeNoException fills, before the result is read.
					reply.readException();
					return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
				}
				finally
				{
					// Both parcels go back to the pool even when transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
