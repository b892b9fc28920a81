/*
 * Implements HttpInternals by reaching straight into the fields of header builders, connection
 * specs, the connection pool and stream allocations. Header lines are appended to a builder's
 * namesAndValues list. A socket's TLS protocols and cipher suites are narrowed to those a
 * ConnectionSpec allows. Pool connections are looked up, added and swapped between allocations.
 */
package unnamed;

import java.io.IOException;
import java.lang.ref.Reference;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class OkHttpInternalImpl extends HttpInternals {
    @Override
    public void addLenient(Headers.HeadersBuilder builder, String line) {
        builder.addLenient(line);
    }

    @Override
    public void addLenient(Headers.HeadersBuilder builder, String name, String value) {
        builder.namesAndValues.add(name);
        builder.namesAndValues.add(value.trim());
    }

    @Override
    public void applyConnectionSpec(ConnectionSpec connectionSpec, SSLSocket socket, boolean isFallback) {
        String[] enabledCipherSuites;
        // A null list in the spec leaves the socket's enabled list unchanged; otherwise that list
        // is narrowed by Util.intersect against the spec's list.
        if (connectionSpec.cipherSuites != null) {
            enabledCipherSuites = Util.intersect(CipherSuite.ORDER_BY_NAME, socket.getEnabledCipherSuites(), connectionSpec.cipherSuites);
        } else {
            enabledCipherSuites = socket.getEnabledCipherSuites();
        }

        String[] enabledProtocols;
        if (connectionSpec.tlsVersions != null) {
            enabledProtocols = Util.intersect(Util.NATURAL_ORDER, socket.getEnabledProtocols(), connectionSpec.tlsVersions);
        } else {
            enabledProtocols = socket.getEnabledProtocols();
        }

        String[] supported = socket.getSupportedCipherSuites();
        // The fallback marker is added only on a fallback attempt and only if the socket supports
        // it. It is added after the intersection, so the spec's cipher list cannot remove it.
        int indexOfFallbackScsv = Util.indexOf(CipherSuite.ORDER_BY_NAME, supported, "TLS_FALLBACK_SCSV");
        if (isFallback && indexOfFallbackScsv != -1) {
            enabledCipherSuites = Util.concat(enabledCipherSuites, supported[indexOfFallbackScsv]);
        }

        ConnectionSpec.Builder builder = new ConnectionSpec.Builder(connectionSpec);
        builder.cipherSuites(enabledCipherSuites);
        builder.tlsVersions(enabledProtocols);

        ConnectionSpec modified = builder.build();

        // Only non-null lists of the rebuilt spec are applied; a null list leaves that socket
        // setting as it was.
        if (modified.tlsVersions != null) {
            socket.setEnabledProtocols(modified.tlsVersions);
        }
        if (modified.cipherSuites != null) {
            socket.setEnabledCipherSuites(modified.cipherSuites);
        }
    }

    @Override
    public RealConnection getConnection(ConnectionPool pool, Address2 address, StreamAllocation streamAllocation, Route route) {
        for (RealConnection connection : pool.connections) {
            // The first eligible connection in pool order wins; null is returned when none
            // matches.
            if (connection.isEligible(address, route)) {
                streamAllocation.acquire(connection, true); // This connection will be used immediately.
                return connection;
            }
        }
        return null;
    }

    @Override
    public void putConnection(ConnectionPool pool, RealConnection connection) {
        // The flag is set when the runnable is submitted, so later puts do not submit it again
        // while cleanupRunning stays true.
        if (!pool.cleanupRunning) {
            pool.cleanupRunning = true;
            ConnectionPool.executor.execute(pool.cleanupRunnable);
        }
        pool.connections.add(connection);
    }

    @Override
    public Socket deduplicateSocket(ConnectionPool pool, Address2 address, StreamAllocation streamAllocation) {
        for (RealConnection connection : pool.connections) {
            if (connection.isEligible(address, null) && connection.isMultiplexed() && connection != streamAllocation.currentConnection()) {
                // The allocation must have no codec and be the only allocation on its current
                // connection, or IllegalStateException is thrown.
                if (streamAllocation.codec != null || streamAllocation.connection.allocations.size() != 1) {
                    throw new IllegalStateException();
                }
                // That single reference is moved to the other multiplexed connection. The socket
                // returned by deallocate goes back to the caller; null means no connection
                // qualified.
                Reference<StreamAllocation> onlyStreamAllocation = streamAllocation.connection.allocations.get(0);
                Socket deduplicated = streamAllocation.deallocate(true, false, false);
                streamAllocation.connection = connection;
                connection.allocations.add(onlyStreamAllocation);
                return deduplicated;
            }
        }
        return null;
    }

    @Override
    public RouteDatabase getRouteDatabase(ConnectionPool pool) {
        return pool.routeDatabase;
    }

    @Override
    public int getCodeFromBuilder(ConnectionSpecHolder.Builder builder) {
        return builder.code;
    }

    @Override
    public boolean equalsNonHost(Address2 a, Address2 b) {
        return a.equalsNonHost(b);
    }

    @Override
    public IOException addSuppressedException(Call call, IOException exception) {
        // The call must be an IoExceptionWrapper, or the cast throws ClassCastException.
        return ((IoExceptionWrapper) call).wrap(exception);
    }

    @Override
    public boolean connectionBecameIdle(ConnectionPool pool, RealConnection connection) {
        return pool.connectionBecameIdle(connection);
    }
}
