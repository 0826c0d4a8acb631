/*
 * Static helpers that build the service's parts against one MySQL DataSource and one JdbcTemplate,
 * which every test and every built object share. The builders return objects that are already
 * configured: tradeCache and tradeSchemaMapper call init only after all their setters, and
 * messageAdapter starts the upstream server before it wires a MessageClient to it. startUpstream
 * starts UpstreamProcessorStub at most once per JVM, because its port can be bound only once.
 * trade builds test messages, and tradeIds turns a query's answer into a sorted id list so that
 * tests can compare it without depending on order.
 */
package com.elratix.cache;

import com.elratix.cache.inmemory.TradeCache;
import com.elratix.cache.persistence.MessagePersistence;
import com.elratix.cache.persistence.TradeSchemaMapper;
import com.elratix.cache.thriftclient.MessageClient;
import com.elratix.cache.thriftserver.MessageAdapter;
import com.elratix.generated.V1TradeMsg;
import com.elratix.generated.V1TradeQueryMsg;
import com.elratix.stubs.UpstreamProcessorStub;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Joins the service's parts as the shipped Spring configs do, against the database that .ci/run
 * starts and the upstream stand-in on the configs' port.
 */
public final class TestSupport {

    public static final String URL = "jdbc:mysql://localhost:3306/tradecache";
    public static final int UPSTREAM_PORT = 9092;
    /**
     * The JdbcTemplate below wraps this same DataSource, so rows written by the built objects are
     * visible to the test's own queries.
     */
    public static final DriverManagerDataSource DATA_SOURCE = new DriverManagerDataSource(URL, "tradecache", "tradecache");
    public static final JdbcTemplate JDBC = new JdbcTemplate(DATA_SOURCE);

    /**
     * Read and written only inside the synchronized startUpstream.
     */
    private static boolean upstreamStarted;

    private TestSupport() {
    }

    /**
     * Synchronized so that concurrent callers cannot both start a server, because a second bind on
     * UPSTREAM_PORT would fail.
     */
    public static synchronized void startUpstream() throws Exception {
        if (!upstreamStarted) {
            UpstreamProcessorStub.start(UPSTREAM_PORT);
            // The flag is set only after start returns, so a start that throws is attempted again
            // on the next call.
            upstreamStarted = true;
        }
    }

    public static void resetTable() {
        // Removes every row, because the table persists across tests; each test class calls this
        // before it seeds or writes rows.
        JDBC.update("DELETE FROM trades");
    }

    public static int rowCount() {
        return JDBC.queryForObject("SELECT COUNT(*) FROM trades", Integer.class);
    }

    /** A fresh cache holding every column, loading numberOfDays days up to a business date. */
    public static TradeCache tradeCache(int numberOfDays) throws Exception {
        TradeCache cache = new TradeCache();
        cache.setDataSource(DATA_SOURCE);
        cache.setNumberOfDays(numberOfDays);
        // TradeCacheTest shows the window: with numberOfDays 2 and business date 20190519, rows
        // dated 17 to 19 May are loaded, including 00:00:00 on the 17th and 23:59:59 on the 19th,
        // since DATE() compares whole days.
        cache.setSQL("SELECT * FROM trades WHERE DATE(TradeTimestamp) BETWEEN ? AND ?");
        // Every field name of V1TradeMsg, upper-cased.
        cache.setFieldsToBeCached(Arrays.stream(V1TradeMsg._Fields.values())
                .map(f -> f.getFieldName().toUpperCase()).collect(Collectors.toList()));
        // init comes after all the setters so that it sees the full configuration.
        cache.init();
        return cache;
    }

    /** Persists row by row into the trades table, caching into the given cache. */
    public static TradeSchemaMapper tradeSchemaMapper(TradeCache cache) throws Exception {
        TradeSchemaMapper mapper = new TradeSchemaMapper();
        mapper.setDataSource(DATA_SOURCE);
        mapper.setTableName("trades");
        mapper.setTradeCache(cache);
        mapper.init();
        return mapper;
    }

    /**
     * The retry settings govern failure timing: MessageAdapterTest expects 2 retries at 200 ms to
     * take at least 400 ms before it throws.
     */
    public static MessageClient messageClient(int port, long retryCount, long retryInterval) {
        MessageClient client = new MessageClient();
        client.setRemoteHost("localhost");
        client.setRemotePort(port);
        client.setRetryCountBeforeFailure(retryCount);
        client.setRetryInterval(retryInterval);
        return client;
    }

    /** A message adapter forwarding to the upstream stand-in, its server not started. */
    public static MessageAdapter messageAdapter(List<MessagePersistence> persistenceList) throws Exception {
        // The upstream must be listening before the adapter forwards anything.
        startUpstream();
        MessageAdapter adapter = new MessageAdapter();
        adapter.setMessageClient(messageClient(UPSTREAM_PORT, 3, 100));
        adapter.setPersistenceList(persistenceList);
        return adapter;
    }

    public static V1TradeMsg trade(String tradeId, String ticker, String issuer, String side, String securityId,
                                   String masterAccount, long tradeTimestamp) {
        V1TradeMsg trade = new V1TradeMsg();
        trade.setTradeId(tradeId);
        trade.setTicker(ticker);
        trade.setIssuer(issuer);
        trade.setSide(side);
        trade.setSecurityID(securityId);
        trade.setMasterAccount(masterAccount);
        // Every test trade gets the quantity "100", which TradeSchemaMapperTest reads back as a
        // decimal.
        trade.setTradeQuantity("100");
        trade.setTradeTimestamp(tradeTimestamp);
        return trade;
    }

    /** The trade ids of a query's answer, sorted. */
    public static List<String> tradeIds(List<V1TradeQueryMsg> trades) {
        // Sorting makes the result independent of the cache's order, and an empty answer gives an
        // empty list.
        return trades.stream().map(V1TradeQueryMsg::getTradeId).sorted().collect(Collectors.toList());
    }
}
