package com.teltario.linkrim.ipc;

import android.os.IInterface;
import android.os.RemoteException;
import android.view.InputEvent;

public abstract interface IPCLinkManager
  extends IInterface
{
  public abstract int getSupportedFeatures()
    throws RemoteException;
  
  public abstract void setBooleanOption(String paramString, boolean paramBoolean)
    throws RemoteException;

  public abstract void setMode(int action)
    throws RemoteException;
  
  public abstract void injectInputEvent(InputEvent e, int mode)
    throws RemoteException;
  
  public abstract void freezeRotation(int rotation)
    throws RemoteException;
  
  public abstract void thawRotation()
    throws RemoteException;
  
  public abstract void releaseResources()
    throws RemoteException;
  
  public abstract String getProperty(String property)
    throws RemoteException;
}
