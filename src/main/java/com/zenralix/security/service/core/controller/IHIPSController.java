/*
 * The controller the engine hands to the HIPS core: the core reads the global and per-package
 * configuration through it and asks it about each guarded call a monitored app makes; a call
 * returning true is let through. The core also reports notifications, ad-block and cancel
 * requests, function calls and opened files back through it.
 */
package com.zenralix.security.service.core.controller;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.zenralix.security.service.core.services.NotificationRecord;
import java.util.List;

/**
 * Every method except getGlobalConfig and OnReportFunctionCall takes the app's package name first.
 * The boolean methods return a verdict, and the void methods are reports with no answer. Through a
 * Proxy, each method is a blocking binder call that can throw RemoteException.
 */
public interface IHIPSController extends IInterface {

	/**
	 * Server side: the implementation extends Stub and supplies every interface method. onTransact
	 * unpacks each incoming parcel and calls the matching method on this object.
	 */
	public abstract static class Stub extends Binder implements IHIPSController {
		/**
		 * Each Proxy call writes this string as the interface token, and each onTransact case
		 * checks it with enforceInterface, which throws SecurityException when the two disagree.
		 * It also keys the local lookup in asInterface.
		 */
		private static final String DESCRIPTOR = "com.zenralix.security.service.core.controller.IHIPSController";

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface on its own binder
			// returns it, which lets asInterface skip parceling within one process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder whose Stub lives in this process gives back that
		 * Stub, so calls run directly on the caller's thread. Any other binder is wrapped in a
		 * Proxy.
		 */
		public static IHIPSController asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IHIPSController)
				return (IHIPSController) iin;
			// A new Proxy is made on every such call; it holds only the binder, so several
			// wrappers of one binder behave alike.
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			// A Stub is its own binder, so handing it to another process hands out this object.
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				// The descriptor query carries no token, so this case makes no enforceInterface
				// check.
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getGlobalConfig: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _result = getGlobalConfig();
				reply.writeNoException();
				// The config goes back as a length-prefixed array. A null array is written with
				// length -1 and arrives at the Proxy as null.
				reply.writeByteArray(_result);
				return true;
			}
			case TRANSACTION_getPackageConfig: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				List<byte[]> _result = getPackageConfig(_arg0);
				reply.writeNoException();
				// writeList tags each element with its type. A null list arrives as null at
				// readArrayList in the Proxy.
				reply.writeList(_result);
				return true;
			}
			case TRANSACTION_OnCall: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				int _arg2 = data.readInt();
				// OnCall and OnCall2 carry the same three arguments and differ only in transaction
				// code, so the implementation tells them apart only by which method runs.
				boolean _result = OnCall(_arg0, _arg1, _arg2);
				reply.writeNoException();
				// Verdicts cross as 1 or 0; the Proxy reads any nonzero int as true.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnCall2: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				int _arg2 = data.readInt();
				boolean _result = OnCall2(_arg0, _arg1, _arg2);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnAccessContentProvider: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				// isQuery arrives as an int, which the Proxy writes as 1 or 0.
				boolean _arg2 = data.readInt() != 0;
				boolean _result = OnAccessContentProvider(_arg0, _arg1, _arg2);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnAnswerRingingCall: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// Like many of the cases that follow, only the package name comes with this call;
				// the transaction code alone says which guarded call is being checked.
				boolean _result = OnAnswerRingingCall(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnCancelMissedCallsNotification: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnCancelMissedCallsNotification(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnEndCall: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnEndCall(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnSilenceRingerMode: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnSilenceRingerMode(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnSetAudioMode: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				boolean _result = OnSetAudioMode(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnGenericAudioAPICall: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnGenericAudioAPICall(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnGenericAudioStreamAPICall: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				boolean _result = OnGenericAudioStreamAPICall(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnGetCallState: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnGetCallState(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnGetCellLocation: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnGetCellLocation(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnGetDeviceSvn: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnGetDeviceSvn(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnGetIccSerialNumber: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnGetIccSerialNumber(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnGetSubscriberId: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnGetSubscriberId(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnGetLine1Number: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnGetLine1Number(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnGetDeviceId: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnGetDeviceId(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnGenericLocationAPICall: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// The provider string follows the package name and may be null, since readString
				// returns null for a null that was written.
				String _arg1 = data.readString();
				boolean _result = OnGenericLocationAPICall(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnListen: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				boolean _result = OnListen(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnNetworkEvent: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				int _arg2 = data.readInt();
				int _arg3 = data.readInt();
				int _arg4 = data.readInt();
				// OnNetworkEvent reads ten values in fixed order: name, four ints, source address
				// bytes, source port, destination address bytes, destination port and a last byte
				// array. The Proxy writes them in the same order, and a null array comes back as
				// null.
				byte[] _arg5 = data.createByteArray();
				int _arg6 = data.readInt();
				byte[] _arg7 = data.createByteArray();
				int _arg8 = data.readInt();
				byte[] _arg9 = data.createByteArray();
				boolean _result = OnNetworkEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnGenericMultimediaAPICall: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				int _arg2 = data.readInt();
				int _arg3 = data.readInt();
				boolean _result = OnGenericMultimediaAPICall(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnSendData: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				int _arg3 = data.readInt();
				// The payload is a byte array read between the port and the request code; null
				// stays null.
				byte[] _arg4 = data.createByteArray();
				int _arg5 = data.readInt();
				boolean _result = OnSendData(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnSendMultipartText: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				String _arg3 = data.readString();
				int _arg4 = data.readInt();
				boolean _result = OnSendMultipartText(_arg0, _arg1, _arg2, _arg3, _arg4);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnSendRawPdu: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				byte[] _arg1 = data.createByteArray();
				byte[] _arg2 = data.createByteArray();
				int _arg3 = data.readInt();
				boolean _result = OnSendRawPdu(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnSendText: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				String _arg3 = data.readString();
				int _arg4 = data.readInt();
				boolean _result = OnSendText(_arg0, _arg1, _arg2, _arg3, _arg4);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnSendMMS: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// A leading int says whether an Intent follows. 0 gives null, while a nonzero
				// value makes Intent.CREATOR read the Intent from the same parcel. This matches
				// the flag the Proxy writes.
				Intent _arg1 = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
				boolean _result = OnSendMMS(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnSetBluetoothEnabled: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnSetBluetoothEnabled(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnSetMobileDataEnabled: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnSetMobileDataEnabled(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnSetWifiEnabled: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnSetWifiEnabled(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_onDisableKeyguard: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = onDisableKeyguard(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnDPI_SendMMS: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = OnDPI_SendMMS(_arg0);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_OnNewNotification: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// The NotificationRecord uses the same presence flag. Its CREATOR must consume
				// exactly what its writeToParcel wrote, or the record is rebuilt wrongly.
				NotificationRecord _arg1 = data.readInt() != 0 ? NotificationRecord.CREATOR.createFromParcel(data) : null;
				OnNewNotification(_arg0, _arg1);
				// Void methods still answer: the reply holds only the no-exception header. Because
				// the Proxy transacts with flags 0, the caller waits until this method returns.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_requestAdBlockConfigChange: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				requestAdBlockConfigChange(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_requestCancelNotification: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				String _arg2 = data.readString();
				requestCancelNotification(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_OnReportFunctionCall: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				int _arg1 = data.readInt();
				int _arg2 = data.readInt();
				String _arg3 = data.readString();
				String _arg4 = data.readString();
				String _arg5 = data.readString();
				String _arg6 = data.readString();
				int _arg7 = data.readInt();
				// eventData is rebuilt as a new String array, or null when null was sent.
				String[] _arg8 = data.createStringArray();
				OnReportFunctionCall(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_reportOpenFileDirs: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// A null list sent through writeStringList comes back here as null.
				List<String> _arg1 = data.createStringArrayList();
				reportOpenFileDirs(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not listed above go to Binder's own handling, which returns false for codes it
			// does not know.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side for a remote binder. Each method obtains a request and a reply parcel,
		 * writes the token and the arguments in the order onTransact reads them, and transacts
		 * with flags 0 so the call blocks for the reply. It then rethrows any remote exception
		 * through readException, reads the result, and recycles both parcels in finally.
		 */
		private static class Proxy implements IHIPSController {
			/**
			 * The remote binder; the Proxy keeps no other state.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				// Returns the remote binder rather than this wrapper, so it can be passed on to
				// other processes.
				return mRemote;
			}

			public byte[] getGlobalConfig() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token must come first, because enforceInterface in onTransact reads it
					// before any argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					// Blocks until the other side's onTransact returns. If that process has died,
					// transact throws DeadObjectException, a RemoteException.
					mRemote.transact(TRANSACTION_getGlobalConfig, _data, _reply, 0);
					// Throws here if the stub side wrote an exception instead of writeNoException.
					// Otherwise it consumes the header so that the result can be read next.
					_reply.readException();
					// createByteArray copies the bytes into a new array before the finally block
					// recycles the parcels.
					return _reply.createByteArray();
				} finally {
					// The reply and then the request are recycled even when transact or
					// readException throws, which returns both parcels to the pool.
					_reply.recycle();
					_data.recycle();
				}
			}

			public List<byte[]> getPackageConfig(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_getPackageConfig, _data, _reply, 0);
					_reply.readException();
					// readArrayList returns an untyped ArrayList holding whatever the stub's
					// writeList wrote, and it is taken as byte arrays without a check. The class
					// loader matters only for Parcelable or Serializable elements.
					return _reply.readArrayList(getClass().getClassLoader());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnCall(String packageName, String phoneNumber, int action) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					// phoneNumber may be null; the stub's readString returns it as null.
					_data.writeString(phoneNumber);
					_data.writeInt(action);
					mRemote.transact(TRANSACTION_OnCall, _data, _reply, 0);
					_reply.readException();
					// Any nonzero int in the reply counts as allowed.
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnCall2(String packageName, String phoneNumber, int action) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeString(phoneNumber);
					_data.writeInt(action);
					// This is the same parcel layout as OnCall; only this transaction code routes
					// it to OnCall2.
					mRemote.transact(TRANSACTION_OnCall2, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnAccessContentProvider(String packageName, int permission, boolean isQuery) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeInt(permission);
					// The boolean travels as an int, 1 or 0, which the stub turns back into a
					// boolean with != 0.
					_data.writeInt(isQuery ? 1 : 0);
					mRemote.transact(TRANSACTION_OnAccessContentProvider, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnAnswerRingingCall(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					// Only the package name is sent, as in most of the single-argument methods
					// below; the transaction code alone identifies the guarded call.
					mRemote.transact(TRANSACTION_OnAnswerRingingCall, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnCancelMissedCallsNotification(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnCancelMissedCallsNotification, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnEndCall(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnEndCall, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnSilenceRingerMode(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnSilenceRingerMode, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnSetAudioMode(String packageName, int audioMode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeInt(audioMode);
					mRemote.transact(TRANSACTION_OnSetAudioMode, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnGenericAudioAPICall(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnGenericAudioAPICall, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnGenericAudioStreamAPICall(String packageName, int streamType) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeInt(streamType);
					mRemote.transact(TRANSACTION_OnGenericAudioStreamAPICall, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnGetCallState(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnGetCallState, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnGetCellLocation(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnGetCellLocation, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnGetDeviceSvn(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnGetDeviceSvn, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnGetIccSerialNumber(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnGetIccSerialNumber, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnGetSubscriberId(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnGetSubscriberId, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnGetLine1Number(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnGetLine1Number, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnGetDeviceId(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnGetDeviceId, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnGenericLocationAPICall(String packageName, String provider) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					// provider may be null; writeString accepts null and the stub reads it back as
					// null.
					_data.writeString(provider);
					mRemote.transact(TRANSACTION_OnGenericLocationAPICall, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnListen(String packageName, int significantEvent) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeInt(significantEvent);
					mRemote.transact(TRANSACTION_OnListen, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnNetworkEvent(String packageName, int netType, int eventType, int role, int protocol, byte[] srcAddr, int srcPort, byte[] dstAddr, int dstPort, byte[] dummy) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeInt(netType);
					_data.writeInt(eventType);
					_data.writeInt(role);
					_data.writeInt(protocol);
					// Each byte array is written as a length and then its bytes, with length -1
					// for null, so the ports written between the arrays stay aligned on the stub
					// side.
					_data.writeByteArray(srcAddr);
					_data.writeInt(srcPort);
					_data.writeByteArray(dstAddr);
					_data.writeInt(dstPort);
					_data.writeByteArray(dummy);
					mRemote.transact(TRANSACTION_OnNetworkEvent, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnGenericMultimediaAPICall(String packageName, int mediaType, int audioSource, int videoSource) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeInt(mediaType);
					_data.writeInt(audioSource);
					_data.writeInt(videoSource);
					mRemote.transact(TRANSACTION_OnGenericMultimediaAPICall, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnSendData(String packageName, String destinationAddress, String scAddress, int destinationPort, byte[] data, int requestCode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeString(destinationAddress);
					_data.writeString(scAddress);
					_data.writeInt(destinationPort);
					// data is written between the port and the request code, which is the order
					// the stub's OnSendData case expects.
					_data.writeByteArray(data);
					_data.writeInt(requestCode);
					mRemote.transact(TRANSACTION_OnSendData, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnSendMultipartText(String packageName, String destinationAddress, String scAddress, String text, int reqCode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeString(destinationAddress);
					_data.writeString(scAddress);
					// The whole text goes as one string. OnSendText uses exactly the same layout,
					// and only the transaction code differs.
					_data.writeString(text);
					_data.writeInt(reqCode);
					mRemote.transact(TRANSACTION_OnSendMultipartText, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnSendRawPdu(String packageName, byte[] pdu, byte[] raw, int requestCode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeByteArray(pdu);
					// pdu and raw are written back to back; a null in either arrives as null.
					_data.writeByteArray(raw);
					_data.writeInt(requestCode);
					mRemote.transact(TRANSACTION_OnSendRawPdu, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnSendText(String packageName, String destinationAddress, String scAddress, String text, int reqCode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeString(destinationAddress);
					_data.writeString(scAddress);
					_data.writeString(text);
					_data.writeInt(reqCode);
					mRemote.transact(TRANSACTION_OnSendText, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnSendMMS(String packageName, Intent intent) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					// Presence flag: 1 is followed by the Intent's own fields, and 0 alone stands
					// for null. The stub reads the flag first to decide whether to call
					// Intent.CREATOR.
					if (intent != null) {
						_data.writeInt(1);
						intent.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_OnSendMMS, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnSetBluetoothEnabled(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnSetBluetoothEnabled, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnSetMobileDataEnabled(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnSetMobileDataEnabled, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnSetWifiEnabled(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnSetWifiEnabled, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean onDisableKeyguard(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_onDisableKeyguard, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean OnDPI_SendMMS(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(TRANSACTION_OnDPI_SendMMS, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void OnNewNotification(String packageName, NotificationRecord nr) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					// The NotificationRecord uses the same flag-then-fields layout as the Intent
					// in OnSendMMS.
					if (nr != null) {
						_data.writeInt(1);
						nr.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// No result follows, but the call still waits for the reply, so a remote
					// exception can surface through readException.
					mRemote.transact(TRANSACTION_OnNewNotification, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestAdBlockConfigChange(String packageName, int saId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeInt(saId);
					mRemote.transact(TRANSACTION_requestAdBlockConfigChange, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void requestCancelNotification(String packageName, int id, String tag) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeInt(id);
					// tag may be null; it is written after the id, in the order the stub reads
					// them.
					_data.writeString(tag);
					mRemote.transact(TRANSACTION_requestCancelNotification, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void OnReportFunctionCall(int uid, int pid, int tid, String processName, String threadName, String packageName, String trace, int event, String[] eventData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// This is the only request that does not start with the package name: uid, pid
					// and tid come first, and the package name is the sixth value written.
					_data.writeInt(uid);
					_data.writeInt(pid);
					_data.writeInt(tid);
					_data.writeString(processName);
					_data.writeString(threadName);
					_data.writeString(packageName);
					_data.writeString(trace);
					_data.writeInt(event);
					// A null eventData array is written with length -1 and read back as null by
					// createStringArray.
					_data.writeStringArray(eventData);
					mRemote.transact(TRANSACTION_OnReportFunctionCall, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void reportOpenFileDirs(String packageName, List<String> paths) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					// writeStringList writes the count and then each string. A null list is
					// written as -1, and the stub's createStringArrayList gives null.
					_data.writeStringList(paths);
					mRemote.transact(TRANSACTION_reportOpenFileDirs, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		/**
		 * Codes start at FIRST_CALL_TRANSACTION (1) and rise by one per method, so getGlobalConfig
		 * is 1 and OnCall is 3. Stub and Proxy both use these numbers and must agree on them, and
		 * inserting a method shifts every code after it.
		 */
		static final int TRANSACTION_getGlobalConfig = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getPackageConfig = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_OnCall = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_OnCall2 = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_OnAccessContentProvider = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_OnAnswerRingingCall = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_OnCancelMissedCallsNotification = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_OnEndCall = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_OnSilenceRingerMode = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_OnSetAudioMode = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_OnGenericAudioAPICall = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_OnGenericAudioStreamAPICall = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_OnGetCallState = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_OnGetCellLocation = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_OnGetDeviceSvn = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_OnGetIccSerialNumber = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_OnGetSubscriberId = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_OnGetLine1Number = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_OnGetDeviceId = IBinder.FIRST_CALL_TRANSACTION + 18;
		static final int TRANSACTION_OnGenericLocationAPICall = IBinder.FIRST_CALL_TRANSACTION + 19;
		static final int TRANSACTION_OnListen = IBinder.FIRST_CALL_TRANSACTION + 20;
		static final int TRANSACTION_OnNetworkEvent = IBinder.FIRST_CALL_TRANSACTION + 21;
		static final int TRANSACTION_OnGenericMultimediaAPICall = IBinder.FIRST_CALL_TRANSACTION + 22;
		static final int TRANSACTION_OnSendData = IBinder.FIRST_CALL_TRANSACTION + 23;
		static final int TRANSACTION_OnSendMultipartText = IBinder.FIRST_CALL_TRANSACTION + 24;
		static final int TRANSACTION_OnSendRawPdu = IBinder.FIRST_CALL_TRANSACTION + 25;
		static final int TRANSACTION_OnSendText = IBinder.FIRST_CALL_TRANSACTION + 26;
		static final int TRANSACTION_OnSendMMS = IBinder.FIRST_CALL_TRANSACTION + 27;
		static final int TRANSACTION_OnSetBluetoothEnabled = IBinder.FIRST_CALL_TRANSACTION + 28;
		static final int TRANSACTION_OnSetMobileDataEnabled = IBinder.FIRST_CALL_TRANSACTION + 29;
		static final int TRANSACTION_OnSetWifiEnabled = IBinder.FIRST_CALL_TRANSACTION + 30;
		static final int TRANSACTION_onDisableKeyguard = IBinder.FIRST_CALL_TRANSACTION + 31;
		static final int TRANSACTION_OnDPI_SendMMS = IBinder.FIRST_CALL_TRANSACTION + 32;
		static final int TRANSACTION_OnNewNotification = IBinder.FIRST_CALL_TRANSACTION + 33;
		static final int TRANSACTION_requestAdBlockConfigChange = IBinder.FIRST_CALL_TRANSACTION + 34;
		static final int TRANSACTION_requestCancelNotification = IBinder.FIRST_CALL_TRANSACTION + 35;
		static final int TRANSACTION_OnReportFunctionCall = IBinder.FIRST_CALL_TRANSACTION + 36;
		/**
		 * The last code is FIRST_CALL_TRANSACTION + 37, that is 38, far below
		 * LAST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_reportOpenFileDirs = IBinder.FIRST_CALL_TRANSACTION + 37;
	}

	/**
	 * The global configuration as bytes that this interface passes through without reading;
	 * through a Proxy, a null result stays null.
	 */
	public byte[] getGlobalConfig() throws RemoteException;

	/**
	 * One byte array per list element for the given package; through a Proxy the list may come
	 * back null.
	 */
	public List<byte[]> getPackageConfig(String packageName) throws RemoteException;

	public boolean OnCall(String packageName, String phoneNumber, int action) throws RemoteException;

	public boolean OnCall2(String packageName, String phoneNumber, int action) throws RemoteException;

	public boolean OnAccessContentProvider(String packageName, int permission, boolean isQuery) throws RemoteException;

	public boolean OnAnswerRingingCall(String packageName) throws RemoteException;

	public boolean OnCancelMissedCallsNotification(String packageName) throws RemoteException;

	public boolean OnEndCall(String packageName) throws RemoteException;

	public boolean OnSilenceRingerMode(String packageName) throws RemoteException;

	public boolean OnSetAudioMode(String packageName, int audioMode) throws RemoteException;

	public boolean OnGenericAudioAPICall(String packageName) throws RemoteException;

	public boolean OnGenericAudioStreamAPICall(String packageName, int streamType) throws RemoteException;

	public boolean OnGetCallState(String packageName) throws RemoteException;

	public boolean OnGetCellLocation(String packageName) throws RemoteException;

	public boolean OnGetDeviceSvn(String packageName) throws RemoteException;

	public boolean OnGetIccSerialNumber(String packageName) throws RemoteException;

	public boolean OnGetSubscriberId(String packageName) throws RemoteException;

	public boolean OnGetLine1Number(String packageName) throws RemoteException;

	public boolean OnGetDeviceId(String packageName) throws RemoteException;

	public boolean OnGenericLocationAPICall(String packageName, String provider) throws RemoteException;

	public boolean OnListen(String packageName, int significantEvent) throws RemoteException;

	/**
	 * Any of the three byte arrays may be null; each keeps its position in the parcel either way.
	 */
	public boolean OnNetworkEvent(String packageName, int netType, int eventType, int role, int protocol, byte[] srcAddr, int srcPort, byte[] dstAddr, int dstPort, byte[] dummy) throws RemoteException;

	public boolean OnGenericMultimediaAPICall(String packageName, int mediaType, int audioSource, int videoSource) throws RemoteException;

	public boolean OnSendData(String packageName, String destinationAddress, String scAddress, int destinationPort, byte[] data, int requestCode) throws RemoteException;

	public boolean OnSendMultipartText(String packageName, String destinationAddress, String scAddress, String text, int reqCode) throws RemoteException;

	public boolean OnSendRawPdu(String packageName, byte[] pdu, byte[] raw, int requestCode) throws RemoteException;

	public boolean OnSendText(String packageName, String destinationAddress, String scAddress, String text, int reqCode) throws RemoteException;

	/**
	 * intent may be null; Proxy and Stub carry a null as a 0 flag.
	 */
	public boolean OnSendMMS(String packageName, Intent intent) throws RemoteException;

	public boolean OnSetBluetoothEnabled(String packageName) throws RemoteException;

	public boolean OnSetMobileDataEnabled(String packageName) throws RemoteException;

	public boolean OnSetWifiEnabled(String packageName) throws RemoteException;

	public boolean onDisableKeyguard(String packageName) throws RemoteException;

	public boolean OnDPI_SendMMS(String packageName) throws RemoteException;

	/**
	 * A report, not a verdict; nr may be null and is carried behind a presence flag.
	 */
	public void OnNewNotification(String packageName, NotificationRecord nr) throws RemoteException;

	public void requestAdBlockConfigChange(String packageName, int saId) throws RemoteException;

	public void requestCancelNotification(String packageName, int id, String tag) throws RemoteException;

	/**
	 * The only method whose ids come before the package name; eventData may be null.
	 */
	public void OnReportFunctionCall(int uid, int pid, int tid, String processName, String threadName, String packageName, String trace, int event, String[] eventData) throws RemoteException;

	/**
	 * paths may be null or empty; it is sent as a string list and rebuilt on the other side.
	 */
	public void reportOpenFileDirs(String packageName, List<String> paths) throws RemoteException;

}
