/*
 * Wraps one socket to the service with either a buffered reader and writer pair or raw streams,
 * chosen by the constructor, and the getters for the other kind throw. isServing reports whether
 * the socket is open and the connection is still functional; the pool replaces a connection when
 * this is false. markNotFunctional tolerates one failure: with MAX_FAILURS_ALLOWED at 1, the
 * second call closes the socket. markForReinitiation closes the socket at once.
 */
package com.calrovio.hplus.data.blacklist;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ServiceConnection {

	private Socket socket;
	private BufferedWriter writer;
	private BufferedReader reader;
	private InputStream inputStream;
	private OutputStream outputStream;
	public static final int READER_WRITER = 0, STREAM_IO = 1;
	
	public static final int MAX_FAILURS_ALLOWED = 1;

	private int connectionType;
	private  int numberofFailures = 0;
	private boolean functional = true;

	public ServiceConnection(Socket socket, BufferedReader reader, BufferedWriter writer) {
		this.socket = socket;
		this.reader = reader;
		this.writer = writer;
		this.connectionType = READER_WRITER;
	}

	public ServiceConnection(Socket socket, InputStream input, OutputStream output) {
		this.socket = socket;
		this.inputStream = input;
		this.outputStream = output;
		this.connectionType = STREAM_IO;
	}

	/**
	 * Use this method only if @connectionType is READER_WRITER
	 * 
	 */
	public BufferedReader getReader() {
		if (connectionType == READER_WRITER) {
			return reader;
		}
		throw new RuntimeException("Not valid connection type !!");
	}

	/**
	 * Use this method only if @connectionType is READER_WRITER
	 * 
	 */
	public BufferedWriter getWriter() {
		if (connectionType == READER_WRITER) {
			return writer;
		}
		throw new RuntimeException("Not valid connection type !!");
	}

	/**
	 * Use this method only if @connectionType is STREAM_IO
	 * 
	 */

	public InputStream getInputStream() {
		if (connectionType == STREAM_IO) {
			return inputStream;
		}
		throw new RuntimeException("Not valid connection type !!");
	}

	/**
	 * Use this method only if @connectionType is STREAM_IO
	 * 
	 */
	public OutputStream getOutputStream() {
		if (connectionType == STREAM_IO) {
			return outputStream;
		}
		throw new RuntimeException("Not valid connection type !!");
	}
	
	public boolean isServing() {
		// A socket that never connected, or that either mark method has closed, makes this return
		// false.
		return socket.isConnected() && !socket.isClosed() && functional;
	}
	
	public void markForReinitiation() {
		try {
			socket.close();
		} catch (Exception e) {
		}
		functional = false;
	}

	public void markNotFunctional() {
		numberofFailures++;
		// The counter is never reset, so failures add up over the connection's whole life.
		if (numberofFailures > MAX_FAILURS_ALLOWED) {
			try {
				socket.close();
			} catch (Exception e) {
			}
			functional = false;
		}
	}
}
