/*
 * Plugs the Conscrypt provider into the Uo platform hooks for TLS. buildIfSupported checks that
 * the class is on the classpath and that Conscrypt reports itself available before it builds an
 * instance. The overrides then make SSL contexts from a fresh Conscrypt provider, set hostname,
 * session tickets and application protocols on Conscrypt sockets, switch Conscrypt socket
 * factories to engine sockets, and read back the negotiated protocol.
 */
package unnamed;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.conscrypt.Conscrypt;

public class ConscryptPlatform extends Uo {

    /**
     * Returns null when Conscrypt is absent or unavailable, so callers must handle null.
     */
    public static ConscryptPlatform buildIfSupported() {
        try {
            // Class.forName runs before any Conscrypt member is touched, so a missing library ends
            // in the caught ClassNotFoundException here.
            Class.forName("org.conscrypt.Conscrypt");
            if (!Conscrypt.isAvailable()) {
                return null;
            }
            // The instance keeps no state of its own; each SSLContext it makes gets its own
            // provider from getProvider.
            return new ConscryptPlatform();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public SSLContext a() {
        try {
            // TLSv1.3 is preferred, with generic TLS as fallback; if both are missing, the first
            // exception becomes the cause.
            return SSLContext.getInstance("TLSv1.3", getProvider());
        } catch (NoSuchAlgorithmException e) {
            try {
                return SSLContext.getInstance("TLS", getProvider());
            } catch (NoSuchAlgorithmException e2) {
                throw new IllegalStateException("No TLS provider", e);
            }
        }
    }

    @Override
    public void a(SSLSocket sslSocket,
                  String hostname, List<En> protocols) {
        // Sockets not made by Conscrypt are left unchanged.
        if (Conscrypt.isConscrypt(sslSocket)) {
            // Enable SNI and session tickets.
            if (hostname != null) {
                // Both are skipped for a null hostname; ALPN below is still set.
                Conscrypt.setUseSessionTickets(sslSocket, true);
                Conscrypt.setHostname(sslSocket, hostname);
            }
            // Enable ALPN.
            List<String> names = Uo.a(protocols);
            Conscrypt.setApplicationProtocols(sslSocket, names.toArray(new String[0]));
        }
    }

    @Override
    public void a(SSLSocketFactory factory) {
        if (Conscrypt.isConscrypt(factory)) {
            // Only Conscrypt factories are switched to engine-based sockets.
            Conscrypt.setUseEngineSocket(factory, true);
        }
    }

    @Override
    public String b(SSLSocket sslSocket) {
        // Null for sockets not made by Conscrypt.
        return Conscrypt.isConscrypt(sslSocket) ? Conscrypt.getApplicationProtocol(sslSocket) : null;
    }

    public final Provider getProvider() {
        // Each call builds a new provider with its own trust manager.
        return Conscrypt.newProviderBuilder().provideTrustManager().build();
    }
}
