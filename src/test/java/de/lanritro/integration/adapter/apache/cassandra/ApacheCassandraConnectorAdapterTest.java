/*
 * Runs each case through call(), which builds a fresh adapter per call, configures it like the
 * host would, and runs Execute or Terminate on one XML input. Each case then checks the returned
 * document and the Status that call set. execute wraps Statement and Preparedstatement elements in
 * a Statements root and parses the reply as XML. clientPorts queries the server's own client list,
 * so the tests can see whether a connection outlives one adapter instance or is closed by
 * Terminate. Keyspaces are created with IF NOT EXISTS or dropped first, so the tests can run again
 * against the same server.
 */
package de.lanritro.integration.adapter.apache.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;
import org.junit.Test;

/**
 * Runs the adapter's operations as the host does, against the Cassandra server that
 * cassandra/start.sh starts on 127.0.0.1:9042.
 */
public class ApacheCassandraConnectorAdapterTest {

    /**
     * Replaced on every call(), so an assertion on it reads only the most recent call, including
     * the one clientPorts makes.
     */
    private Status status;

    /**
     * Only the exact string Terminate selects doTerminate; any other operation name, Execute
     * included, runs doExecute. The port is passed as text because the configuration bean takes it
     * that way.
     */
    private X4Document call(final String operation, final String port, final String input) throws Exception {
        final ApacheCassandraConnectorAdapter adapter = new ApacheCassandraConnectorAdapter();
        final ApacheCassandraConnectorAdapter.ConfigurationBean config =
                (ApacheCassandraConnectorAdapter.ConfigurationBean) adapter.getConfigurationBean();
        config.setHost("127.0.0.1");
        config.setPort(port);
        config.setLogin("cassandra");
        config.setPassword("cassandra");
        status = new Status();
        adapter.init(status, 1L);
        final X4Document in = X4DocumentFactory.createX4Document(input, "UTF-8", "text/xml");
        return "Terminate".equals(operation) ? adapter.doTerminate(in) : adapter.doExecute(in);
    }

    private Element execute(final String statements) throws Exception {
        // Parses the reply as XML, so a plain-text error reply would throw DocumentException here;
        // the malformed-input cases therefore read getContent through call instead.
        return call("Execute", "9042", "<Statements>" + statements + "</Statements>").getAsDocument().getRootElement();
    }

    /**
     * Collects the text of direct children with that name, in document order; the list is empty
     * when there are none.
     */
    private static List<String> texts(final Element root, final String name) {
        final List<String> texts = new ArrayList<>();
        for (final Element element : root.elements(name)) {
            texts.add(element.getText());
        }
        return texts;
    }

    /**
     * @return the client ports of the connections the server holds open
     */
    private List<String> clientPorts() throws Exception {
        final List<String> ports = new ArrayList<>();
        // Takes the first query element, the one an unnamed SELECT fills, and treats each of its
        // children as one row with a port child. Each row is one client connection, the querying
        // one included, so the list is never empty after a successful call.
        for (final Element row : execute("<Statement>SELECT port FROM system_views.clients</Statement>").element("query").elements()) {
            ports.add(row.elementText("port"));
        }
        return ports;
    }

    @Test
    public void directStatementsCreateWriteAndSelectRows() throws Exception {
        final Element result = execute(
                "<Statement>CREATE KEYSPACE IF NOT EXISTS direct WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}</Statement>"
                + "<Statement>CREATE TABLE IF NOT EXISTS direct.users (id int PRIMARY KEY, name text, tags list&lt;text&gt;)</Statement>"
                + "<Statement>INSERT INTO direct.users (id, name, tags) VALUES (1, 'Alex', ['a', 'b'])</Statement>"
                + "<Statement>insert INTO direct.users (id, name) VALUES (2, 'Jamie')</Statement>"
                + "<Statement>UPDATE direct.users SET name = 'Robin' WHERE id = 2</Statement>"
                + "<Statement> select name, tags FROM direct.users WHERE id = 1</Statement>"
                + "<Statement resulttag=\"users\">SELECT JSON id, name FROM direct.users</Statement>");

        assertFalse(status.isError());
        final String written = "INSERT/UPDATE/DELETE statement/s was/were executed successfully";
        // Only the two CREATEs and the three writes add STATEMENT entries; the two SELECTs do not.
        // The lowercase insert still counts as a write, which gives five entries.
        assertEquals(List.of("Operation executed successfully", "Operation executed successfully", written, written, written),
                texts(result, "STATEMENT"));
        // The SELECT with a leading space and no resulttag lands under query. Even without JSON
        // its row comes back as a json element, and the list column becomes one tags element per
        // item.
        assertEquals("<query><json><name>Alex</name><tags>a</tags><tags>b</tags></json></query>",
                result.element("query").asXML());
        final Element users = result.element("users");
        // Rows of a SELECT over several partitions come back in token order, not id order, so each
        // row is matched by its id. Row 2 must show Robin, the name the UPDATE wrote over Jamie.
        assertEquals(2, users.elements("json").size());
        for (final Element row : users.elements("json")) {
            assertEquals("1".equals(row.elementText("id")) ? "Alex" : "Robin", row.elementText("name"));
        }
    }

    @Test
    public void preparedWholeNumbersBindTheirOwnJavaTypes() throws Exception {
        // The keyspace is dropped first so the counter starts from zero on every run; otherwise a
        // second run would read 10000000000.
        final Element result = execute("<Statement>DROP KEYSPACE IF EXISTS ints</Statement>"
                + "<Statement>CREATE KEYSPACE ints WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}</Statement>"
                + "<Statement>CREATE TABLE ints.t (id int PRIMARY KEY, big bigint, small smallint, tiny tinyint, pair frozen&lt;tuple&lt;bigint, text&gt;&gt;)</Statement>"
                + "<Statement>CREATE TABLE ints.c (id int PRIMARY KEY, c counter)</Statement>"
                + "<Preparedstatement><Cql>INSERT INTO ints.t (id, big, small, tiny, pair) VALUES (?, ?, ?, ?, ?)</Cql><Parameters>"
                + "<id type=\"INT\" index=\"0\">1</id><big type=\"BIGINT\" index=\"1\">9000000000</big>"
                + "<small type=\"SMALLINT\" index=\"2\">-300</small><tiny type=\"TINYINT\" index=\"3\">7</tiny>"
                + "<pair type=\"TUPLE\" index=\"4\" keySpace=\"ints\" table=\"t\" column=\"pair\">9000000001, x</pair>"
                + "</Parameters></Preparedstatement>"
                + "<Preparedstatement><Cql>UPDATE ints.c SET c = c + ? WHERE id = 1</Cql><Parameters>"
                + "<c type=\"COUNTER\" index=\"0\">5000000000</c></Parameters></Preparedstatement>"
                + "<Preparedstatement resulttag=\"row\"><Cql>SELECT big, small, tiny, pair FROM ints.t WHERE id = 1</Cql></Preparedstatement>"
                + "<Preparedstatement resulttag=\"counter\"><Cql>SELECT JSON c FROM ints.c WHERE id = 1</Cql></Preparedstatement>");

        assertFalse(status.isError());
        // Only the two prepared writes without a resulttag add a query entry. The two SELECTs go
        // to their row and counter elements instead.
        assertEquals(List.of("Operation executed successfully", "Operation executed successfully"), texts(result, "query"));
        // 9000000000 exceeds the int range, -300 fits a short and 7 fits a byte. Each must bind as
        // its own Java type for the row to read back unchanged. The tuple element names keySpace,
        // table and column so the tuple's type can be looked up.
        assertEquals("<row><json><big>9000000000</big><small>-300</small><tiny>7</tiny><pair>9000000001</pair><pair>x</pair></json></row>",
                result.element("row").asXML());
        // Adding 5000000000 to a zero counter checks that a COUNTER parameter binds as a long; it
        // is above the int maximum of 2147483647.
        assertEquals("5000000000", result.element("counter").element("json").elementText("c"));
    }

    @Test
    public void preparedStatementsBindEachTypeAndSelectTheRowBack() throws Exception {
        // The fixed key k1 with IF NOT EXISTS makes a rerun overwrite the same row rather than add
        // one.
        final Element result = execute("<Statement>CREATE KEYSPACE IF NOT EXISTS typed WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}</Statement>"
                + "<Statement>CREATE TABLE IF NOT EXISTS typed.t (id text PRIMARY KEY, n int, u uuid, ts timestamp, d date, tm time,"
                + " l list&lt;text&gt;, s set&lt;text&gt;, m map&lt;text, text&gt;, b blob, ip inet, dec decimal, vi varint,"
                + " flag boolean, dbl double, fl float, tup frozen&lt;tuple&lt;int, text&gt;&gt;)</Statement>"
                + "<Preparedstatement timezone=\"Europe/Berlin\"><Cql>INSERT INTO typed.t (id, n, u, ts, d, tm, l, s, m, b, ip, dec, vi, flag, dbl, fl, tup)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)</Cql><Parameters>"
                + "<id type=\"TEXT\" index=\"0\">k1</id><n type=\"INT\" index=\"1\">42</n><u type=\"UUID\" index=\"2\">now()</u>"
                + "<ts type=\"TIMESTAMP\" index=\"3\" format=\"yyyy-MM-dd HH:mm:ss\">2024-01-15 10:30:00</ts>"
                + "<d type=\"DATE\" index=\"4\" formatWithoutTime=\"yyyy-MM-dd\">2024-01-15</d>"
                + "<tm type=\"TIME\" index=\"5\" formatTime=\"HH:mm:ss\">10:30:00</tm>"
                + "<l type=\"LIST\" index=\"6\">[\"a\", \"b\"]</l><s type=\"SET\" index=\"7\">[\"x\", \"y\"]</s>"
                + "<m type=\"MAP\" index=\"8\">{\"k\": \"v\"}</m><b type=\"BLOB\" index=\"9\">hi</b>"
                + "<ip type=\"INET\" index=\"10\">127.0.0.1</ip><dec type=\"DECIMAL\" index=\"11\">12.50</dec>"
                + "<vi type=\"VARINT\" index=\"12\">123456789012345678901234567890</vi><flag type=\"BOOLEAN\" index=\"13\">true</flag>"
                + "<dbl type=\"DOUBLE\" index=\"14\">1.5</dbl><fl type=\"FLOAT\" index=\"15\">2.25</fl>"
                + "<tup type=\"TUPLE\" index=\"16\" keySpace=\"typed\" table=\"t\" column=\"tup\">7, seven</tup>"
                + "</Parameters></Preparedstatement>"
                + "<Preparedstatement resulttag=\"row\"><Cql>SELECT n, ts, d, tm, l, s, m, b, ip, dec, vi, flag, dbl, fl, tup, u FROM typed.t WHERE id = ?</Cql>"
                + "<Parameters><id type=\"TEXT\" index=\"0\">k1</id></Parameters></Preparedstatement>");

        assertFalse(status.isError());
        assertEquals("Operation executed successfully", result.elementText("query"));
        final Element row = result.element("row").element("json");
        // now() yields a time-based UUID, which is version 1. Its value differs per run, so it is
        // removed before the fixed comparison below.
        assertEquals(1, UUID.fromString(row.elementText("u")).version());
        row.remove(row.element("u"));
        // The timezone attribute applies to the timestamp only: 10:30 in Berlin in January is
        // UTC+1, so it reads back as 09:30Z. The date and the time keep their values, the time at
        // nanosecond precision. The blob holds the bytes of the text hi, shown as 0x6869. The
        // decimal keeps its scale 12.50, and the varint keeps all thirty digits.
        assertEquals("<json><n>42</n><ts>2024-01-15 09:30:00.000Z</ts><d>2024-01-15</d><tm>10:30:00.000000000</tm>"
                + "<l>a</l><l>b</l><s>x</s><s>y</s><m><k>v</k></m><b>0x6869</b><ip>127.0.0.1</ip><dec>12.50</dec>"
                + "<vi>123456789012345678901234567890</vi><flag>true</flag><dbl>1.5</dbl><fl>2.25</fl><tup>7</tup><tup>seven</tup></json>",
                row.asXML());
    }

    @Test
    public void cqlErrorInADirectStatementGivesAnErrorElement() throws Exception {
        // The keyspace nosuchks must not exist on the server for this to fail. A CQL failure still
        // returns XML, with an ERROR element whose text carries the server's message.
        final Element result = execute("<Statement>CREATE TABLE nosuchks.t (id int PRIMARY KEY)</Statement>");

        assertTrue(status.isError());
        assertTrue(result.elementText("ERROR").contains("nosuchks"));
    }

    @Test
    public void malformedInputGivesAPlainTextErrorDocument() throws Exception {
        final String select = "<Cql>SELECT * FROM system.local WHERE key = ?</Cql>";
        // Each row pairs an input with the exact plain-text reply expected. The cases are a
        // missing Cql node, a parameter without index, a TIMESTAMP without format, and a Statement
        // holding only whitespace, which counts as missing.
        final String[][] cases = {
            {"<Preparedstatement><Parameters/></Preparedstatement>", "The Cql node is not present."},
            {"<Preparedstatement>" + select + "<Parameters><key type=\"TEXT\">local</key></Parameters></Preparedstatement>",
                "The 'type' and the 'index' are required attributes for each parameter"},
            {"<Preparedstatement>" + select + "<Parameters><key type=\"TIMESTAMP\" index=\"0\">2024-01-15</key></Parameters></Preparedstatement>",
                "The format is required attribute for the TIMESTAMP"},
            {"<Statement>  </Statement>", "XML Parsing Error: <Statement> element not found."},
        };
        for (final String[] errorCase : cases) {
            // Every case goes through its own call(), so each error status comes from that case
            // alone.
            assertEquals(errorCase[1], call("Execute", "9042", "<Statements>" + errorCase[0] + "</Statements>").getContent());
            assertTrue(status.isError());
        }
    }

    @Test
    public void unreachableServerGivesAnErrorAndALaterCallConnects() throws Exception {
        // Nothing is expected to accept the connection on port 9, so the reply is text naming the
        // host and port rather than a result document.
        assertTrue(call("Execute", "9", "<Statements/>").getContent().contains("127.0.0.1:9"));
        assertTrue(status.isError());
        // A later call on 9042 still connects and succeeds, so a failed connect leaves nothing
        // behind that blocks a new one.
        assertFalse(clientPorts().isEmpty());
        assertFalse(status.isError());
    }

    @Test
    public void terminateClosesTheConnectionAndExecuteOpensANewOne() throws Exception {
        // Ports are compared rather than counted: a reopened connection gets new client ports, so
        // no overlap means every connection seen here was closed.
        final List<String> before = clientPorts();

        assertEquals("<Cluster_disconnected_OK/>", call("Terminate", "9042", "<Terminate/>").getContent());
        // A second Terminate with nothing left open still answers OK rather than failing.
        assertEquals("<Cluster_disconnected_OK/>", call("Terminate", "9042", "<Terminate/>").getContent());
        assertFalse(status.isError());
        final List<String> after = clientPorts();
        assertFalse(after.isEmpty());
        // The before list was taken by an earlier adapter instance, so the connection outlives one
        // instance. Only Terminate's close explains why none of its ports appear again.
        assertTrue(after.stream().noneMatch(before::contains));
    }
}
