/*
 * Opens client sockets and bound server sockets, optionally through an HTTP CONNECT proxy and
 * optionally over TLS. connectTo takes one of four paths: plain direct, plain through the proxy
 * tunnel, TLS direct, or TLS layered over a socket already tunnelled through the proxy. The TLS
 * paths build a context that trusts only the given key store, and the handshake is finished before
 * the socket is returned. createServerSocket uses a TLS factory when a key store is given and the
 * default factory otherwise, then binds to the address.
 */
package kf.util.net;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import kf.util.TextUtil;

import org.apache.log4j.Logger;

public class SocketUtil {

	private final static Logger logger = Logger.getLogger(SocketUtil.class);

	public static Socket connectTo(Address server) throws IOException{
		return connectTo(server, null, null);
	}

	public static Socket connectTo(Address server, Address proxy) throws IOException{
		return connectTo(server, proxy, null);
	}

	/**
	 * serverCert serves as the trust store for the server's certificate chain, and null means no
	 * TLS. For example, a proxy with a null serverCert gives a plain socket to the proxy whose
	 * tunnel to server is already open.
	 */
	public static Socket connectTo(Address server, Address proxy, KeyStore serverCert) throws IOException{
		logger.info("ENTER : " + TextUtil.logFormat(server, proxy, serverCert));
		Socket result;
		if(serverCert == null){
			if(proxy == null){
				result = connectDirect(server);
			}else{
				result = connectDirect(proxy);
				negotiateWithProxy(result, server);
			}
		}else{
			SSLContext context = createTrustSslContext(serverCert);
			SSLSocketFactory ssf = context.getSocketFactory();
			if(proxy == null){
				result = connectDirect(ssf, server);
			}else{
				Socket sockProxy = connectDirect(proxy);
				negotiateWithProxy(sockProxy, server);
				// The TLS socket wraps the tunnelled proxy socket, using server's host and port
				// for the session; true makes closing the TLS socket also close the proxy socket.
				result = ssf.createSocket(sockProxy, server.host, server.port, true);
			}
			// The handshake runs here so that certificate and protocol errors appear at connect
			// time rather than on first read or write; on failure the socket is closed before
			// rethrowing.
			try{
				((SSLSocket)result).startHandshake();
			}catch(IOException e){
				result.close();
				throw e;
			}
		}
		logger.info("EXIT : " + result);
		return result;
	}

	/**
	 * The socket is created unbound and then bound; pass is read only when serverKey is non-null
	 * and must then be non-null.
	 */
	public static ServerSocket createServerSocket(Address server, KeyStore serverKey, String pass) throws IOException{
		logger.info("ENTER : " + TextUtil.logFormat(server, serverKey));
		ServerSocket result;
		if(serverKey == null){
			ServerSocketFactory sf = ServerSocketFactory.getDefault();
			result = sf.createServerSocket();
		}else{
			SSLContext context = createKeySslContext(serverKey, pass);
			SSLServerSocketFactory ssf = context.getServerSocketFactory();
			result = ssf.createServerSocket();
		}
		result.bind(new InetSocketAddress(server.host, server.port));
		logger.info("EXIT : " + result);
		return result;
	}

	private static Socket connectDirect(SocketFactory sf, Address to) throws IOException{
		Socket sock = sf.createSocket();
		// The 20000 ms timeout limits only the connect, not later reads.
		sock.connect(new InetSocketAddress(to.host, to.port), 20000);
		return sock;
	}

	private static Socket connectDirect(Address to) throws IOException{
		return connectDirect(SocketFactory.getDefault(), to);
	}

	/**
	 * Sends CONNECT using addr's string form as the target, checks for the proxy's success status,
	 * then reads up to the end of the headers so that the socket is left at the start of the
	 * tunnelled data.
	 */
	private static void negotiateWithProxy(Socket sock, Address addr) throws IOException{
		try{
			Writer writer = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
			writer.write(String.format("CONNECT %s HTTP/1.0\r\n\r\n", addr));
			writer.flush();

			// DataInputStream reads the lines a byte at a time, so the bytes after the headers stay
			// in the socket for the caller.
			DataInputStream reader = new DataInputStream(sock.getInputStream());
			String line = reader.readLine();
			// Only a status line containing this exact text is accepted; on failure the catch below
			// closes the socket before the exception goes on.
			if (line == null || line.indexOf("200 Connection established") == -1) {
				throw new IOException("error response : " + line);
			}
			// skip the remaining response headers up to the blank line
			while(true){
				line = reader.readLine();
				if(line == null) break;
				// Trimming lets a whitespace-only line also end the headers.
				line = line.trim();
				if(line.equals("")) break;
			}
		}catch(IOException e){
			sock.close();
			throw e;
		}
	}

	/**
	 * No key managers are given, so no client certificate is offered; the null random source lets
	 * the default be used.
	 */
	private static SSLContext createTrustSslContext(KeyStore cert) throws IOException{
		try{
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		    tmf.init(cert);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			return context;
		}catch(Exception e){
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			logger.warn("keystore error occurred", e);
			throw new IOException(e.toString());
		}
	}

	/**
	 * Supplies the server's own key and certificate from the store, with default trust managers;
	 * pass must be non-null and open the keys.
	 */
	private static SSLContext createKeySslContext(KeyStore key, String pass) throws IOException{
		try{
		    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		    kmf.init(key, pass.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		}catch(Exception e){
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			logger.warn("keystore error occurred", e);
			throw new IOException(e.toString());
		}
	}
}
