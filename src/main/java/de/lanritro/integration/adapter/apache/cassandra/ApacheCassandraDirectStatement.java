package de.lanritro.integration.adapter.apache.cassandra;

import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.KEYWORD_DELETE;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.KEYWORD_INSERT;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.KEYWORD_LENGTH;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.KEYWORD_SELECT;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.KEYWORD_SELECT_JSON;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.KEYWORD_UPDATE;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.OPERATION_EXECUTED_SUCCESSFULLY;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.RESULTTAG;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.RESULTTAG_DEFAULT;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.STATEMENT;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;

import de.lanritro.integration.adapter.json.Json2Converter;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/***
 * Direct Statements parsing/treatment
 * 
 * @see de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter
 */
public class ApacheCassandraDirectStatement {

  // Singleton pattern
  public static final ApacheCassandraDirectStatement INSTANCE = new ApacheCassandraDirectStatement();

  /***
   * Treatment of Direct Statements for execution.
   * 
   * @param outputRoot
   * @param session
   * @param entry
   * @throws DocumentException
   */
  public void executeDirectStatements(Element outputRoot, Session session, Element entry) throws DocumentException {
    // Created anew on each call, which handles one element, so a batch never holds more than one
    // statement.
    List<String> batchStatements = new ArrayList<>();
    if (isStatementNode(entry)) {
      // A statement shorter than the six-character keyword after trimming is skipped without
      // adding any output element.
      if (isStatementMinLength(entry)) {
        final String keyword = getStatementKeywordOperation(entry);
        if (isQueryOperation(keyword)) {
          executeQueryOperation(outputRoot, session, entry);
        } else if (isBatchOperation(keyword)) {
          batchStatements.add(entry.getText());
        } else {
          executeOtherOperations(outputRoot, session, entry);
        }
      }
      // Runs after the keyword dispatch, so SELECT and other statements never reach it.
      if (!batchStatements.isEmpty()) {
        executeBatchOperations(batchStatements, session, outputRoot);
      }
    } else {
      // Whitespace-only text is rejected here just like a wrongly named element.
      throw new IllegalArgumentException("XML Parsing Error: <Statement> element not found.");
    }
  }

  /***
   * Operation: return the leading keyword (first KEYWORD_LENGTH chars) of the
   * trimmed statement
   * 
   * @param entry
   */
  private String getStatementKeywordOperation(Element entry) {
    // Takes the first six characters of the trimmed text. For "select * from t" this is "select".
    // For "TRUNCATE t" it is "TRUNCA", which falls through to other operations.
    return entry.getText().trim().substring(0, KEYWORD_LENGTH);
  }

  /***
   * Validation: statement min length
   * 
   * @param entry
   */
  private boolean isStatementMinLength(Element entry) {
    return entry.getText().trim().length() >= KEYWORD_LENGTH;
  }

  /***
   * Validation: statement node
   * 
   * @param entry
   */
  private boolean isStatementNode(Element entry) {
    return STATEMENT.equalsIgnoreCase(entry.getName()) && (StringUtils.isNotBlank(entry.getText()));
  }

  /***
   * Validation: batch operation
   * 
   * @param keyword statement
   */
  private boolean isBatchOperation(String keyword) {
    return KEYWORD_INSERT.equalsIgnoreCase(keyword) || KEYWORD_UPDATE.equalsIgnoreCase(keyword)
        || KEYWORD_DELETE.equalsIgnoreCase(keyword);
  }

  /***
   * Operation: other operation (not batch or query)
   * 
   * @param outputRoot, session, entry
   */
  private void executeOtherOperations(Element outputRoot, Session session, Element entry) {
    // The result of statements such as CREATE or DROP is discarded, and success is reported as
    // soon as execute returns.
    getResultSet(entry.getText().trim(), session);
    createNodeSuccess(outputRoot, OPERATION_EXECUTED_SUCCESSFULLY);
  }

  /***
   * Operation: batch operation
   * 
   * @param nonQueryStatements, session, outputRoot
   */
  private void executeBatchOperations(List<String> nonQueryStatements, Session session, Element outputRoot) {
    // The no-argument constructor makes a logged batch.
    BatchStatement batch = new BatchStatement();
    for (String statement : nonQueryStatements) {
      batch.add(new SimpleStatement(statement));
    }

    session.execute(batch);

    createNodeSuccess(outputRoot, "INSERT/UPDATE/DELETE statement/s was/were executed successfully");
  }

  /***
   * Operation: create Statement info XML node
   */
  private void createNodeSuccess(final Element outputRoot, final String message) {
    final Element statementElement = DocumentFactory.getInstance().createElement(STATEMENT);
    statementElement.setText(message);
    outputRoot.add(statementElement);
  }

  /***
   * Operation: execute the given CQL and return its result set
   * 
   * @param query, session
   */
  private ResultSet getResultSet(String query, Session session) {
    return session.execute(query);
  }

  /***
   * Operation: return query result
   * 
   * @param outputRoot, session, entry
   */
  private void executeQueryOperation(Element outputRoot, Session session, Element entry) throws DocumentException {
    final Element queryElement = executeQuery(entry, session);
    outputRoot.add(queryElement);
  }

  /***
   * Operation: return Query in JSON to be converted into an XML and its result
   * 
   * @param entry, session
   */
  private Element executeQuery(Element entry, Session session) throws DocumentException {
    // The element name comes from the resulttag attribute when it is not blank, otherwise "query".
    final Element queryElement = DocumentFactory.getInstance()
        .createElement(
            StringUtils.isNotBlank(entry.attributeValue(RESULTTAG)) ? entry.attributeValue(RESULTTAG) : RESULTTAG_DEFAULT);
    if (StringUtils.isNotBlank(entry.getText())) {
      ResultSet rs = getResultSetQuery(entry, session);
      for (Row r : rs) {
        // A SELECT JSON row has a single column holding the whole row as JSON. Each row becomes
        // one XML root under the result element, so zero rows leave that element empty.
        String json = r.getString(rs.getColumnDefinitions().getName(0));
        Json2Converter converter = new Json2Converter();
        X4Document x4OutputDoc = converter
            .doJSON2XML(X4DocumentFactory.createX4Document(json, StandardCharsets.UTF_8.name(), "text/xml"));
        queryElement.add(x4OutputDoc.getAsDocument().getRootElement());
      }
    }
    return queryElement;
  }

  /***
   * Parse the StatementNode and return the resultset for the Select
   * 
   * @param entry
   * @param session
   */
  private ResultSet getResultSetQuery(Element entry, Session session) {
    String query = entry.getText().trim();
    // Matches "SELECT JSON" anywhere in the query, in any case, with a single space between the
    // words. In that case the query is sent unchanged.
    Matcher matchSelect = Pattern.compile(Pattern.quote(KEYWORD_SELECT_JSON), Pattern.CASE_INSENSITIVE).matcher(query);
    if (!matchSelect.find()) {
      // only the leading SELECT keyword is turned into SELECT JSON
      query = query.replaceFirst("(?i)" + KEYWORD_SELECT, KEYWORD_SELECT_JSON);
    }
    // For example, "select id from ks.t" is executed as "SELECT JSON id from ks.t".
    return getResultSet(query, session);
  }

  /***
   * Validation: query (SELECT) operation
   * 
   * @param keyword statement
   */
  private boolean isQueryOperation(String keyword) {
    // "SELECT JSON ..." statements also match, because only the first six characters are compared.
    return KEYWORD_SELECT.equalsIgnoreCase(keyword);
  }

}
