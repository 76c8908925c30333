package de.lanritro.integration.adapter.apache.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.junit.Test;

/**
 * Runs the adapter's operations as the host does, against the Cassandra server that
 * cassandra/start.sh starts on 127.0.0.1:9042.
 */
public class ApacheCassandraConnectorAdapterTest {

    private Status status;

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
        return call("Execute", "9042", "<Statements>" + statements + "</Statements>").getAsDocument().getRootElement();
    }

    private static List<String> texts(final Element root, final String name) {
        final List<String> texts = new ArrayList<>();
        for (final Element element : root.elements(name)) {
            texts.add(element.getText());
        }
        return texts;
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
        assertEquals(List.of("Operation executed successfully", "Operation executed successfully", written, written, written),
                texts(result, "STATEMENT"));
        assertEquals("<query><json><name>Alex</name><tags>a</tags><tags>b</tags></json></query>",
                result.element("query").asXML());
        final Element users = result.element("users");
        assertEquals(2, users.elements("json").size());
        for (final Element row : users.elements("json")) {
            assertEquals("1".equals(row.elementText("id")) ? "Alex" : "Robin", row.elementText("name"));
        }
    }

    @Test
    public void preparedWholeNumbersBindTheirOwnJavaTypes() throws Exception {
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
                + "<Preparedstatement resulttag=\"counter\"><Cql>SELECT c FROM ints.c WHERE id = 1</Cql></Preparedstatement>");

        assertFalse(status.isError());
        assertEquals(List.of("Operation executed successfully", "Operation executed successfully"), texts(result, "query"));
        assertEquals("<row><json><big>9000000000</big><small>-300</small><tiny>7</tiny><pair>9000000001</pair><pair>x</pair></json></row>",
                result.element("row").asXML());
        assertEquals("5000000000", result.element("counter").element("json").elementText("c"));
    }
}
