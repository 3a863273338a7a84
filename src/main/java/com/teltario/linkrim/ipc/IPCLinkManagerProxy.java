package com.teltario.linkrim.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;

/**
 * Client side of the binder interface. Each call is packed into a Parcel and sent with the
 * transaction code the stub switches on.
 */
class IPCLinkManagerProxy implements IPCLinkManager {
	private IBinder remote;

	IPCLinkManagerProxy(IBinder remote) {
		super();
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return this.remote;
	}
	
	@Override
	public void injectInputEvent(InputEvent event, int mode)
			throws RemoteException {
		// Zero flags make the call synchronous, so it waits for the reply and any exception.
		int flags = 0;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// This token must match the descriptor the stub checks with enforceInterface, or the
			// call is rejected.
			data.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			// A leading 1 or 0 says whether an event follows, so a null event can still be sent.
			// The stub reads this flag before the event.
			if (event != null) {
				data.writeInt(1);
				event.writeToParcel(data, 0);
			} else {
				data.writeInt(0);
			}

			// Mode is written after the event, so the stub must read it last.
			data.writeInt(mode);
			this.remote.transact(3, data, reply, flags);
			// Rethrows here any exception the stub wrote into the reply.
			reply.readException();
		} finally {
			// Both parcels go back to the pool even when transact throws.
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public void releaseResources() throws RemoteException {
		int flags = 0;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			this.remote.transact(6, data, reply, flags);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public void setMode(int action) throws RemoteException  {
		int flags = 0;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			data.writeInt(action);
			this.remote.transact(8, data, reply, flags);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public void setBooleanOption(String key, boolean mode)
			throws RemoteException {
		int value = 0;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			data.writeString(key);
			// Booleans travel as int 1 or 0, and the stub treats any nonzero value as true.
			if (mode == true) {
				value = 1;
			}
			data.writeInt(value);
			this.remote.transact(2, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public void freezeRotation(int rotation) throws RemoteException {
		int flags = 0;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			data.writeInt(rotation);
			this.remote.transact(4, data, reply, flags);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public int getSupportedFeatures() throws RemoteException {
		int result = 0;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			this.remote.transact(1, data, reply, 0);
			reply.readException();
			// The result follows the exception header, so it is read only after readException.
			result = reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return result;
	}
	
	@Override
	public String getProperty(String key) throws RemoteException {
		String result = null;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			data.writeString(key);
			
			this.remote.transact(7, data, reply, 0);
			reply.readException();
			result = reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return result;
	}
	
	@Override
	public void thawRotation() throws RemoteException {
		int flags = 0;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			this.remote.transact(5, data, reply, flags);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}

	}
}
