/*
 * Declares a transport session. It keeps byte counters for the read, written, pending and
 * delivered stages, writes raw bytes, buffers incoming data, and stores a protocol code and WOWZ
 * session.
 */
package com.lanteza.wms.transport.model;

import com.lanteza.wms.protocol.wowz.WOWZSession;

import java.io.OutputStream;

public abstract interface IConnectionSession
{
  public abstract long getBytesWritten();
  
  public abstract long getBytesPendingDelivery();
  
  public abstract long getBytesRead();
  
  public abstract long getBytesDelivered();
  
  public abstract void write(byte[] data);
  
  public abstract void write(byte[] data, int offset, int length);
  
  public abstract void close();
  
  public abstract int getProtocol();
  
  public abstract void setProtocol(int protocol);
  
  public abstract WOWZSession getWowzSession();
  
  public abstract void setWowzSession(WOWZSession session);
  
  public abstract OutputStream getOutputStream();
  
  /**
   * Reads buffered incoming data into the caller's buffer at the given offset, and returns an int,
   * presumably the number of bytes copied.
   */
  public abstract int getData(byte[] buffer, int offset, int length);
  
  /**
   * Reports how much incoming data is buffered, as the method name suggests.
   */
  public abstract int getDataLenth();
}
