/*
 * Runs one CQL statement described by an XML entry and appends its rows to an output XML element.
 * executePreparedStatements takes the statement text from the entry and reuses a prepared
 * statement from the connector's cache or prepares a new one. It then binds the typed values from
 * the parameters node by position, executes, and converts each returned row from JSON into an XML
 * element. The only state outside the call is the connector's statement cache, keyed by the CQL
 * text as written. Each parameter must carry a type and an index, and tuple parameters also need
 * schema details read from the cluster metadata.
 */
package de.lanritro.integration.adapter.apache.cassandra;

import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.COLUMN;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.CQLNODE;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.DATE_TYPE;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.EPOCH_DATE;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.FORMAT;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.FORMAT_DATE_YYYY_MM_DD;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.FORMAT_NO_TIME;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.FORMAT_TIME;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.INDEX;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.KEYSPACE;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.KEYWORD_LENGTH;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.KEYWORD_SELECT;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.OPERATION_EXECUTED_SUCCESSFULLY;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.PARAMETERS_NODE;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.RESULTTAG;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.RESULTTAG_DEFAULT;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.TABLE;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.TIMESTAMP_TYPE;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.TIMEZONE;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.TYPE;
import static de.lanritro.integration.adapter.apache.cassandra.ApacheCassandraConnectorAdapter.UTC_TIME_ZONE;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.LocalDate;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TupleType;
import com.datastax.driver.core.TupleValue;
import com.datastax.driver.core.utils.UUIDs;
import com.google.gson.Gson;

import de.lanritro.integration.adapter.json.Json2Converter;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Holds no state besides INSTANCE, so everything a call needs arrives through its arguments.
 */
public class ApacheCassandraPreparedStatements {

	public static final ApacheCassandraPreparedStatements INSTANCE = new ApacheCassandraPreparedStatements();

	/**
	 * Each call adds exactly one element to outputRoot, named by the entry's result-tag attribute
	 * or by the default tag when that attribute is blank.
	 */
	public void executePreparedStatements(Element outputRoot, Element entry, ApacheCassandraConnectorHandler connector) throws ParseException, DocumentException, IOException {
		final Element cql = entry.element(CQLNODE);

		if (cql != null) {
			// The cache key is the unmodified text, so for "select * from t" the rewrite to
			// "SELECT JSON * from t" and the preparation happen once, and later entries with the
			// same text reuse that statement.
			Session session = connector.getSession();
			// A leading SELECT becomes SELECT JSON, unless it already is, so each row comes back as a single JSON column
			PreparedStatement preparedStatement = connector.getStatementsCached().computeIfAbsent(cql.getText(), prep -> session.prepare(cql.getText().replaceFirst("(?i)^\\s*SELECT\\s++(?!JSON\\b)", "SELECT JSON ")));
			// Binding must finish before execute; a bind marker left unset makes the driver reject
			// the statement.
			ResultSet rs = session.execute(bindingColumnsValuesByIndex(preparedStatement, entry, connector.getCluster()));
			// The CQL element is passed along so that a statement returning no rows can be told
			// apart from an empty SELECT.
			createOutputDocumentPrepStatement(cql, outputRoot, StringUtils.isNotBlank(entry.attributeValue(RESULTTAG)) ? entry.attributeValue(RESULTTAG) : RESULTTAG_DEFAULT, rs);
		} else {
			// An entry without a CQL child fails here, before any session work is done.
			throw new IllegalArgumentException("The Cql node is not present.");
		}
	}

	/**
	 * Without a parameters node the statement runs with no bound values, which only suits CQL that
	 * has no bind markers.
	 */
	private BoundStatement bindingColumnsValuesByIndex(PreparedStatement ps, Element mainXmlNode, Cluster cluster) throws ParseException, IOException {
		BoundStatement bs = ps.bind();
		if (mainXmlNode.element(PARAMETERS_NODE) != null) {
			setBoundStatement(mainXmlNode, cluster, bs);
		}
		return bs;
	}

	/**
	 * Walks the parameter children in document order. DataType.Name.valueOf is case-sensitive, so
	 * a type of "text" throws IllegalArgumentException where "TEXT" works, and index is the
	 * zero-based position of the bind marker.
	 */
	private void setBoundStatement(Element mainXmlNode, Cluster cluster, BoundStatement bs) throws ParseException, IOException {
		int index;
		DataType.Name typeName;
		String type, value;

		// One timezone attribute on the entry applies to every TIMESTAMP parameter; when it is
		// absent the helpers use UTC. DATE and TIME values are read in UTC, as written.
		final String timezone = mainXmlNode.attributeValue(TIMEZONE);

		for (Element column : DOM4jUtils.elements(mainXmlNode.element(PARAMETERS_NODE))) {
			// Never yields false: a missing or blank type or index throws, stopping the whole
			// binding.
			if (checkRequiredAttributes(column)) {
				type = column.attributeValue(TYPE);
				index = Integer.parseInt(column.attributeValue(INDEX));
				// Surrounding whitespace is trimmed before any parsing.
				value = column.getTextTrim();
				typeName = DataType.Name.valueOf(type);

				switch (typeName) {
					case ASCII:
					case VARCHAR:
					case TEXT:
						bs.setString(index, value);
						break;

					case BLOB:
						// Stores the UTF-8 bytes of the text itself, so "ab" becomes two bytes and
						// no hex decoding takes place.
						bs.setBytes(index, ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8.name())));
						break;

					case DECIMAL:
						bs.setDecimal(index, new BigDecimal(value));
						break;

					case BOOLEAN:
						// Any text other than "true", in any case, binds false.
						bs.setBool(index, Boolean.valueOf(value));
						break;

					case BIGINT:
					case COUNTER:
						bs.setLong(index, Long.parseLong(value));
						break;

					case DATE:
						// The format attribute is parsed in UTC and the milliseconds become a day
						// count, so 86,400,000 ms gives day 1.
						bs.setDate(index, LocalDate.fromMillisSinceEpoch(getFormattedDateFieldValues(column, null, value, FORMAT_NO_TIME).getTime()));
						break;

					case DOUBLE:
						bs.setDouble(index, new Double(value));
						break;

					case FLOAT:
						bs.setFloat(index, new Float(value));
						break;

					case INET:
						bs.setInet(index, InetAddress.getByName(value));
						break;

					case INT:
						bs.setInt(index, Integer.parseInt(value));
						break;

					case LIST:
						// Gson parses untyped JSON numbers as Double, so "[1,2]" binds 1.0 and
						// 2.0.
						final List<Object> listElements = (List<Object>) getCollectionElements(value, List.class);
						bs.setList(index, listElements);
						break;

					case MAP:
						// Expects a JSON object; keys come back as strings and numeric values as
						// Double.
						final HashMap<Object, Object> result = new Gson().fromJson(value, HashMap.class);
						bs.setMap(index, result);
						break;

					case SET:
						final Set<Object> setOfElements = (Set<Object>) getCollectionElements(value, Set.class);
						bs.setSet(index, setOfElements);
						break;

					case SMALLINT:
						bs.setShort(index, Short.parseShort(value));
						break;

					case TINYINT:
						bs.setByte(index, Byte.parseByte(value));
						break;

					case TIME:
						// A null timezone means the time is read in UTC.
						bs.setTime(index, getTimeFieldValues(null, column, value));
						break;

					case TIMESTAMP:
						// Only TIMESTAMP uses the entry-level timezone together with the column's
						// FORMAT pattern.
						bs.setTimestamp(index, getFormattedDateFieldValues(column, timezone, value, FORMAT));
						break;

					case TIMEUUID:
					case UUID:
						// "now()", in any case, generates a time-based UUID on the client instead
						// of parsing the text.
						if ("now()".equalsIgnoreCase(value)) {
							bs.setUUID(index, UUIDs.timeBased());
						} else {
							bs.setUUID(index, UUID.fromString(value));
						}
						break;

					case TUPLE:
						// Tuple component types come from the cluster schema, not from the XML.
						bindingTupleFields(cluster, bs, column, index, value, timezone);
						break;

					case VARINT:
						bs.setVarint(index, new BigInteger(value));
						break;

					default:
						// Any other type name, such as UDT or CUSTOM, ends here.
						throw new IllegalArgumentException("Invalid type: " + typeName);
				}
			}
		}
	}

	/**
	 * Builds one wrapper element and adds one converted child per row.
	 */
	private void createOutputDocumentPrepStatement(Element cql, Element outputRoot, String resulttag, ResultSet rs) throws DocumentException {
		String json;
		final Element queryElement = DocumentFactory.getInstance().createElement(resulttag);
		for (Row r : rs) {
			// Reads the first column by name; the SELECT JSON rewrite makes that column hold the
			// whole row as a JSON string.
			json = r.getString(rs.getColumnDefinitions().getName(0));
			final X4Document x4OutputDoc;

			Json2Converter converter = new Json2Converter();
			// The JSON text is wrapped as a document and converted into XML, and its root is
			// appended under the wrapper.
			x4OutputDoc = converter.doJSON2XML(X4DocumentFactory.createX4Document(json, StandardCharsets.UTF_8.name(), "text/xml"));
			queryElement.add(x4OutputDoc.getAsDocument().getRootElement());
		}

		// For an INSERT that returns no rows the wrapper gets the success text, while a SELECT
		// with no rows stays an empty element.
		if (DOM4jUtils.firstChildElement(queryElement) == null && !KEYWORD_SELECT.equalsIgnoreCase(getStatementKeywordOperation(cql))) {
			queryElement.setText(OPERATION_EXECUTED_SUCCESSFULLY);
		}
		outputRoot.add(queryElement);
	}

	/**
	 * Takes the first KEYWORD_LENGTH characters of the trimmed CQL and compares them as the
	 * statement keyword.
	 */
	private String getStatementKeywordOperation(Element entry) {
		return entry.getText().trim().substring(0, KEYWORD_LENGTH);
	}

	/**
	 * Both attributes must exist and be non-blank; otherwise the method throws instead of
	 * returning false.
	 */
	private boolean checkRequiredAttributes(Element column) {
		if (column.attribute(TYPE) != null && column.attribute(INDEX) != null && !StringUtils.isBlank(column.attributeValue(TYPE)) && !StringUtils.isBlank(column.attributeValue(INDEX))) {
			return true;
		} else {
			throw new IllegalArgumentException("The 'type' and the 'index' are required attributes for each parameter");
		}
	}

	/**
	 * The pattern comes from the attribute named by formatAttribute, and a null timezone falls
	 * back to UTC. SimpleDateFormat is lenient by default, so a month of 13 rolls into the next
	 * year instead of failing.
	 */
	private Date getFormattedDateFieldValues(Element column, String timezone, String value, final String formatAttribute) throws ParseException {
		if (!StringUtils.isBlank(column.attributeValue(formatAttribute))) {
			final SimpleDateFormat dateFormat = new SimpleDateFormat(column.attributeValue(formatAttribute), Locale.getDefault());
			dateFormat.setTimeZone(TimeZone.getTimeZone(timezone == null ? UTC_TIME_ZONE : timezone));
			return dateFormat.parse(value);
		} else {
			// The error message names the TIMESTAMP type when FORMAT was requested and the DATE
			// type otherwise.
			final String type = FORMAT.equals(formatAttribute) ? TIMESTAMP_TYPE : DATE_TYPE;
			throw new IllegalArgumentException("The " + formatAttribute + " is required attribute for the " + type);
		}
	}

	/**
	 * The target class fixes only the collection kind; element types stay whatever Gson picks for
	 * untyped JSON.
	 */
	private Collection<?> getCollectionElements(String value, Class<? extends Collection> collectionClass) {
		return new Gson().fromJson(value, collectionClass);
	}

	// Returns the time of day in nanoseconds, as expected by the TIME type
	private Long getTimeFieldValues(String timezone, Element column, String value) throws ParseException {
		// The fixed EPOCH_DATE prefix lets the date part of the pattern absorb a constant, so only
		// the time-of-day portion varies. The milliseconds are then multiplied by 1,000,000, so
		// 1,500 ms becomes 1,500,000,000 ns.
		final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_YYYY_MM_DD + " " + column.attributeValue(FORMAT_TIME));
		sdf.setTimeZone(TimeZone.getTimeZone(timezone == null ? UTC_TIME_ZONE : timezone));
		return sdf.parse(EPOCH_DATE + " " + value).getTime() * 1000000;
	}

	/**
	 * Fills a tuple from one comma-separated text, matching pieces to component types by position.
	 */
	private void bindingTupleFields(Cluster cluster, BoundStatement bs, Element column, int index, final String value, final String timezone) throws ParseException, UnknownHostException,
	        UnsupportedEncodingException {
		int indexInTuple;
		String trimmedValue;
		// Reads the component types from the schema, so a change to the column's tuple definition
		// changes how the text is parsed.
		TupleType tupleTypes = getTupleSubTypesFromMetadata(cluster, column);
		TupleValue tupleValues = tupleTypes.newValue();
		// For tuple<int, text>, "5, abc" gives 5 and "abc". Extra pieces are ignored, and too few
		// throw ArrayIndexOutOfBoundsException.
		final String[] values = value.split(",");
		indexInTuple = 0;
		for (DataType componentType : tupleTypes.getComponentTypes()) {
			trimmedValue = values[indexInTuple].trim();
			switch (componentType.getName()) {
				case ASCII:
				case VARCHAR:
				case TEXT:
					tupleValues.setString(indexInTuple, trimmedValue);
					break;

				case BLOB:
					tupleValues.setBytes(indexInTuple, ByteBuffer.wrap(trimmedValue.getBytes(StandardCharsets.UTF_8.name())));
					break;

				case DECIMAL:
					tupleValues.setDecimal(indexInTuple, new BigDecimal(trimmedValue));
					break;

				case BOOLEAN:
					tupleValues.setBool(indexInTuple, Boolean.valueOf(trimmedValue));
					break;

				case BIGINT:
				case COUNTER:
					// Integer-like components use the generic set with an explicit class, which
					// boxes the parsed value.
					tupleValues.set(indexInTuple, Long.valueOf(trimmedValue), Long.class);
					break;

				case DATE:
					tupleValues.setDate(indexInTuple, LocalDate.fromMillisSinceEpoch(getFormattedDateFieldValues(column, null, trimmedValue, FORMAT_NO_TIME).getTime()));
					break;

				case DOUBLE:
					tupleValues.setDouble(indexInTuple, Double.valueOf(trimmedValue));
					break;

				case FLOAT:
					tupleValues.setFloat(indexInTuple, Float.valueOf(trimmedValue));
					break;

				case INET:
					tupleValues.setInet(indexInTuple, InetAddress.getByName(trimmedValue));
					break;

				case INT:
					tupleValues.set(indexInTuple, Integer.valueOf(trimmedValue), Integer.class);
					break;

				case SMALLINT:
					tupleValues.set(indexInTuple, Short.valueOf(trimmedValue), Short.class);
					break;

				case TINYINT:
					tupleValues.set(indexInTuple, Byte.valueOf(trimmedValue), Byte.class);
					break;

				case TIME:
					tupleValues.setTime(indexInTuple, getTimeFieldValues(null, column, trimmedValue));
					break;

				case TIMESTAMP:
					tupleValues.setTimestamp(indexInTuple, getFormattedDateFieldValues(column, timezone, trimmedValue, FORMAT));
					break;

				case TIMEUUID:
				case UUID:
					if ("now()".equalsIgnoreCase(trimmedValue)) {
						tupleValues.setUUID(indexInTuple, UUIDs.timeBased());
					} else {
						tupleValues.setUUID(indexInTuple, UUID.fromString(trimmedValue));
					}
					break;

				case VARINT:
					tupleValues.setVarint(indexInTuple, new BigInteger(trimmedValue));
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + componentType.getName());
			}
			// Keeps the text position and the component position in step.
			indexInTuple++;
		}
		// The completed tuple is bound as a single value at the parameter's index.
		bs.setTupleValue(index, tupleValues);
	}

	/**
	 * Every failure, whether a null keyspace, table or column or a non-tuple column type, surfaces
	 * as one IllegalArgumentException.
	 */
	private TupleType getTupleSubTypesFromMetadata(Cluster cluster, Element column) {
		try {
			KeyspaceMetadata ks = cluster.getMetadata().getKeyspace(column.attributeValue(KEYSPACE));
			return (TupleType) ks.getTable(column.attributeValue(TABLE)).getColumn(column.attributeValue(COLUMN)).getType();
		} catch (Exception e) {
			throw new IllegalArgumentException("The keySpace, table and column are required attributes or theirs values are not correct for the TUPLE.");
		}
	}

}
