/*
 * Forwards TLS socket setup and protocol lookup to an adapter that a SocketAdapterFactory builds
 * lazily. The first socket the factory matches creates the delegate, which is cached and reused
 * for later sockets. Until then configureSocket does nothing and getSelectedProtocol returns null.
 */
package compat;

import java.util.List;

import javax.net.ssl.SSLSocket;

import okhttp3.Protocol;

public final class DelegatingSocketAdapter implements SocketAdapter {
   private final SocketAdapterFactory factory;
   private SocketAdapter delegate;

   public DelegatingSocketAdapter(SocketAdapterFactory socketAdapterFactory) {
      this.factory = socketAdapterFactory;
   }

   /**
    * Synchronized so concurrent first calls build only one delegate; once set, it is returned even
    * for sockets the factory would not match.
    */
   private final synchronized SocketAdapter selectDelegate(SSLSocket sslSocket) {
      if(this.delegate == null && this.factory.matchesSocket(sslSocket)) {
         this.delegate = this.factory.createDelegate(sslSocket);
      }

      return this.delegate;
   }

   @Override
   public boolean matchesSocket(SSLSocket sslSocket) {
      return this.factory.matchesSocket(sslSocket);
   }

   @Override
   public void configureSocket(SSLSocket sslSocket, String hostname, List<? extends Protocol> protocols) {
      SocketAdapter adapter = this.selectDelegate(sslSocket);
      if(adapter != null) {
         adapter.configureSocket(sslSocket, hostname, protocols);
      }
   }

   @Override
   public String getSelectedProtocol(SSLSocket sslSocket) {
      SocketAdapter adapter = this.selectDelegate(sslSocket);
      return adapter != null ? adapter.getSelectedProtocol(sslSocket) : null;
   }

   @Override
   public boolean isSupported() {
      return true;
   }

   public interface SocketAdapterFactory {
      boolean matchesSocket(SSLSocket socket);

      SocketAdapter createDelegate(SSLSocket socket);
   }
}
