/*
 * Checks FasterTradeSchemaMapper, which queues trades and writes them in batches. batchingAdapter
 * writes the batch limits into the shared GlobalConfig properties, builds the mapper and runs its
 * init, then puts the mapper ahead of a fresh cache in a MessageAdapter's persistence list. The
 * tests cover three ways a batch is written: the batch fills up, a control message arrives, or the
 * wait between batches passes. They check the row count before and after each trigger, and they
 * inspect the queue through the mapper field. Blank account values and zero timestamps are
 * expected to be stored as NULL.
 */
package com.elratix.cache.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.elratix.cache.TestSupport;
import com.elratix.cache.thriftserver.MessageAdapter;
import com.elratix.cache.util.TradesDataInputStream;
import com.elratix.generated.ControlEventTypeEnum;
import com.elratix.generated.ControlMessage;
import com.elratix.globalconfig.GlobalConfig;

import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 4: trades are queued and loaded in batches with LOAD DATA LOCAL INFILE.
 */
public class FasterTradeSchemaMapperTest {

    /**
     * Used only through SimpleDateFormat when it is compared, so the checks hold in any time zone.
     */
    private static final long TIME = 1558256470000L;

    /**
     * Set by batchingAdapter so that a test can inspect the mapper's queue.
     */
    private FasterTradeSchemaMapper mapper;

    @Before
    public void setUp() {
        TestSupport.resetTable();
    }

    /** The limits come from global.properties, which override the bean's own settings. */
    private MessageAdapter batchingAdapter(long maxBatchSize, long maxWaitInMillis) throws Exception {
        // GlobalConfig returns one shared Properties, so these values stay in force for later
        // tests until a later call overwrites them.
        Properties properties = GlobalConfig.getProperties();
        properties.setProperty(FasterTradeSchemaMapper.GLOBAL_CORTEX_FI_MAX_BATCH_SIZE_PROPERTY, "" + maxBatchSize);
        properties.setProperty(FasterTradeSchemaMapper.GLOBAL_CORTEX_FI_MAX_WAIT_BETWEEN_BATCHES_PROPERTY, "" + maxWaitInMillis);
        mapper = newMapper("tradecache", "tradecache");
        // The limits must be set before init, because init reads them from the properties.
        mapper.init();
        // The scheduler's first check runs at once on its own thread: let it pass an empty queue.
        Thread.sleep(200);
        return TestSupport.messageAdapter(Arrays.asList(mapper, TestSupport.tradeCache(0)));
    }

    private static FasterTradeSchemaMapper newMapper(String dbName, String password) {
        FasterTradeSchemaMapper built = new FasterTradeSchemaMapper();
        built.setDataSource(TestSupport.DATA_SOURCE);
        built.setDbName(dbName);
        built.setTableName("trades");
        built.setUrl(TestSupport.URL);
        built.setUsername("tradecache");
        built.setPassword(password);
        return built;
    }

    @Test
    public void initFailsWhenItCannotConnectOrDescribeTheTable() {
        // The first mapper fails to connect and the second fails to describe the table; in both
        // cases init throws SQLException.
        assertThrows(SQLException.class, () -> newMapper("tradecache", "wrong").init());
        assertThrows(SQLException.class, () -> newMapper("nosuchdb", "tradecache").init());
    }

    @Test
    public void loadsAFullBatch() throws Exception {
        // A wait of 600000 ms is far longer than the test, so only reaching the batch size of 3
        // can trigger the load.
        MessageAdapter adapter = batchingAdapter(3, 600000);
        // The blank MasterAccount of F1 is expected as NULL, and the zero timestamp of F2 is
        // checked further down.
        adapter.processV1TradeMessage(1, TestSupport.trade("F1", "BAT", "ACME", "B", "SEC1", " ", TIME));
        adapter.processV1TradeMessage(2, TestSupport.trade("F2", "BAT", "ACME", "S", "SEC1", "ACC1", 0));
        assertEquals(0, TestSupport.rowCount());
        // The third trade fills the batch, and the rows are present as soon as the call returns,
        // so the load runs within that call.
        assertEquals(3L, adapter.processV1TradeMessage(3,
                TestSupport.trade("F3", "BAT", "ACME", "B", "SEC2", "ACC1", TIME)).getUid());
        assertEquals(3, TestSupport.rowCount());

        Map<String, Object> row = TestSupport.JDBC.queryForMap("SELECT * FROM trades WHERE TradeId = ?", "F1");
        assertEquals("BAT", row.get("Ticker"));
        // Timestamp.toString adds a fractional ".0".
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TIME) + ".0", row.get("TradeTimestamp").toString());
        assertNull(row.get("MasterAccount"));
        assertNull(row.get("SecurityName"));
        assertNull(TestSupport.JDBC.queryForObject("SELECT TradeTimestamp FROM trades WHERE TradeId = 'F2'", Object.class));
    }

    @Test
    public void dropsARepeatedTradeIdAndFlushesOnAControlMessage() throws Exception {
        MessageAdapter adapter = batchingAdapter(10, 600000);
        adapter.processV1TradeMessage(1, TestSupport.trade("D1", "BAT", "ACME", "B", "SEC1", "ACC1", TIME));
        // D1 is repeated with side S; the final assertion expects the first D1, with side B, to be
        // kept.
        adapter.processV1TradeMessage(2, TestSupport.trade("D1", "BAT", "ACME", "S", "SEC1", "ACC1", TIME));
        adapter.processV1TradeMessage(3, TestSupport.trade("D2", "BAT", "ACME", "S", "SEC1", "ACC1", TIME));
        assertEquals(0, TestSupport.rowCount());
        // Only two rows are queued for the load.
        InputStream queued = (InputStream) ((TradesDataInputStream) mapper.getTradesDataInputStream()).clone();
        // Each queued row ends with a newline, so splitting on newlines gives one entry per row.
        assertEquals(2, new String(queued.readAllBytes()).split("\n").length);

        // An END_OF_DAY control message writes the part batch without waiting.
        adapter.processControlMessage(4, new ControlMessage(ControlEventTypeEnum.END_OF_DAY, "20190519"));
        assertEquals(2, TestSupport.rowCount());
        assertEquals("B", TestSupport.JDBC.queryForObject("SELECT Side FROM trades WHERE TradeId = 'D1'", String.class));
    }

    @Test
    public void loadsAPartBatchOnceTheWaitHasPassed() throws Exception {
        // A batch of 10 never fills with one trade, so only the 300 ms wait can trigger the write.
        MessageAdapter adapter = batchingAdapter(10, 300);
        adapter.processV1TradeMessage(1, TestSupport.trade("W1", "BAT", "ACME", "B", "SEC1", "ACC1", TIME));
        // Polls every 100 ms for up to about 5 seconds, and stops as soon as the row appears.
        for (int i = 0; i < 50 && TestSupport.rowCount() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, TestSupport.rowCount());
    }
}
