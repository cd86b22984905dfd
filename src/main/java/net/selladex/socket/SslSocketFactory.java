/*
 * Adapts an SSLContext to the SocketFactory interface by passing each createSocket overload, with
 * the same arguments, to the context's SSL socket factory, so callers that accept a plain
 * SocketFactory get TLS sockets.
 */
package net.selladex.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

public class SslSocketFactory extends SocketFactory {
	private final SSLContext sslContext;
	
	public SslSocketFactory(SSLContext sslContext) {
		this.sslContext = sslContext;
	}
	
	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket, which the caller must connect before any handshake can
		// start.
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return sslContext.getSocketFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port)
			throws IOException {
		return sslContext.getSocketFactory().createSocket(address, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException {
		return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
	}

}
