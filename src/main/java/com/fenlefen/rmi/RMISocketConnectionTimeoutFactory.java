package com.fenlefen.rmi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * RMI sockets whose connect gives up after the system property rmi.connection.timeout.millis,
 * by default 5000 ms, instead of waiting on an unreachable peer.
 */
public class RMISocketConnectionTimeoutFactory extends RMISocketFactory
{
	private final int timeout = Integer.getInteger("rmi.connection.timeout.millis", 5000);

	public Socket createSocket(String host, int port) throws IOException
	{
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	public ServerSocket createServerSocket(int port) throws IOException
	{
		return new ServerSocket(port);
	}
}
