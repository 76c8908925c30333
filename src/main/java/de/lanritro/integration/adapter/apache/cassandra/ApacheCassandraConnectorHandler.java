/*
 * Holds one Cassandra connection: connect builds a single-host Cluster and opens a Session on it,
 * the getters hand both out, and close shuts them down. Until connect has run, both getters return
 * null and close throws a NullPointerException.
 */
package de.lanritro.integration.adapter.apache.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * One connection to a Cassandra cluster: its Cluster, its Session and the statements prepared on
 * it, keyed by their CQL text.
 *
 * @see de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter
 */
public class ApacheCassandraConnectorHandler {

    /**
     * Handed out as is by getStatementsCached, so callers fill it themselves; ConcurrentHashMap
     * allows concurrent use and rejects null keys and values.
     */
    private final Map<String, PreparedStatement> statementsCached = new ConcurrentHashMap<>();

    private Cluster cluster;

    private Session session;

    /**
     * Builds the cluster for one contact point and opens a session. Credentials are sent only
     * when a login is given.
     */
    public void connect(final String host, final int port, final String login, final String password) {
        final Cluster.Builder builder = Cluster.builder().addContactPoint(host).withPort(port);
        if (StringUtils.isNotEmpty(login)) {
            builder.withCredentials(login, password);
        }
        cluster = builder.build();
        // Cluster.connect() with no argument binds the session to no keyspace, so CQL run on it
        // must name tables with their keyspace. If this call throws, cluster already holds the new
        // Cluster while session keeps its earlier value.
        session = cluster.connect();
    }

    public Session getSession() {
        return session;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public Map<String, PreparedStatement> getStatementsCached() {
        return statementsCached;
    }

    /**
     * Closes the session and the cluster.
     */
    public void close() {
        session.close();
        cluster.close();
    }
}
