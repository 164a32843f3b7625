/*
 * Defines a Binder IPC contract for adding, deleting and querying event log entries. The service
 * subclasses Stub to receive calls, and clients call through a Proxy. A client turns an IBinder
 * into the interface with Stub.asInterface. Each Proxy method writes the interface token and its
 * arguments into a Parcel, transacts with a fixed code, then reads back an exception marker and
 * the result. Stub.onTransact reverses this: it checks the token, unpacks the arguments in the
 * same order and calls the service's implementation, so codes and argument order must match on
 * both sides.
 */
package com.zenralix.security.service.core.sdk.controllers;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zenralix.security.service.core.EventLog;

public interface IEventController extends IInterface
{

	/**
	 * The event may be null; it crosses the boundary as a 0 marker and arrives at the
	 * implementation as null.
	 */
	public long addEventLog(EventLog event) throws RemoteException;

	public int deleteEventLog(String where) throws RemoteException;

	public com.zenralix.security.service.core.EventLog[] queryEventLog(String where, String order) throws RemoteException;

	/**
	 * Base class for the service side; attaching itself under DESCRIPTOR in the constructor is
	 * what lets queryLocalInterface find it in the same process.
	 */
	public static abstract class Stub extends Binder implements IEventController
	{

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local object itself when the binder lives in this process, so calls skip
		 * parceling; otherwise it wraps the remote binder in a Proxy. A null binder yields null.
		 */
		public static IEventController asInterface(IBinder obj)
		{
			if (obj != null)
			{
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (iin != null && iin instanceof IEventController)
					return (IEventController) iin;
				else
					return new IEventController.Stub.Proxy(obj);
			} else
			{
				return null;
			}
		}

		public IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
			// Answers the framework's interface query with the descriptor string.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_addEventLog:
			{
				data.enforceInterface(DESCRIPTOR);
				EventLog _arg0;
				// A leading int of 0 means the caller sent null; any other value means an EventLog
				// follows in the parcel.
				if (data.readInt() != 0)
				{
					_arg0 = EventLog.CREATOR.createFromParcel(data);
				} else
				{
					_arg0 = null;
				}
				long _result = addEventLog(_arg0);
				reply.writeNoException();
				reply.writeLong(_result);
				return true;
			}

			case TRANSACTION_deleteEventLog:
			{
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _result = deleteEventLog(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}

			case TRANSACTION_queryEventLog:
			{
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				com.zenralix.security.service.core.EventLog _result[] = queryEventLog(_arg0, _arg1);
				reply.writeNoException();
				// Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, telling each element it is being
				// written as a return value.
				reply.writeTypedArray(_result, 1);
				return true;
			}
			}
			// Unrecognised codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IEventController
		{

			public IBinder asBinder()
			{
				return mRemote;
			}

			public long addEventLog(EventLog event) throws RemoteException
			{
				Parcel _data;
				Parcel _reply;
				long _result;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				_result = 0L;
				try
				{
					// The token must come first because onTransact enforces it before reading any
					// argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					if (event != null)
					{
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					} else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_addEventLog, _data, _reply, 0);
					// Rethrows any exception the service wrote before the result is read; the
					// finally block still recycles both parcels in that case.
					_reply.readException();
					_result = _reply.readLong();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public int deleteEventLog(String where) throws RemoteException
			{
				Parcel _data;
				Parcel _reply;
				int _result;
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				_result = 0;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(where);
					mRemote.transact(Stub.TRANSACTION_deleteEventLog, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public com.zenralix.security.service.core.EventLog[] queryEventLog(String where, String order) throws RemoteException
			{
				Parcel _data;
				Parcel _reply;
				com.zenralix.security.service.core.EventLog _result[];
				_data = Parcel.obtain();
				_reply = Parcel.obtain();
				_result = null;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(where);
					_data.writeString(order);
					mRemote.transact(Stub.TRANSACTION_queryEventLog, _data, _reply, 0);
					_reply.readException();
					// Rebuilds the array with EventLog.CREATOR; a null array written by the
					// service comes back as null.
					_result = _reply.createTypedArray(com.zenralix.security.service.core.EventLog.CREATOR);
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}
		}

		private static final String DESCRIPTOR = "com.zenralix.security.service.core.sdk.controllers.IEventController";
		/**
		 * Codes start at FIRST_CALL_TRANSACTION and follow declaration order; Proxy and onTransact
		 * both compare against these values.
		 */
		static final int TRANSACTION_addEventLog = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_deleteEventLog = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_queryEventLog = IBinder.FIRST_CALL_TRANSACTION + 2;
	}

}
