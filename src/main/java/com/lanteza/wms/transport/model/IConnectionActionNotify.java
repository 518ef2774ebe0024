/*
 * Declares lifecycle callbacks for a connection: session creation, connect, disconnect and session
 * destruction, each given both the transport session and its net connection.
 */
package com.lanteza.wms.transport.model;

import com.lanteza.wms.netconnection.INetConnection;

public abstract interface IConnectionActionNotify
{
  /**
   * Each callback receives the same pair of objects, so an implementer can relate transport-level
   * state to the higher-level connection.
   */
  public abstract void onSessionCreate(IConnectionSession session, INetConnection connectionSession)
    ;
  
  public abstract void onConnect(IConnectionSession session, INetConnection connectionSession)
    ;
  
  public abstract void onDisconnect(IConnectionSession session, INetConnection connectionSession)
    ;
  
  public abstract void onSessionDestroy(IConnectionSession session, INetConnection connectionSession)
    ;
}
