/*
 * Declares a client-side connection. The caller sets host, port, security flag, timeout and net
 * connection, calls connect(), and then reaches the transport through getSession().
 */
package com.lanteza.wms.transport.model;

import com.lanteza.wms.netconnection.INetConnection;

public abstract interface IConnectionConnection
{

    /**
     * The boolean result reports whether the connection was made, so callers should check it
     * before using getSession().
     */
    public abstract boolean connect();

    public abstract void disconnect();

    public abstract String getHost();

    public abstract IConnectionSession getSession();

    public abstract INetConnection getNetConnection();

    public abstract boolean isSecure();

    public abstract void setHost(String host);

    public abstract void setPort(int port);

    public abstract void setSecure(boolean secure);

    public abstract void setNetConnection(INetConnection nc);

    public abstract int getPort();

    public abstract int getConnectTimeout();

    public abstract void setConnectTimeout(int value);

    /**
     * The registered listener receives the lifecycle events declared by IConnectionActionNotify.
     */
    public abstract void setActionListener(IConnectionActionNotify listener);

}
