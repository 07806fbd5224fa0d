/*
 * Keeps a fixed array of ServiceConnections to one address and port and hands them out
 * round-robin. The constructors open every connection up front through the ServiceClient and apply
 * the read timeout when it is positive. If any connection fails, the ones already made are closed
 * and ServiceException is thrown. getService moves the shared position forward and replaces a
 * connection that is no longer serving. initializeConnection(ServiceConnection) lets a caller swap
 * in a fresh connection for one it found broken.
 */
package com.calrovio.hplus.data.blacklist;

import java.net.Socket;

public class ServiceConnectionPool {
	private static final int NUM_CONNECTIONS = 10;

	private String ipAddress;
	private int port;
	private int numberofConnections;
	private ServiceClient serviceClient;
	/**
	 * Starts at -1 so that the first getService call uses slot 0.
	 */
	private int currentPos = -1;
	private ServiceConnection[] connectionPool = null;
	private int timeout;

	public ServiceConnectionPool(String address, int port, ServiceClient client, int numberofConnections) throws ServiceException {
		ipAddress = address;
		this.port = port;
		this.numberofConnections = numberofConnections;
		this.timeout = 0;
		this.serviceClient = client;
		initializeConnections();
	}
	
	public ServiceConnectionPool(String address, int port, ServiceClient client, int numberofConnections,int timeout) throws ServiceException {
		ipAddress = address;
		this.port = port;
		this.numberofConnections = numberofConnections;
		this.serviceClient = client;
		this.timeout = timeout;
		initializeConnections();
	}

	private void initializeConnections() throws ServiceException {
		if (connectionPool != null) {
			return;
		}
		connectionPool = new ServiceConnection[numberofConnections];
		Socket socket = null;

		try {

			for (int i = 0; i < numberofConnections; i++) {
				socket = new Socket(ipAddress, port);
				if(timeout >0){
					socket.setSoTimeout(timeout);
				}
				ServiceConnection serviceConnection = serviceClient.initializeConnection(socket);
				connectionPool[i] = serviceConnection;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Stops at the first empty slot, which is the slot whose setup failed.
			for (int i = 0; i < numberofConnections && connectionPool[i] != null; i++) {
				connectionPool[i].markForReinitiation();
			}
			// Also closes the most recently opened socket, which may not have reached the pool
			// yet.
			try { if (socket != null) socket.close(); } catch (Exception ex) {}
			throw new ServiceException("Could not initialize some of required connections to server !!");
		}
	}

	private ServiceConnection initializeConnection(int pos) throws ServiceException {
		try {
			Socket socket = new Socket(ipAddress, port);
			if(timeout >0){
				socket.setSoTimeout(timeout);
			}
			ServiceConnection serviceConnection = serviceClient.initializeConnection(socket);
			connectionPool[pos] = serviceConnection;
			return serviceConnection;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException("Could not initialize some of required connections to server !!");
		}
	}

	public ServiceConnection initializeConnection(ServiceConnection connection) throws ServiceException {
		int pos = -1;
		for (int i = 0; i < numberofConnections; i++) {
			// Compares by identity, so the argument must be the exact object held in the pool;
			// otherwise null is returned and nothing is reopened.
			if (connectionPool[i] == connection) {
				pos = i;
				break;
			}
		}
		if (pos < 0) {
			BlackListProcessor.log("Could not determine the position for " + connection, getClass().getSimpleName());
			return null;
		}
		try {
			Socket socket = new Socket(ipAddress, port);
			if(timeout >0){
				socket.setSoTimeout(timeout);
			}
			ServiceConnection serviceConnection = serviceClient.initializeConnection(socket);
			connectionPool[pos] = serviceConnection;
			return serviceConnection;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException("Could not initialize some of required connections to server !!");
		}
	}

	public ServiceConnectionPool(String address, int port, ServiceClient client) throws ServiceException {
		this(address, port, client, NUM_CONNECTIONS);
	}
	
	/**
	 * Applies only to sockets opened after this call; existing connections keep their timeout.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public synchronized ServiceConnection getService() {
		// With 10 connections, positions run 0 to 9 and then wrap to 0. Synchronization gives
		// concurrent callers distinct successive slots. A failed reopen is printed and null is
		// returned, so callers must handle null.
		int pos = currentPos = (currentPos + 1) % numberofConnections;
		ServiceConnection service = connectionPool[pos];
		try {
			if (!service.isServing()) {
				service = initializeConnection(pos);
			}
			return service;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
