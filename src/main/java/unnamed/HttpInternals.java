/*
 * Declares, as abstract methods on one shared static instance, operations over the package's pool,
 * connection, address, route and connection-spec types. Callers go through instance, so a concrete
 * subclass must be assigned to it before the first call, or callers get a NullPointerException.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public abstract class HttpInternals {

    public static HttpInternals instance;

    public abstract void addLenient(yn.a builder, String line);

    public abstract void addLenientPair(yn.a builder, String name, String value);

    public abstract void putConnection(mn pool, _n connection);

    public abstract boolean connectionBecameIdle(mn pool, _n connection);

    public abstract _n getConnection(mn pool, Address2 address, do_ streamAllocation, Nn route);

    public abstract boolean equalsNonHost(Address2 first, Address2 second);

    public abstract Socket deduplicateSocket(mn pool, Address2 address, do_ streamAllocation);

    public abstract IOException addSuppressedException(gn call, IOException e);

    public abstract void applyConnectionSpec(nn connectionSpec, SSLSocket sslSocket, boolean isFallback);

    public abstract int getCodeFromBuilder(ConnectionSpecHolder.Builder builder);

    public abstract ao getRouteDatabase(mn connectionPool);

}
