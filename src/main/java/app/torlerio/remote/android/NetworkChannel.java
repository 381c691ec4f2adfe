/*
 * Connects to a peer's IPv6 address over TCP and wraps the socket as a channel for framed messages
 * and raw bytes. When the peer has a Network, the socket is created by that network's factory;
 * otherwise the default factory is used. openPlain returns the connected socket as it is. openTls
 * layers a TLS 1.2 client handshake over the same socket and records a hash of the peer
 * certificate's public key. Afterwards callers exchange frames through RemoteProtocol with send
 * and receive, move raw bytes with writeBytes and readExactly, and finish with close.
 */
package app.torlerio.remote.android;

import android.net.Network;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.util.EnumSet;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

final class NetworkChannel implements Closeable {
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    /**
     * Null for plain channels; for TLS channels it holds the hash taken during the handshake.
     */
    private final byte[] peerPublicKeyHash;

    private NetworkChannel(Socket socket, byte[] peerPublicKeyHash) throws IOException {
        this.socket = socket;
        this.peerPublicKeyHash = peerPublicKeyHash;
        // The streams are created once and shared by the frame methods and the raw byte methods.
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
    }

    static NetworkChannel openPlain(
            RemotePeer peer,
            int port,
            int connectTimeoutMillis
    ) throws IOException {
        Socket socket = openBoundSocket(
                peer.network(),
                peer.address(),
                port,
                connectTimeoutMillis
        );
        return new NetworkChannel(socket, null);
    }

    static NetworkChannel openTls(
            RemotePeer peer,
            int port,
            IdentityStore.LocalIdentity identity,
            int connectTimeoutMillis
    ) throws Exception {
        Socket plainSocket = openBoundSocket(
                peer.network(),
                peer.address(),
                port,
                connectTimeoutMillis
        );
        try {
            // With autoClose true, closing the TLS socket also closes plainSocket; the host string
            // is the peer's textual IPv6 address.
            SSLSocket tlsSocket = (SSLSocket) identity.context().getSocketFactory()
                    .createSocket(plainSocket, peer.address().getHostAddress(), port, true);
            tlsSocket.setUseClientMode(true);
            tlsSocket.setEnabledProtocols(new String[] {"TLSv1.2"});
            // This bounds the handshake by the same limit as the connect.
            tlsSocket.setSoTimeout(connectTimeoutMillis);
            AppLog.i("TLS 1.2 handshake starting for " + peer.name() + ":" + port);
            tlsSocket.startHandshake();
            Certificate[] chain = tlsSocket.getSession().getPeerCertificates();
            if (chain.length == 0) {
                throw new IOException("The remote device did not provide a TLS device certificate.");
            }
            // Only the first certificate in the chain, the peer's own, is hashed.
            byte[] peerHash = IdentityStore.publicKeyHash(chain[0].getPublicKey());
            AppLog.i("TLS 1.2 handshake completed; peer identity hash bytes=" + peerHash.length);
            // Zero removes the read timeout, so later reads on a TLS channel block until data
            // arrives; plain channels keep the connect timeout until setReadTimeout changes it.
            tlsSocket.setSoTimeout(0);
            return new NetworkChannel(tlsSocket, peerHash);
        } catch (Exception exception) {
            try {
                plainSocket.close();
            } catch (IOException ignored) {
            }
            throw exception;
        }
    }

    private static Socket openBoundSocket(
            Network network,
            Inet6Address address,
            int port,
            int connectTimeoutMillis
    ) throws IOException {
        SocketFactory socketFactory = network != null
                ? network.getSocketFactory()
                : SocketFactory.getDefault();
        Socket socket = socketFactory.createSocket();
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(address, port), connectTimeoutMillis);
            // The connect timeout also becomes the initial read timeout.
            socket.setSoTimeout(connectTimeoutMillis);
            return socket;
        } catch (IOException exception) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw exception;
        }
    }

    byte[] peerPublicKeyHash() {
        // A copy is returned so callers cannot change the stored hash; plain channels return null.
        return peerPublicKeyHash == null ? null : peerPublicKeyHash.clone();
    }

    Inet6Address localAddress() throws IOException {
        InetAddress address = socket.getLocalAddress();
        // Channels here are IPv6 only; an IPv4 local address is reported as an IOException.
        if (!(address instanceof Inet6Address)) {
            throw new IOException("The control channel did not use IPv6.");
        }
        return (Inet6Address) address;
    }

    Inet6Address remoteAddress() throws IOException {
        InetAddress address = socket.getInetAddress();
        if (!(address instanceof Inet6Address)) {
            throw new IOException("The control channel peer did not use IPv6.");
        }
        return (Inet6Address) address;
    }

    void send(RemoteProtocol.MessageType type, byte[] payload) throws IOException {
        RemoteProtocol.writeFrame(output, type, payload);
    }

    RemoteProtocol.Frame receive(EnumSet<RemoteProtocol.MessageType> allowed) throws IOException {
        return RemoteProtocol.readFrame(input, allowed);
    }

    void writeBytes(byte[] bytes) throws IOException {
        // Locking on the stream keeps concurrent writeBytes calls from interleaving their bytes,
        // and the flush sends each chunk at once.
        synchronized (output) {
            output.write(bytes);
            output.flush();
        }
    }

    byte[] readExactly(int length) throws IOException {
        byte[] payload = new byte[length];
        // Blocks until exactly length bytes have arrived; it throws on end of stream or when the
        // read timeout expires.
        input.readFully(payload);
        return payload;
    }

    void setReadTimeout(int timeoutMillis) throws IOException {
        socket.setSoTimeout(timeoutMillis);
    }

    @Override
    public void close() {
        try {
            // Closing the socket also closes both streams; close errors are ignored.
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
