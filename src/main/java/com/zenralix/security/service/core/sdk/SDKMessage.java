/*
 * The state of the HIPS engine as its loaders and monitor fill it in: whether the core is stopped,
 * the failure code of the last start (0 none) with its detail, whether any loader is supported on
 * this device, and, while the core runs, its loader and system-server binders.
 */
package com.zenralix.security.service.core.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenralix.security.service.core.loader2.internal.ILoaderServiceEx;
import com.zenralix.security.service.core.loader2.internal.ISystemServer;

public class SDKMessage implements Parcelable {
	public static final Parcelable.Creator<SDKMessage> CREATOR = new Parcelable.Creator<SDKMessage>() {
		@Override
		public SDKMessage createFromParcel(Parcel in) {
			SDKMessage msg = new SDKMessage();
			msg.stopped = in.readInt() != 0;
			msg.failure = in.readInt();
			msg.detail = in.readString();
			msg.compatible = in.readInt() != 0;
			msg.loader = ILoaderServiceEx.Stub.asInterface(in.readStrongBinder());
			msg.systemServer = ISystemServer.Stub.asInterface(in.readStrongBinder());
			return msg;
		}

		@Override
		public SDKMessage[] newArray(int size) {
			return new SDKMessage[size];
		}
	};

	private boolean stopped = true;
	private int failure;
	private String detail;
	private boolean compatible;
	public ILoaderServiceEx loader;
	public ISystemServer systemServer;

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public void setFailure(int failure, String detail) {
		this.failure = failure;
		this.detail = detail;
	}

	public void setCompatible(boolean compatible) {
		this.compatible = compatible;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(stopped ? 1 : 0);
		dest.writeInt(failure);
		dest.writeString(detail);
		dest.writeInt(compatible ? 1 : 0);
		dest.writeStrongBinder(loader != null ? loader.asBinder() : null);
		dest.writeStrongBinder(systemServer != null ? systemServer.asBinder() : null);
	}
}
