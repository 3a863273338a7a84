package com.teltario.linkrim.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;

/**
 * Service side. It decodes transactions sent by the proxy and calls the subclass's implementation.
 */
public abstract class IPCLinkManagerStub extends Binder
  implements IPCLinkManager {
	
	/**
	 * Returns null for a null binder and the local object in the same process. Any other binder is
	 * wrapped in a proxy.
	 */
	public static IPCLinkManager asInterface(IBinder obj) {
		IPCLinkManager manager;
		if (obj == null) {
			manager = null;
		} else {
			IInterface local = obj.queryLocalInterface("com.teltario.linkrim.service.IPCLinkManager");
			if ((local == null) || !(local instanceof IPCLinkManager)) {
				manager = new IPCLinkManagerProxy(obj);
			} else {
				manager = (IPCLinkManager) local;
			}
		}

		return manager;
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		throws RemoteException {
		boolean handled = true;
		switch (code) {
			case 1:
			{
				// Rejects any caller whose interface token differs from this descriptor.
				data.enforceInterface("com.teltario.linkrim.service.IPCLinkManager");
				int features = this.getSupportedFeatures();
				// The no-exception header must come before the result, because the proxy calls
				// readException before readInt.
				reply.writeNoException();
				reply.writeInt(features);
				
				break;
			}
			case 2:
			{
				data.enforceInterface("com.teltario.linkrim.service.IPCLinkManager");
				this.setBooleanOption(data.readString(), data.readInt() != 0);
				reply.writeNoException();
				break;
			}
			case 3:
			{
				data.enforceInterface("com.teltario.linkrim.service.IPCLinkManager");
				
				InputEvent event =null;
				// Reads the null flag, then the event, then the mode, in the order the proxy wrote
				// them.
				if (data.readInt() != 0) {
					event = InputEvent.CREATOR.createFromParcel(data);
				}
				this.injectInputEvent(event, data.readInt());
				reply.writeNoException();
				break;
			}
			case 4:
			{
				data.enforceInterface("com.teltario.linkrim.service.IPCLinkManager");
				this.freezeRotation(data.readInt());
				reply.writeNoException();
				break;
			}
			case 5:
			{
				data.enforceInterface("com.teltario.linkrim.service.IPCLinkManager");
				this.thawRotation();
				reply.writeNoException();
				break;
			}
			case 6:
			{
				data.enforceInterface("com.teltario.linkrim.service.IPCLinkManager");
				this.releaseResources();
				reply.writeNoException();
				break;
			}
			case 7:
			{
				data.enforceInterface("com.teltario.linkrim.service.IPCLinkManager");
				String property = this.getProperty(data.readString());
				reply.writeNoException();
				reply.writeString(property);
				break;
			}
			case 8:
			{
				data.enforceInterface("com.teltario.linkrim.service.IPCLinkManager");
				this.setMode(data.readInt());
				reply.writeNoException();
				break;
			}
			// Answers descriptor queries without enforcing the token.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString("com.teltario.linkrim.service.IPCLinkManager");
				break;
			}
			default:
			{
				// Unknown codes fall through to Binder's default handling.
				handled = super.onTransact(code, data, reply, flags);
			}
		}

		return handled;
	}
}
