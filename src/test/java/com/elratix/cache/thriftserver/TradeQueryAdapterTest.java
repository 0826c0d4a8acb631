/*
 * Runs the surveillance queries against a cache filled through TradeSchemaMapper. setUp resets the
 * table and records three trades one second apart. A and B share the issuer ACME, security SEC1
 * and ticker TCK but differ in side and account. C is a buy of SEC2 from issuer OTHER. Each test
 * narrows the window, the ticker, the side, the security or the account, and expects exactly the
 * matching ids. The tests show that a security id matches in any letter case. A window from T-1 to
 * T+k includes the trade at T, and a window that starts at T excludes it.
 */
package com.elratix.cache.thriftserver;

import static org.junit.Assert.assertEquals;

import com.elratix.cache.TestSupport;
import com.elratix.cache.inmemory.TradeCache;
import com.elratix.cache.persistence.TradeSchemaMapper;
import com.elratix.generated.V1TradeQueryMsg;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 6 to 10: the surveillance queries over trades recorded into a fresh cache. Every window
 * excludes its StartTime and includes its StopTime.
 */
public class TradeQueryAdapterTest {

    /**
     * A is at T, B at T+1000 and C at T+2000.
     */
    private static final long T = 1558256470000L;

    private TradeCache cache;
    private TradeQueryAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetTable();
        // No control message is ever sent, so the cache holds only what the mapper's doProcess
        // adds below.
        cache = TestSupport.tradeCache(0);
        TradeSchemaMapper mapper = TestSupport.tradeSchemaMapper(cache);
        // The mapper writes each row and adds it to the cache, so all three trades can be queried
        // at once.
        mapper.doProcess(TestSupport.trade("A", "TCK", "ACME", "B", "SEC1", "ACC1", T));
        mapper.doProcess(TestSupport.trade("B", "TCK", "ACME", "S", "SEC1", "ACC2", T + 1000));
        mapper.doProcess(TestSupport.trade("C", "TCK", "OTHER", "B", "SEC2", "ACC1", T + 2000));
        adapter = new TradeQueryAdapter();
        adapter.setTradeCache(cache);
    }

    private static V1TradeQueryMsg query(long startTime, long stopTime) {
        V1TradeQueryMsg query = new V1TradeQueryMsg();
        query.setStartTime(startTime);
        query.setStopTime(stopTime);
        return query;
    }

    private static V1TradeQueryMsg byTicker(long startTime, long stopTime, String ticker, String side, String securityId) {
        V1TradeQueryMsg query = query(startTime, stopTime);
        query.setQueryTicker(ticker);
        query.setQuerySide(side);
        query.setQuerySecurityID(securityId);
        return query;
    }

    private static List<String> ids(String... ids) {
        return Arrays.asList(ids);
    }

    @Test
    public void insiderTradingByIssuer() throws Exception {
        // T-1 to T+1000 holds A and B; raising StartTime to T drops A.
        V1TradeQueryMsg query = query(T - 1, T + 1000);
        query.setEntityName("ACME");
        assertEquals(ids("A", "B"), TestSupport.tradeIds(adapter.queryInsiderTrading(1, query)));
        query.setStartTime(T);
        assertEquals(ids("B"), TestSupport.tradeIds(adapter.queryInsiderTrading(1, query)));
        query.setEntityName("NOBODY");
        assertEquals(Collections.emptyList(), adapter.queryInsiderTrading(1, query));
    }

    @Test
    public void insiderTradingByTickerAndAccount() throws Exception {
        // The side is null and the blank account is expected to match any account, so A and B
        // (SEC1) are returned and C (SEC2) is not. Setting ACC2 narrows the result to B.
        V1TradeQueryMsg query = byTicker(T - 1, T + 2000, "TCK", null, "sec1");
        query.setQueryMasterAccount(" ");
        assertEquals(ids("A", "B"), TestSupport.tradeIds(adapter.queryTradInsiderTrading(1, query)));
        query.setQueryMasterAccount("ACC2");
        assertEquals(ids("B"), TestSupport.tradeIds(adapter.queryTradInsiderTrading(1, query)));
        query.setQueryTicker("NONE");
        assertEquals(Collections.emptyList(), adapter.queryTradInsiderTrading(1, query));
    }

    @Test
    public void markUpDownMatchesSideAndSecurity() throws Exception {
        // Side B and the security "Sec1" select only A; side S selects B.
        assertEquals(ids("A"), TestSupport.tradeIds(adapter.queryMarkUpDown(1, byTicker(T - 1, T + 2000, "TCK", "B", "Sec1"))));
        assertEquals(ids("B"), TestSupport.tradeIds(adapter.queryMarkUpDown(1, byTicker(T - 1, T + 2000, "TCK", "S", "SEC1"))));
        // A StartTime of T excludes A, and C is the only SEC2 buy.
        assertEquals(ids("C"), TestSupport.tradeIds(adapter.queryMarkUpDown(1, byTicker(T, T + 2000, "TCK", "B", "SEC2"))));
        assertEquals(Collections.emptyList(), adapter.queryMarkUpDown(1, byTicker(T - 1, T + 2000, "NONE", "B", "SEC1")));
    }

    @Test
    public void parkingIsTheMarkUpDownLookup() throws Exception {
        // queryParking is expected to return the same trades as queryMarkUpDown for the same
        // query.
        assertEquals(ids("A"), TestSupport.tradeIds(adapter.queryParking(1, byTicker(T - 1, T + 2000, "TCK", "B", "sec1"))));
        // A StopTime of T+1999 stops one millisecond before C.
        assertEquals(Collections.emptyList(), adapter.queryParking(1, byTicker(T, T + 1999, "TCK", "B", "SEC2")));
    }

    @Test
    public void tradesByTickerAndSide() {
        // Called on the cache directly: side B gives A and C, and a StartTime of T leaves only C.
        assertEquals(ids("A", "C"), TestSupport.tradeIds(cache.getTradesByTicker(T - 1, T + 2000, "TCK", "B")));
        assertEquals(ids("C"), TestSupport.tradeIds(cache.getTradesByTicker(T, T + 2000, "TCK", "B")));
        assertEquals(Collections.emptyList(), cache.getTradesByTicker(T - 1, T + 1999, "TCK", "X"));
    }
}
