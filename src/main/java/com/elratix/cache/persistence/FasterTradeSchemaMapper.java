/*
 * Buffers trade messages and bulk-loads them into a MySQL table with one LOAD DATA LOCAL INFILE
 * statement per batch. init reads the batch limits, opens a JDBC connection, reads the table's
 * column names and types, builds the load statement, hands the columns to a TradesDataInputStream,
 * and then starts a one-thread scheduler. doProcess keys each trade by TradeId in jobTradeQueue
 * and writes it into that stream. persistBatches runs when the batch is full, when the wait has
 * passed, when a control message arrives or on each scheduler tick; it points the statement at the
 * stream, tries the load up to three times, and clears both the queue and the stream.
 */
package com.elratix.cache.persistence;

import com.mysql.cj.jdbc.StatementImpl;
import com.elratix.cache.util.TradesDataInputStream;
import com.elratix.generated.ControlMessage;
import com.elratix.generated.V1TradeMsg;
import com.elratix.globalconfig.GlobalConfig;
import com.elratix.integration.data.DataEventProcessor;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * This implementation of the MessagePersistence collects the trade data events
 * sent to it into batches and loads each batch into the trade table with
 * LOAD DATA LOCAL INFILE, when the batch is full, when the wait time between
 * batches has passed, or when a control message arrives.
 */
public class FasterTradeSchemaMapper extends JdbcDaoSupport implements MessagePersistence {

    private static final Logger LOGGER = LogManager.getLogger(FasterTradeSchemaMapper.class);

    /**
     * Property keys read by readProperties. Their values must parse as a long, or the current
     * value is kept.
     */
    public static final String GLOBAL_CORTEX_FI_MAX_BATCH_SIZE_PROPERTY = "global.cortex.fi.maxBatchSize";
    public static final String GLOBAL_CORTEX_FI_MAX_WAIT_BETWEEN_BATCHES_PROPERTY = "global.cortex.fi.maxWaitBetweenBatchesInMillis";


    private DataEventProcessor failurelogger;

    private String tableName;

    /**
     * Prefix for the metadata query in populateTableColumns.
     */
    String SQL = "SELECT * FROM ";

    private StringBuilder loadBatchToDBString;

    private StatementImpl statement;

    private ArrayList<String> fields;

    /**
     * Maps each column name to its SQL type name. It is filled in init from an empty-result query
     * and passed to the stream with setFieldType.
     */
    private Map<String, String> columnDetails = new HashMap<>();

    /**
     * Becomes true on the first data event, so startOfFirstProcess records when processing began
     * for the end-to-end timing log.
     */
    private boolean isStart = false;


    /**
     * One statement is reused for every batch. createTradesSQLQuery recreates it, together with
     * the load text, when it is null or closed.
     */
    private StatementImpl tradeStatement;
    /**
     * MySQL splits the streamed rows using these delimiters, so the stream's output must use the
     * same ones.
     */
    private static final String FIELD_ENCLOSER = "\"";
    private static final String FIELD_TERMINATOR = "\t";
    private static final String LINE_TERMINATOR = "\n";
    private Connection connection;
    private String dbName;
    private String url;
    private String username;
    private String password;
    private boolean initFlag = true;

    private InputStream dataEventStream;

    /**
     * A default of 10000 applies when the property is missing or does not parse. A value set
     * through a setter before init survives only in that case, because readProperties overwrites
     * it.
     */
    private long maxBatchSize = 10000l;
    private long maxWaitBetweenBatchesInMillis = 10000l;

    private long startOfFirstProcess;

    private long startbatch = 0;

    private int totalTradesRowsInserted=0;

    /**
     * Holds the current batch keyed by TradeId, so a batch has at most one row per id. Its size
     * decides when the batch is full and is added to the inserted-row total after a successful
     * load.
     */
    private Map<String, PersistenceAwareV1TradeMsg> jobTradeQueue = new HashMap<String, PersistenceAwareV1TradeMsg>();
    /**
     * Holds the LOAD DATA text built by createTradesSQLQuery.
     */
    private StringBuilder tradesLoadBatchToDBString; //sql statement
    /**
     * Declared as InputStream but cast to TradesDataInputStream wherever it is used. init_vars
     * replaces any stream set through the setter.
     */
    private InputStream tradesDataInputStream;
    /**
     * Column order from DESC. The same list forms the statement's column list and is given to the
     * stream.
     */
    private ArrayList<String> tradeTableFields;
    /**
     * Sum, in milliseconds, of the execute times of successful loads.
     */
    private long totalInsertionTime = 0;

    private boolean isDataEvent = Boolean.FALSE;

    /**
     * Start of the current wait window. It is set in init and reset after every flush.
     */
    private long lastPersistBatchTime;

    private long lastReceivedTrxTime;

    /**
     * Counts every data event handed to processDataEvent, including duplicates and trades that
     * fail to be added.
     */
    private long totalCount = 0;


    /**
     * Loaded from GlobalConfig on the first readProperties call unless it is already set.
     */
    private Properties prop;


    public static Logger getLOGGER() {
        return LOGGER;
    }

    /**
     * Order matters: properties are read before the scheduler takes its period, and the column
     * list is built before it is handed to the stream. SQLException is logged here and, like
     * other failures, reaches the caller.
     */
    public void init() throws Exception {
        try {
            readProperties();
            // Must run before createTradesSQLQuery and the casts below, because it creates the
            // stream, the statement buffer and the field list they use.
            init_vars();
            if(null ==connection || connection.isClosed()) {
                connection = buildDbConnection();
            }
            // Goes through the Spring JdbcTemplate's data source, not through the connection
            // field.
            populateTableColumns();
            // Turns off foreign key checks for this connection's session, which is the one the
            // load statement is created from, so loaded rows are not checked against referenced
            // tables.
            StatementImpl foreignkeystatement = (StatementImpl)connection.createStatement();
            String foreignKeySQL = "SET FOREIGN_KEY_CHECKS = 0";
            foreignkeystatement.execute(foreignKeySQL);
            foreignkeystatement.close();
            createTradesSQLQuery();
            ((TradesDataInputStream)tradesDataInputStream).setFields(tradeTableFields);
            ((TradesDataInputStream)tradesDataInputStream).setFieldType(columnDetails);
            lastPersistBatchTime = DateTime.now().getMillis();
            // Started last, so the first tick, which runs at once, finds the statement and the
            // stream ready.
            startScheduler();

        } catch (SQLException e) {
            LOGGER.error("Caught exception while initializing bean ", e);
            throw e;
        }
    }

    /**
     * Runs at once and then every maxWaitBetweenBatchesInMillis ms on its own thread, flushing
     * only a non-empty queue. An exception escaping a scheduleAtFixedRate task cancels later runs,
     * so exceptions are caught and printed. A zero or negative period makes scheduleAtFixedRate
     * throw, which fails init.
     */
    private void startScheduler() {
        LOGGER.info("Started job scheduler for persisting Trade schema batches. Frequency : " + maxWaitBetweenBatchesInMillis + " ms.");
        ScheduledExecutorService refreshService = new ScheduledThreadPoolExecutor(1);
        refreshService.scheduleAtFixedRate(() -> {
            if(jobTradeQueue.size()>0){
                try {
                    persistBatches();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, maxWaitBetweenBatchesInMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stores the new connection in the field as well as returning it. The URL already carries
     * allowLoadLocalInfile from setUrl.
     */
    private Connection buildDbConnection() throws SQLException {
        connection = DriverManager.getConnection(url, username, password);

        return connection;
    }

    private void populateTableColumns() {
        // WHERE 1=2 matches no rows, so only the column metadata is fetched.
        String schemaSQL = SQL + tableName + " WHERE 1=2";
        SqlRowSet sqlRowSet = this.getJdbcTemplate().queryForRowSet(schemaSQL);

        for (int i = 1; i <= sqlRowSet.getMetaData().getColumnCount(); i++) {
            columnDetails.put(sqlRowSet.getMetaData().getColumnName(i), sqlRowSet.getMetaData().getColumnTypeName(i));
        }
        LOGGER.info("Column details : " + columnDetails.toString());

    }

    /**
     * Creates a fresh stream, statement buffer and field list on each call and drops the earlier
     * ones.
     */
    private void init_vars() {
            initFlag = false;

            tradesDataInputStream = new TradesDataInputStream();
            tradesLoadBatchToDBString = new StringBuilder();
            tradeTableFields = new ArrayList<>();

        }


    /**
     * Any failure is logged, and init continues with the current limits.
     */
    private void readProperties() {
        try {
            if(prop == null){
                prop = GlobalConfig.getProperties();
            }
            maxBatchSize = readLongProperty(GLOBAL_CORTEX_FI_MAX_BATCH_SIZE_PROPERTY, maxBatchSize);
            maxWaitBetweenBatchesInMillis = readLongProperty(GLOBAL_CORTEX_FI_MAX_WAIT_BETWEEN_BATCHES_PROPERTY, maxWaitBetweenBatchesInMillis);
        }catch(Exception ex){
            LOGGER.error("Exception while reading properties file : {}", ex);
            ex.printStackTrace();
        }
    }

    /**
     * "5000" gives 5000, while "5s" or a missing key returns target unchanged.
     */
    private long readLongProperty(String propertyName, long target) {
        String value = null;
        try {
            if (prop != null){
                value = prop.getProperty(propertyName);
                LOGGER.info("Value of "+propertyName+" is "+value);
                if (value != null && value.trim().length() > 0) {
                    target = Long.parseLong(value);
                } else {
                    LOGGER.error("Property not found, keeping the default value : " + target);
                }
            }
        } catch (Exception e1) {
            LOGGER.error("Exception while reading property : {}", e1);
        }
        return target;
    }

    @Override
    public void doProcess(Object msg) {
        // A ControlMessage leaves isDataEvent false and flushes the batch. A V1TradeMsg, null or
        // any other object ends with it true and goes to processDataEvent.
        if (msg == null || !(msg instanceof V1TradeMsg)) {
            isDataEvent = Boolean.FALSE;
        }
        if (msg == null || !(msg instanceof ControlMessage)) {
            isDataEvent = Boolean.TRUE;
        }

        if (isDataEvent) {
            lastReceivedTrxTime = DateTime.now().getMillis();

            try {
                processDataEvent(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                LOGGER.info("Received Control Message. Flushing batch.");
                // Flushes whatever size the batch has. An empty flush still clears the stream and
                // resets the wait window.
                persistBatches();
            } catch (Exception e) {
                LOGGER.error("Exception thrown while persisting batches: ", e);
            }
        }
    }

    /**
     * Exceptions, such as a failed cast to V1TradeMsg, are logged and swallowed here, so
     * doProcess's own catch is rarely reached.
     */
    private void processDataEvent(Object payload) throws Exception {
        try {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Processing Trade Data " + totalCount);
            }
            totalCount++;

            V1TradeMsg tradeMsg = (V1TradeMsg) payload;
            PersistenceAwareV1TradeMsg persistenceAwareDataEvent = new PersistenceAwareV1TradeMsg(tradeMsg);
            addToBatch(persistenceAwareDataEvent);

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Added to batch: " + persistenceAwareDataEvent.getDataEvent());
            }

            // Set after the first add, so the end-to-end time includes that trade.
            if (!isStart) {
                startOfFirstProcess = System.currentTimeMillis();
                isStart = true;
            }

            // Checked only when a trade arrives. The scheduler covers idle periods when nothing
            // triggers this check.
            if (isTimeToPersist()) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Batch timeout is success. Persisting. ");
                }
                persistBatches();
            }

        } catch (Exception ex) {
            LOGGER.error("Exception while processing tuple : " + payload);
            LOGGER.error("Exception is : {} ", ex);
        }

    }

    /**
     * Column names come from the first column of DESC output, in table order. The result reads
     * like LOAD DATA LOCAL INFILE 'file.txt' INTO TABLE db.t FIELDS TERMINATED BY '\t' ENCLOSED BY
     * '"' ESCAPED BY '' LINES TERMINATED BY '\n'(a,b,c). Exceptions are logged and rethrown.
     */
    private void createTradesSQLQuery() throws SQLException {
        try {
            if(connection == null || connection.isClosed()){
                connection = buildDbConnection();
            }

            tradeStatement = (StatementImpl) connection.createStatement();
            String tradeFieldsQuery = "desc " + dbName + "." + tableName;
            ResultSet rs = tradeStatement.executeQuery(tradeFieldsQuery);
            // rebuilt from scratch whenever the statement is recreated
            tradeTableFields.clear();
            tradesLoadBatchToDBString.setLength(0);
            while (rs.next()) {
                tradeTableFields.add(rs.getString(1));
            }

            tradesLoadBatchToDBString.append("LOAD DATA LOCAL INFILE 'file.txt' INTO TABLE ")
                    .append(dbName)
                    .append(".")
                    .append(tableName)
                    .append(" FIELDS TERMINATED BY '")
                    .append(FIELD_TERMINATOR)
                    .append("'")
                    .append(" ENCLOSED BY '")
                    .append(FIELD_ENCLOSER)
                    .append("'")
                    .append(" ESCAPED BY '' LINES TERMINATED BY '")
                    .append(LINE_TERMINATOR)
                    .append("'(");
            for (String field : tradeTableFields) {
                tradesLoadBatchToDBString.append(field).append(",");
            }
            tradesLoadBatchToDBString.deleteCharAt(tradesLoadBatchToDBString.length() - 1);
            tradesLoadBatchToDBString.append(")");


            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("SQL statement is " + tradesLoadBatchToDBString);
            }
        }catch(Exception ex) {
            LOGGER.error("Exception while creating SQL statement : {} ", ex);
            throw ex;
        }
    }

    /**
     * Pairs a trade with a persistence status. The status starts as PENDING and is set to COMPLETE
     * after a successful load. It is volatile so that a write by the scheduler thread is visible
     * to other threads.
     */
    private static final class PersistenceAwareV1TradeMsg {
        private final V1TradeMsg dataEvent;
        private volatile PersistenceStatus persistenceStatus = PersistenceStatus.PENDING;

        private PersistenceAwareV1TradeMsg(V1TradeMsg dataEvent) {
            this.dataEvent = dataEvent;
        }

        public V1TradeMsg getDataEvent() {
            return dataEvent;
        }

        public PersistenceStatus getPersistenceStatus() {
            return this.persistenceStatus;
        }

        public void setPersistenceStatus(PersistenceStatus persistenceStatus) {
            this.persistenceStatus = persistenceStatus;
        }
    }

    private enum PersistenceStatus {
        PENDING, COMPLETE, FAILED;
    }

    /**
     * Synchronized with persistBatches, so a flush cannot clear the queue or the stream partway
     * through an add.
     */
    private synchronized void addToBatch(PersistenceAwareV1TradeMsg persistAwareEvent) throws InterruptedException {
        try {
            V1TradeMsg payload = persistAwareEvent.getDataEvent();

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Adding to batch: " + persistAwareEvent.getDataEvent());
            }

            // TradeId is looked up by field name. A non-String value throws ClassCastException,
            // which the catch below logs.
            String tradeId = (String)payload.getFieldValue(V1TradeMsg._Fields.findByName("TradeId"));

            // The first trade with a given id wins. A later one in the same batch is logged and
            // written to neither the queue nor the stream, and once the batch is flushed the same
            // id is accepted again.
            if (jobTradeQueue.containsKey(tradeId)) {
                LOGGER.error("Received a duplicate trade within this batch: "+tradeId+" - Sending to failure LOGGER");
                return;
            }

            jobTradeQueue.put(tradeId, persistAwareEvent);
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Added to jobTradeQueue: " + jobTradeQueue.size());
            }

            ((TradesDataInputStream) tradesDataInputStream).addTradeMsg(payload);
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Added to tradesDataInputStream: " + tradesDataInputStream.toString());
            }

        }catch(Exception ex) {
            LOGGER.error("Exception while adding to batch: " + ex);
        }

    }

    /**
     * With the defaults, the 10000th distinct trade triggers a flush, as does any trade arriving
     * more than 10000 ms after the last flush. The size > 0 test keeps an empty queue from
     * matching when maxBatchSize is zero or negative.
     */
    private boolean isTimeToPersist() {
        return (jobTradeQueue.size() > 0 && jobTradeQueue.size() >= maxBatchSize)
                || ((DateTime.now().getMillis() - lastPersistBatchTime) > maxWaitBetweenBatchesInMillis);
    }

    private synchronized boolean persistBatches() throws Exception {
        try {
            startbatch = System.currentTimeMillis();
            LOGGER.debug("Persisting batches. ");

            LOGGER.info("1. Creating batch of " + jobTradeQueue.size() + " trades, took: " + (System.currentTimeMillis() - startbatch) + "ms");
            int tries = 0;

            if (jobTradeQueue.size() > 0) {
                ((TradesDataInputStream)tradesDataInputStream).sortQueue();
                // Up to three attempts, counted only on SQLException. The statement is recreated
                // only when it is null or closed.
                while (tries < 3) {
                    try {
                        if (tradeStatement == null || tradeStatement.isClosed()) {
                            createTradesSQLQuery();
                        }
                        // When this stream is set, the driver reads the rows from it instead of
                        // opening the file named in the statement.
                        tradeStatement.setLocalInfileInputStream(tradesDataInputStream);
                        long s = System.currentTimeMillis();
                        tradeStatement.execute(tradesLoadBatchToDBString.toString());
                        long e = System.currentTimeMillis();

                        // Counts the queue size as the inserted rows, not the count reported by
                        // the driver.
                        totalTradesRowsInserted+=jobTradeQueue.size();
                        LOGGER.info("2. Database insertion of " + jobTradeQueue.size() + " trades took: " + (e - s) + "ms");
                        totalInsertionTime+=(e - s);

                        break;
                    } catch (SQLException e) {
                        LOGGER.error("Exception trying to execute INFILE BULK INSERT FOR TRADES ", e);
                        tries++;
                    }
                }

                // After three failures the batch is still cleared below, so those trades are
                // dropped and only logged.
                if (tries == 3) {
                    LOGGER.error("*******************************ERROR***************************************");
                    LOGGER.error("!!!!!!!!!!! Could not persist trades to the DB after 3 tries !!!!!!!!!!");
                    LOGGER.error("***************************************************************************");

                } else {
                    for (PersistenceAwareV1TradeMsg e : jobTradeQueue.values()) {
                        e.setPersistenceStatus(PersistenceStatus.COMPLETE);
                    }
                }
            }

            ((TradesDataInputStream) tradesDataInputStream).clearDataEvents();
            jobTradeQueue.clear();

            lastPersistBatchTime = DateTime.now().getMillis();

            LOGGER.info("3. Total time for Inserting " +totalTradesRowsInserted + " records to DB: "+totalInsertionTime+"ms");
            LOGGER.info("4. Total time for processing " +totalTradesRowsInserted + " records end-to-end: "+(System.currentTimeMillis() - startOfFirstProcess)+"ms");


        }catch(Exception ex) {
            LOGGER.error("Exception while persisting batches :"+ex);
        }
        // Returns true even when an exception was caught.
        return true;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setUrl(String url) {
        if (url != null && url.contains("?")) {
            this.url =url + "&allowLoadLocalInfile=true";
        } else {
            this.url = url + "?allowLoadLocalInfile=true";
        }
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    public void setMaxBatchSize(int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    public void setMaxWaitBetweenBatchesInMillis(long maxWaitBetweenBatchesInMillis) {
        this.maxWaitBetweenBatchesInMillis = maxWaitBetweenBatchesInMillis;
    }

    /**
     * init keeps this connection only if it is non-null and open.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * init_vars replaces this stream during init.
     */
    public void setTradesDataInputStream(InputStream tradesDataInputStream) {
        this.tradesDataInputStream = tradesDataInputStream;
    }

    public InputStream getTradesDataInputStream() {
        return tradesDataInputStream;
    }
}
