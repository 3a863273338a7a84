package com.teltario.linkrim.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;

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
		int flags = 0;
		Parcel p1 = Parcel.obtain();
		Parcel p2 = Parcel.obtain();
		try {
			p1.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			if (event != null) {
				p1.writeInt(1);
				event.writeToParcel(p1, 0);
			} else {
				p1.writeInt(0);
			}

			p1.writeInt(mode);
			this.remote.transact(3, p1, p2, flags);
			p2.readException();
		} finally {
			p2.recycle();
			p1.recycle();
		}
	}
	
	@Override
	public void releaseResources() throws RemoteException {
		int flags = 0;
		Parcel p1 = Parcel.obtain();
		Parcel p2 = Parcel.obtain();
		try {
			p1.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			this.remote.transact(6, p1, p2, flags);
			p2.readException();
		} finally {
			p2.recycle();
			p1.recycle();
		}
	}
	
	@Override
	public void setMode(int action) throws RemoteException  {
		int flags = 0;
		Parcel p1 = Parcel.obtain();
		Parcel p2 = Parcel.obtain();
		try {
			p1.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			p1.writeInt(action);
			this.remote.transact(8, p1, p2, flags);
			p2.readException();
		} finally {
			p2.recycle();
			p1.recycle();
		}
	}
	
	@Override
	public void setBooleanOption(String key, boolean mode)
			throws RemoteException {
		int value = 0;
		Parcel p1 = Parcel.obtain();
		Parcel p2 = Parcel.obtain();
		try {
			p1.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			p1.writeString(key);
			if (mode == true) {
				value = 1;
			}
			p1.writeInt(value);
			this.remote.transact(2, p1, p2, 0);
			p2.readException();
		} finally {
			p2.recycle();
			p1.recycle();
		}
	}
	
	@Override
	public void freezeRotation(int rotation) throws RemoteException {
		int flags = 0;
		Parcel p1 = Parcel.obtain();
		Parcel p2 = Parcel.obtain();
		try {
			p1.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			p1.writeInt(rotation);
			this.remote.transact(4, p1, p2, flags);
			p2.readException();
		} finally {
			p2.recycle();
			p1.recycle();
		}
	}
	
	@Override
	public int getSupportedFeatures() throws RemoteException {
		int result = 0;
		Parcel p1 = Parcel.obtain();
		Parcel p2 = Parcel.obtain();
		try {
			p1.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			this.remote.transact(1, p1, p2, 0);
			p2.readException();
			result = p2.readInt();
		} finally {
			p2.recycle();
			p1.recycle();
		}

		return result;
	}
	
	@Override
	public String getProperty(String key) throws RemoteException {
		String result = null;
		Parcel p1 = Parcel.obtain();
		Parcel p2 = Parcel.obtain();
		try {
			p1.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			p1.writeString(key);
			
			this.remote.transact(7, p1, p2, 0);
			p2.readException();
			result = p2.readString();
		} finally {
			p2.recycle();
			p1.recycle();
		}

		return result;
	}
	
	@Override
	public void thawRotation() throws RemoteException {
		int flags = 0;
		Parcel p1 = Parcel.obtain();
		Parcel p2 = Parcel.obtain();
		try {
			p1.writeInterfaceToken("com.teltario.linkrim.service.IPCLinkManager");
			this.remote.transact(5, p1, p2, flags);
			p2.readException();
		} finally {
			p2.recycle();
			p1.recycle();
		}

	}
}
