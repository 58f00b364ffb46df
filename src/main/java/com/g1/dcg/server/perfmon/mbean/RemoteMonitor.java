/*
 * RMI contract that lets the manager switch a monitor on or off, reset it and read its metrics;
 * every call may fail with RemoteException.
 */
package com.g1.dcg.server.perfmon.mbean;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface RemoteMonitor extends Remote {

    public void enable() throws RemoteException;

    public void disable() throws RemoteException;

    public boolean isEnabled() throws RemoteException;

    public void reset() throws RemoteException;

    public List getMonitorMetrics() throws RemoteException;

    public void close() throws RemoteException;
}
