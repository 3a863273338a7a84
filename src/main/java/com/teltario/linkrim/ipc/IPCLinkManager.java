package com.teltario.linkrim.ipc;

import android.os.IInterface;
import android.os.RemoteException;
import android.view.InputEvent;

/**
 * Binder interface. Every method is one transaction whose code and argument order must match in
 * both the proxy and the stub.
 */
public interface IPCLinkManager
  extends IInterface
{
  int getSupportedFeatures()
    throws RemoteException;
  
  void setBooleanOption(String key, boolean enabled)
    throws RemoteException;

  void setMode(int action)
    throws RemoteException;
  
  void injectInputEvent(InputEvent e, int mode)
    throws RemoteException;
  
  void freezeRotation(int rotation)
    throws RemoteException;
  
  void thawRotation()
    throws RemoteException;
  
  void releaseResources()
    throws RemoteException;
  
  String getProperty(String property)
    throws RemoteException;
}
