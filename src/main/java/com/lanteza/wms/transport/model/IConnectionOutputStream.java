/*
 * Lets code that holds an output stream read its protocol code and WOWZ session.
 */
package com.lanteza.wms.transport.model;

import com.lanteza.wms.protocol.wowz.WOWZSession;

public abstract interface IConnectionOutputStream
{
  public abstract int getProtocol();
  
  public abstract WOWZSession getWOWZSession();
}
