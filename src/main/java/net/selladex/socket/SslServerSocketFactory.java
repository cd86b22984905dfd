/*
 * Adapts an SSLContext to the ServerSocketFactory interface. Every overload creates the socket
 * through the context's SSL server socket factory and then switches it to client mode, so
 * connections it accepts run the TLS handshake as the client side.
 */
package net.selladex.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class SslServerSocketFactory extends ServerSocketFactory {

	private final SSLContext sslContext;

	public SslServerSocketFactory(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	public ServerSocket enableClientMode(ServerSocket socket) {
		// The cast holds for sockets made by an SSLContext server socket factory; a plain
		// ServerSocket passed in throws ClassCastException.
		SSLServerSocket ss = (SSLServerSocket) socket;
		ss.setUseClientMode(true);
		return ss;
	}

	@Override
	public ServerSocket createServerSocket() throws IOException {
		return enableClientMode(sslContext.getServerSocketFactory().createServerSocket());
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return enableClientMode(sslContext.getServerSocketFactory().createServerSocket(port));
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return enableClientMode(sslContext.getServerSocketFactory().createServerSocket(port, backlog));
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress iAddress) throws IOException {
		return enableClientMode(sslContext.getServerSocketFactory().createServerSocket(port, backlog, iAddress));
	}
}
