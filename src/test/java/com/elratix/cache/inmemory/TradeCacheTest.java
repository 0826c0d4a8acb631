/*
 * Checks that a control message loads the table rows of a date window into the cache and that
 * later windows replace earlier ones. setUp seeds four rows that sit one second either side of the
 * window 17 to 19 May 2019. cachedIds builds a cache with numberOfDays 2 and routes the control
 * message through a MessageAdapter whose persistence list holds only that cache, so the returned
 * ids show which rows the window took. The other tests call doProcess or addTradeToCache on the
 * cache directly and read the results back through its query methods.
 */
package com.elratix.cache.inmemory;

import static org.junit.Assert.assertEquals;

import com.elratix.cache.TestSupport;
import com.elratix.cache.thriftserver.MessageAdapter;
import com.elratix.generated.ControlEventTypeEnum;
import com.elratix.generated.ControlMessage;
import com.elratix.generated.V1TradeQueryMsg;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 5: a START_OF_DAY control message loads the trades of numberOfDays days up to its business
 * date from the table into the cache.
 */
public class TradeCacheTest {

    @Before
    public void setUp() {
        TestSupport.resetTable();
        // Each seeded row shares Ticker SOD, Side B, SEC1 and ACC1, so only the TradeTimestamp
        // decides whether a row is inside a window.
        String insert = "INSERT INTO trades (TradeId, Ticker, Side, SecurityID, MasterAccount, TradeQuantity, TradeTimestamp)"
                + " VALUES (?, 'SOD', 'B', 'SEC1', 'ACC1', 12.50, ?)";
        // BEFORE is one second before 17 May and AFTER is the first second of 20 May, so both fall
        // outside the window.
        TestSupport.JDBC.update(insert, "BEFORE", "2019-05-16 23:59:59");
        TestSupport.JDBC.update(insert, "FIRST", "2019-05-17 00:00:00");
        TestSupport.JDBC.update(insert, "LAST", "2019-05-19 23:59:59");
        TestSupport.JDBC.update(insert, "AFTER", "2019-05-20 00:00:00");
    }

    private static List<String> cachedIds(ControlEventTypeEnum eventType) throws Exception {
        TradeCache cache = TestSupport.tradeCache(2);
        MessageAdapter adapter = TestSupport.messageAdapter(Arrays.asList(cache));
        // The adapter returns the upstream's response, which carries the uid it was given.
        assertEquals(9L, adapter.processControlMessage(9L, new ControlMessage(eventType, "20190519")).getUid());
        return TestSupport.tradeIds(cache.getAllTrades());
    }

    @Test
    public void startOfDayLoadsTheTradesOfItsWindow() throws Exception {
        assertEquals(Arrays.asList("FIRST", "LAST"), cachedIds(ControlEventTypeEnum.START_OF_DAY));
    }

    @Test
    public void otherEventTypesLoadNothing() throws Exception {
        assertEquals(Collections.emptyList(), cachedIds(ControlEventTypeEnum.END_OF_DAY));
    }

    @Test
    public void aLaterStartOfDayReplacesTheEarlierWindow() throws Exception {
        // With numberOfDays 0, only the business date itself is loaded: 20190519 loads LAST, and
        // 20190516 then loads BEFORE. The assertions expect LAST to be gone, both from
        // getAllTrades and from the ticker lookup.
        TradeCache cache = TestSupport.tradeCache(0);
        cache.doProcess(new ControlMessage(ControlEventTypeEnum.START_OF_DAY, "20190519"));
        cache.doProcess(new ControlMessage(ControlEventTypeEnum.START_OF_DAY, "20190516"));
        assertEquals(Arrays.asList("BEFORE"), TestSupport.tradeIds(cache.getAllTrades()));
        // A window from 0 to Long.MAX_VALUE covers any timestamp.
        assertEquals(Arrays.asList("BEFORE"), TestSupport.tradeIds(cache.getTradesByTicker(0, Long.MAX_VALUE, "SOD", "B")));
    }

    @Test
    public void loadedTradesAnswerQueries() throws Exception {
        // This row is dated inside the window but has no MasterAccount, so the ACC1 query below
        // must not return it.
        TestSupport.JDBC.update("INSERT INTO trades (TradeId, Ticker, Side, SecurityID, TradeTimestamp)"
                + " VALUES ('NOACCOUNT', 'SOD', 'B', 'SEC1', '2019-05-18 00:00:00')");
        TradeCache cache = TestSupport.tradeCache(2);
        cache.doProcess(new ControlMessage(ControlEventTypeEnum.START_OF_DAY, "20190519"));
        // The lower-case "sec1" is expected to match the stored SEC1.
        List<V1TradeQueryMsg> trades = cache.getTradInsiderTrading(0, Long.MAX_VALUE, "SOD", "ACC1", "sec1");
        assertEquals(Arrays.asList("FIRST", "LAST"), TestSupport.tradeIds(trades));
        V1TradeQueryMsg first = trades.stream().filter(t -> t.getTradeId().equals("FIRST")).findFirst().get();
        // Timestamp.valueOf reads the text in the JVM's default time zone, so the expected millis
        // match however the zone is set.
        assertEquals(Timestamp.valueOf("2019-05-17 00:00:00").getTime(), first.getTradeTimestamp());
    }

    @Test
    public void addSkipsAColumnNamedByNoTradeField() {
        Map<String, String> columnDetails = new HashMap<>();
        columnDetails.put("TradeId", "VARCHAR");
        columnDetails.put("TICKER", "VARCHAR");
        // The cache gets no DataSource and no init, and addTradeToCache still works on it.
        TradeCache cache = new TradeCache();
        cache.setFieldsToBeCached(Arrays.asList("TRADEID", "TICKER"));
        cache.addTradeToCache(TestSupport.trade("ADDED", "SOD", "ACME", "B", "SEC1", "ACC1", 1L), columnDetails);
        assertEquals(Arrays.asList("ADDED"), TestSupport.tradeIds(cache.getAllTrades()));
    }
}
