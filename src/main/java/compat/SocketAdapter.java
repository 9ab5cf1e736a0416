/*
 * Contract for per-socket TLS handling: check that a socket applies, set its hostname and
 * protocols, and read the selected protocol.
 */
package compat;

import java.util.List;

import javax.net.ssl.SSLSocket;

import okhttp3.Protocol;

public interface SocketAdapter {
   boolean isSupported();

   boolean matchesSocket(SSLSocket sslSocket);

   void configureSocket(SSLSocket sslSocket, String hostname, List<? extends Protocol> protocols);

   String getSelectedProtocol(SSLSocket sslSocket);
}
