package com.elratix.cache.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.elratix.cache.TestSupport;
import com.elratix.cache.inmemory.TradeCache;
import com.elratix.cache.thriftserver.MessageAdapter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.springframework.dao.DuplicateKeyException;

/**
 * Job 3: a trade becomes a row and a cache entry, then is forwarded; a failed insert is not cached
 * and fails the call.
 */
public class TradeSchemaMapperTest {

    @Test
    public void recordsATradeAsARowAndACacheEntry() throws Exception {
        TestSupport.resetTable();
        TradeCache cache = TestSupport.tradeCache(0);
        TradeSchemaMapper mapper = TestSupport.tradeSchemaMapper(cache);
        MessageAdapter adapter = TestSupport.messageAdapter(Arrays.asList(mapper, cache));
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2019-05-19 09:01:10").getTime();

        assertEquals(1L, adapter.processV1TradeMessage(1L,
                TestSupport.trade("R1", "ROW", "ACME", "B", "SEC1", " ", time)).getUid());
        Map<String, Object> row = TestSupport.JDBC.queryForMap("SELECT * FROM trades WHERE TradeId = ?", "R1");
        assertEquals("ROW", row.get("Ticker"));
        assertEquals("2019-05-19 09:01:10.0", row.get("TradeTimestamp").toString());
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) row.get("TradeQuantity")));
        // Unset and blank fields are left out of the insert.
        assertNull(row.get("SecurityName"));
        assertNull(row.get("MasterAccount"));
        assertEquals(Arrays.asList("R1"), TestSupport.tradeIds(cache.getTradesByTicker(time - 1, time, "ROW", "B")));

        // The same TradeId again: the insert fails, so the call fails and the trade is not cached.
        assertThrows(DuplicateKeyException.class, () ->
                adapter.processV1TradeMessage(2L, TestSupport.trade("R1", "ROW", "ACME", "S", "SEC1", "ACC1", time)));
        assertEquals(1, TestSupport.rowCount());
        assertEquals(Collections.emptyList(), cache.getTradesByTicker(time - 1, time, "ROW", "S"));
    }
}
