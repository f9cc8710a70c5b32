/*
 * SSLSocketFactory wrapper whose createSocket overloads each ask the wrapped factory for a socket
 * and pass it through enableTls12 before returning it. Both cipher-suite queries go straight to
 * the wrapped factory. Protocols a socket already had stay enabled, because TLS 1.2 is only added
 * to them. The factory keeps no state beyond the wrapped factory.
 */
package global.nature.remo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands out the sockets of the wrapped factory with TLS 1.2 enabled.
 */
public class RemoSSLSocketFactory extends SSLSocketFactory {
  private static final String TLS_1_2 = "TLSv1.2";
  /**
   * Supplies every socket and both cipher-suite lists, and is fixed at construction.
   */
  private final SSLSocketFactory delegate;

  public RemoSSLSocketFactory(SSLSocketFactory delegate) {
    this.delegate = delegate;
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    return enableTls12(delegate.createSocket(s, host, port, autoClose));
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return enableTls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return enableTls12(delegate.createSocket(host, port, localHost, localPort));
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return enableTls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
  }

  /**
   * A socket that is not an SSLSocket is returned unchanged.
   */
  private Socket enableTls12(Socket socket) {
    if (socket instanceof SSLSocket) {
      SSLSocket sslSocket = (SSLSocket) socket;
      // LinkedHashSet keeps the socket's own order and ignores a duplicate, so [TLSv1.2, TLSv1.3]
      // stays as it is while [TLSv1.3] becomes [TLSv1.3, TLSv1.2].
      Set<String> protocols = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
      protocols.add(TLS_1_2);
      sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
    }
    return socket;
  }
}
