/*
 * Inserts each trade message as a row with its own INSERT statement, then adds it to a TradeCache.
 * init must run first: it reads the table's column names and SQL type names from an empty query.
 * doProcess then builds a parameterized INSERT from the columns whose names match a set, non-blank
 * field of the message, and converts each value by the column's type.
 */
package com.elratix.cache.persistence;

import com.elratix.cache.inmemory.TradeCache;
import com.elratix.generated.V1TradeMsg;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * This implementation of the MessagePersistence evaluates the data events
 * sent to it, based on which it checks the columns in the schema for the trade data
 * and builds an SQL with values and pass it for execution so that it gets persisted.
 */
public class TradeSchemaMapper extends JdbcDaoSupport implements MessagePersistence {

    private static final Logger LOGGER = LogManager.getLogger(TradeSchemaMapper.class);

    private String tableName;

    String SQL = "SELECT * FROM ";

    /**
     * Column name to SQL type name. HashMap iteration decides the column order, but each name and
     * its ? are appended together, so they stay paired.
     */
    Map<String, String> columnDetails = new HashMap<>();

    /**
     * Formats values for columns whose type ends in TIME, using the JVM's default time zone.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private TradeCache tradeCache;

    public void init() throws Exception {
        // WHERE 1=2 matches no rows, so only the column metadata is fetched.
        String schemaSQL = SQL + tableName + " WHERE 1=2";
        SqlRowSet sqlRowSet = this.getJdbcTemplate().queryForRowSet(schemaSQL);

        for(int i = 1; i <= sqlRowSet.getMetaData().getColumnCount(); i++) {
            columnDetails.put(sqlRowSet.getMetaData().getColumnName(i), sqlRowSet.getMetaData().getColumnTypeName(i));
        }
        LOGGER.info(columnDetails.toString());
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setTradeCache(TradeCache tradeCache) {
        this.tradeCache = tradeCache;
    }

    @Override
    public void doProcess(Object msg) {
        // Anything other than a V1TradeMsg is ignored without a log entry.
        if (msg != null && msg instanceof V1TradeMsg) {

            String insertSQL = "INSERT INTO " + tableName + " ( ";
            String valueSQL = " ) VALUES ( " ;
            List<Object> params = new ArrayList<>();

            int columnProcessed = 0;
            for(String columnName : columnDetails.keySet()) {
                Object value = null;

                V1TradeMsg._Fields thField = V1TradeMsg._Fields.findByName(columnName);
                // Columns with no message field of the same name are left out of the statement.
                if (thField != null) {

                    if (((V1TradeMsg) msg).isSet(thField)) {
                        value = ((V1TradeMsg) msg).getFieldValue(thField);
                        // Unset, null or blank values are skipped, so those columns get the table
                        // default.
                        if (columnDetails.get(columnName) != null && value != null && value.toString().trim().length() != 0) {

                            if (columnProcessed > 0) { // write a , when processing other than first column
                                insertSQL += ", ";
                            }
                            insertSQL += columnName;

                            String upperCaseColumnType = columnDetails.get(columnName).toUpperCase(Locale.ENGLISH);
                            // VARCHAR and TEXT take the string form. DATETIME ends in TIME and
                            // expects epoch milliseconds, so "0" becomes 1970-01-01 00:00:00 in
                            // UTC. TIMESTAMP ends in STAMP, so it falls to the raw value. A
                            // non-numeric TIME value throws NumberFormatException out of
                            // doProcess.
                            if (upperCaseColumnType.endsWith("CHAR") || upperCaseColumnType.endsWith("TEXT")) {
                                valueSQL += (columnProcessed > 0 ? ", ?" : "?");
                                params.add(value.toString());
                            } else if (upperCaseColumnType.endsWith("TIME")) {
                                Date date = new Date(Long.parseLong(value.toString()));
                                valueSQL += (columnProcessed > 0 ? ", ?" : "?");
                                params.add(df.format(date));
                            } else {
                                valueSQL += (columnProcessed > 0 ? ", ?" : "?");
                                params.add(value);
                            }
                            columnProcessed ++;
                        }
                    }
                }
            }
            // The full statement is kept in SQL for the debug log below.
            SQL = insertSQL + valueSQL + ")";
            try {
                getJdbcTemplate().update(SQL, params.toArray());
                // The trade is cached only after the insert succeeds. A failed insert is printed
                // and rethrown to the caller, and the trade is not cached.
                tradeCache.addTradeToCache((V1TradeMsg)msg, columnDetails);
            } catch (Exception sqlException) {
                sqlException.printStackTrace();
                throw sqlException;
            }
            // Uses the logger inherited from the Spring DAO support class, not LOGGER.
            logger.debug("Successfully executed SQL : " + SQL);
        }
    }
}
