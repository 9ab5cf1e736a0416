package compat;

import java.util.List;

import javax.net.ssl.SSLSocket;

import http.HttpProtocol;

/**
 * getSelectedProtocol may return null, as DelegatingSocketAdapter does without a delegate.
 */
public interface SocketAdapter {
   boolean isSupported();

   boolean matchesSocket(SSLSocket sslSocket);

   void configureSocket(SSLSocket sslSocket, String hostname, List<? extends HttpProtocol> protocols);

   String getSelectedProtocol(SSLSocket sslSocket);
}
