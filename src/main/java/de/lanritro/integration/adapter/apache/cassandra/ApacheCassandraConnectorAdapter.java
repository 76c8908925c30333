/*
 * Runs CQL against Apache Cassandra for each "Execute" call. It reuses a connection handler from a
 * static map, keyed by a digest of host, port, login and password, or opens a new one. It then
 * walks the input root's children in order: Preparedstatement elements go to the
 * prepared-statement executor, and all others go to the direct-statement executor. All output is
 * collected under one Result element. "Terminate" removes and closes the handler for the current
 * configuration. init must run first, because every error path calls setError on the stored
 * status.
 */
package de.lanritro.integration.adapter.apache.cassandra;

import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.AlreadyExistsException;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.SyntaxError;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.ConnectorIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector to Apache Cassandra NoSQL
 *
 * XML output is generated:
 *
 * <pre>
 *   <Result>
 *      <STATEMENT/>
 *      <ERROR/>
 *      <query/>
 *      ...
 *   </Result>
 * </pre>
 *
 * List of Direct Statements syntax:
 *
 * <pre>
 *   {@code
 *		<Statements>
 *			<Statement>
 *      </Statement>
 *      <Statement>
 *      </Statement>
 *      ...
 *    </Statements>
 *   }
 * </pre>
 *
 * Note: Direct INSERT/UPDATE/DELETE Statements are always executed in Batch.
 *
 * List of Prepared Statements syntax:
 *
 * <pre>
 *  {@code
	  <Preparedstatement>
				<Cql><![CDATA[ INSERT INTO ks.user (user_id, firstname, lastname) VALUES(:id, :fname, :lname) ;]]></Cql>
					<Parameters><id type="uuid">523466dd-7255-431c-b4f0-9892eba1ccdf</id><fname type="text">Alex</fname><lname type="text">Sample</lname></Parameters>
					<Parameters><id type="uuid">623466dd-7255-431c-b4f0-9892eba1ccd0</id><fname type="text">Jamie</fname><lname type="text">Example</lname></Parameters>
				<Cql><![CDATA[ UPDATE ks.user set firstname = :fname, lastname = :lname where user_id = :id ;]]></Cql>
				<Parameters><id type="uuid">724466dd-7255-231c-b4f7-9892eaa1ccdf</id><fname type="text">Robin</fname><lname type="text">Test</lname></Parameters>
		</Preparedstatement>
		...
	}
	</pre>
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Apache Cassandra Connector", category = "Big Data", description = "Connects to Apache Cassandra NoSQL database", configurationBeanClass = ApacheCassandraConnectorAdapter.ConfigurationBean.class, version = "1.1.0")
@ConnectorIcon
public class ApacheCassandraConnectorAdapter implements Adapter {

    // Logger
    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheCassandraConnectorAdapter.class);

    /**
     * Shared by all adapter instances in the JVM, so instances with identical connection settings
     * share one handler. ConcurrentHashMap.computeIfAbsent stores at most one handler per key,
     * even when Execute calls run at the same time.
     */
    private static final Map<String, ApacheCassandraConnectorHandler> CONNECTION_POOLING = new ConcurrentHashMap<>();

    // algorithm for md5 hash
    private static final String ALGORITHM_MD5 = "MD5";

    /**
     * Constants shared by the statement classes
     */
    static final String RESULT = "Result";

    /**
     * Name of the success-message element in the output, and also the element name that direct
     * statements must have in the input (compared ignoring case).
     */
    static final String STATEMENT = "STATEMENT";

    static final String ERROR = "ERROR";

    static final String KEYWORD_SELECT = "SELECT";

    static final String KEYWORD_INSERT = "INSERT";

    static final String KEYWORD_UPDATE = "UPDATE";

    static final String KEYWORD_DELETE = "DELETE";

    static final String KEYWORD_SELECT_JSON = "SELECT JSON";

    /**
     * Equals the length of SELECT, INSERT, UPDATE and DELETE, so the first six characters of a
     * trimmed statement are its keyword. For example, "  select * from ks.t" gives "select", which
     * matches SELECT ignoring case.
     */
    static final int KEYWORD_LENGTH = 6;

    static final String PREPAREDSTATEMENT = "Preparedstatement";

    static final String CQLNODE = "Cql";

    static final String PARAMETERS_NODE = "Parameters";

    static final String TIMEZONE = "timezone";

    static final String TYPE = "type";

    static final String INDEX = "index";

    static final String FORMAT = "format";

    static final String FORMAT_NO_TIME = "formatWithoutTime";

    static final String FORMAT_TIME = "formatTime";

    static final String KEYSPACE = "keySpace";

    static final String TABLE = "table";

    static final String COLUMN = "column";

    static final String OPERATION_EXECUTED_SUCCESSFULLY = "Operation executed successfully";

    static final String RESULTTAG = "resulttag";

    /**
     * Name of the query result element when the statement has no non-blank resulttag attribute.
     */
    static final String RESULTTAG_DEFAULT = "query";

    static final String FORMAT_DATE_YYYY_MM_DD = "yyyy-MM-dd";

    static final String EPOCH_DATE = "1970-01-01";

    static final String UTC_TIME_ZONE = "UTC";

    static final String TIMESTAMP_TYPE = "TIMESTAMP";

    static final String DATE_TYPE = "DATE";

    /**
     * AdapterConfig Bean
     */
    private final ConfigurationBean config = new ConfigurationBean();

    /**
     * Set only by init; createNodeError and returnErrorDocument call setError on it.
     */
    private Status status;

    /**
     * Every exception, including a failed connect or a non-numeric port, becomes a plain error
     * document instead of propagating.
     */
    @AdapterOperation(name = "Execute")
    public X4Document doExecute(final X4Document input) {
        ApacheCassandraConnectorHandler connector = null;

        try {
            final String configDigest = getConfigDigest();
            // If connecting throws inside computeIfAbsent, no mapping is stored, so the next call
            // tries to connect again. The same digest string is passed on so that eviction targets
            // exactly this key.
            connector = CONNECTION_POOLING.computeIfAbsent(configDigest, k -> createConnectorHandlerAndConnect());
            return executeStatement(input, connector, configDigest);
        } catch (final Exception e) {
            return returnErrorDocument(e.getMessage());
        }
    }

    /**
     * The input is ignored. Cluster_disconnected_OK is returned even when no handler was pooled
     * for this configuration.
     */
    @AdapterOperation(name = "Terminate")
    public X4Document doTerminate(final X4Document input) {

        try {
            disconnectCluster();
        } catch (final NoSuchAlgorithmException e) {
            return returnErrorDocument(e.getMessage());
        }
        return X4DocumentFactory.createX4Document("<Cluster_disconnected_OK/>", StandardCharsets.UTF_8.name(),
                "text/xml");
    }

    /**
     * Runs only as the computeIfAbsent mapping function, so it is called only while no handler is
     * stored for the key.
     */
    private ApacheCassandraConnectorHandler createConnectorHandlerAndConnect() {
        final ApacheCassandraConnectorHandler connector = new ApacheCassandraConnectorHandler();
        connectCluster(connector);

        return connector;
    }

    private X4Document executeStatement(final X4Document input, final ApacheCassandraConnectorHandler connector,
            final String configDigest)
            throws DocumentException, ParseException, IOException {
        try {
            return X4DocumentFactory.createX4Document(buildExecuteResultXML(input, connector));
        } catch (final NoHostAvailableException e) {
            // Two-argument remove succeeds only if the map still holds this exact handler. A
            // replacement created by another call is therefore left open, and only the caller that
            // removed the handler closes it. The next Execute will reconnect.
            if (CONNECTION_POOLING.remove(configDigest, connector)) {
                connector.close();
            }

            return returnErrorDocument(e.getMessage());
        }
    }

    /**
     * The port is parsed with Integer.parseInt, so a blank or non-numeric port throws
     * NumberFormatException, which doExecute reports. The caller ignores the returned session.
     */
    private Session connectCluster(final ApacheCassandraConnectorHandler connector) {
        connector.connect(config.getHost(), Integer.parseInt(config.getPort()), config.getLogin(), config.getPassword());
        return connector.getSession();
    }

    /**
     * The digest is computed once for the check and again for removal. closePoolingConnection also
     * tolerates an absent key.
     */
    private void disconnectCluster() throws NoSuchAlgorithmException {
        if (isConnectionOpen()) {
            closePoolingConnection(getConfigDigest());
        }
    }

    private boolean isConnectionOpen() throws NoSuchAlgorithmException {
        return CONNECTION_POOLING.containsKey(getConfigDigest());
    }

    private void closePoolingConnection(final String key) {
        // remove returns null when the key is absent, so close runs only for a handler this call
        // actually took out of the pool.
        final ApacheCassandraConnectorHandler connection = CONNECTION_POOLING.remove(key);
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * The root is attached only after all statements have run. Exceptions that escape
     * manageStatements discard the partial Result and yield an error document instead.
     */
    private Document buildExecuteResultXML(final X4Document input, final ApacheCassandraConnectorHandler connector)
            throws DocumentException, ParseException, IOException {
        final Document outputDocument = DocumentFactory.getInstance().createDocument();
        final Element outputRoot = DocumentFactory.getInstance().createElement(RESULT);
        manageStatements(input, outputRoot, connector);
        outputDocument.add(outputRoot);
        return outputDocument;
    }

    private void manageStatements(final X4Document input, final Element outputRoot,
            final ApacheCassandraConnectorHandler connector) throws DocumentException, ParseException, IOException {
        try {
            // Prepared statements receive the whole handler, while direct statements receive only
            // its session.
            for (final Element entry : DOM4jUtils.elements(input.getAsDocument().getRootElement())) {
                if (isPreparedStatementNode(entry)) {
                    ApacheCassandraPreparedStatements.INSTANCE.executePreparedStatements(outputRoot, entry, connector);
                } else {
                    ApacheCassandraDirectStatement.INSTANCE.executeDirectStatements(outputRoot, connector.getSession(), entry);
                }
            }
        } catch (AlreadyExistsException | InvalidQueryException | SyntaxError e) {
            createNodeError(outputRoot, e.getMessage());
        }
    }

    /**
     * Also marks the status as an error, so the action counts as failed even though a Result
     * document is returned.
     */
    private void createNodeError(final Element outputRoot, final String message) {
        final Element errorElement = DocumentFactory.getInstance().createElement(ERROR);
        errorElement.setText(message);
        outputRoot.add(errorElement);
        status.setError();
    }

    private String getConfigDigest() throws NoSuchAlgorithmException {

        final MessageDigest md = MessageDigest.getInstance(ALGORITHM_MD5);
        // Null settings concatenate as the text "null". For example, host db1, port 9042 and no
        // credentials give "db1|9042|null|null", whose MD5 digest becomes 32 hex characters.
        // getBytes uses the platform default charset.
        return new HexBinaryAdapter().marshal(md.digest((config.getHost() + '|' + config.getPort() + '|' + config.getLogin() + '|' + config.getPassword()).getBytes()));

    }

    /**
     * The raw message text is the entire output document, not wrapped in XML, and has a null
     * content type.
     */
    private X4Document returnErrorDocument(String message) {
        LOGGER.error(message);
        status.setError();
        return X4DocumentFactory.createX4Document(message, StandardCharsets.UTF_8.name(), null);
    }

    private boolean isPreparedStatementNode(Element entry) {
        // Matching ignores case, so PreparedStatement or PREPAREDSTATEMENT also select the
        // prepared path.
        return PREPAREDSTATEMENT.equalsIgnoreCase(entry.getName());
    }

    @Override
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    @Override
    public Object getConfigurationBean() {
        return config;
    }

    @Override
    public void cleanup() throws AdapterException {
    }

    /**
     * The framework fills these settings through the setters. Together they form the pool key, so
     * changing any one of them makes the next Execute use or create a different pooled handler.
     */
    public static class ConfigurationBean {
        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "host", description = "Adapter connects to this host in your cluster", optional = false)
        private String host;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "port", description = "Native Protocol port", optional = false)
        private String port;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "login", description = "Login if the cluster requires credentials", optional = true)
        private String login;

        @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "password", description = "Password if the cluster requires credentials", optional = true)
        private String password;

        /**
         *
         * @return host of your cluster
         */
        public String getHost() {
            return host;
        }

        public void setHost(final String host) {
            this.host = host;
        }

        /**
         * The port is kept as text and converted to an int only when connecting.
         */
        public String getPort() {
            return port;
        }

        public void setPort(final String port) {
            this.port = port;
        }

        public String getLogin() {
            return login;
        }

        /**
         *
         * @param login if cluster uses credentials
         */
        public void setLogin(final String login) {
            this.login = login;
        }

        public String getPassword() {
            return password;
        }

        /**
         *
         * @param password if cluster uses credentials
         */
        public void setPassword(final String password) {
            this.password = password;
        }

    }
}
