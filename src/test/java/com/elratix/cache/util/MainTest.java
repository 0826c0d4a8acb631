/*
 * Runs Main with the shipped tradecache.xml on a daemon thread and drives it from the outside over
 * Thrift. connect keeps retrying until each server accepts connections. A trade is sent to the
 * message service on port 9090 and then read back from the query service on port 9091, which shows
 * that the two servers share one cache. The upstream must already be listening, because the
 * message service forwards what it receives.
 */
package com.elratix.cache.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elratix.cache.TestSupport;
import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.V1TradeQueryMsg;
import com.elratix.generated.V1TradeQueryService;

import java.util.Arrays;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.junit.Test;

/**
 * Job 1: Main starts the shipped tradecache.xml; a trade sent to the message port comes back from
 * the query port.
 */
public class MainTest {

    /**
     * Retries every 100 ms; the 300th failure, after about 30 seconds, is rethrown instead of
     * slept on.
     */
    private static TSocket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            TSocket socket = new TSocket("localhost", port);
            try {
                socket.open();
                return socket;
            } catch (TTransportException notYet) {
                if (i == 300) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void startsBothServersFromTheClasspathConfig() throws Exception {
        TestSupport.resetTable();
        TestSupport.startUpstream();
        // Daemon, so the still-running Main does not keep the JVM alive after the tests end.
        Thread main = new Thread(() -> Main.main(new String[] {"tradecache.xml"}));
        main.setDaemon(true);
        main.start();

        FixLifeCycleEventProcessorService.Client messages =
                new FixLifeCycleEventProcessorService.Client(new TBinaryProtocol(connect(9090)));
        long now = System.currentTimeMillis();
        // The trade is stamped with now so that the window below catches it.
        assertEquals(41L, messages.processV1TradeMessage(41L,
                TestSupport.trade("M1", "MAIN", "ACME", "B", "SEC1", "ACC1", now)).getUid());

        V1TradeQueryService.Client queries = new V1TradeQueryService.Client(new TBinaryProtocol(connect(9091)));
        V1TradeQueryMsg query = new V1TradeQueryMsg();
        // The window from now-1 to now includes the trade stamped at now.
        query.setStartTime(now - 1);
        query.setStopTime(now);
        query.setQueryTicker("MAIN");
        query.setQuerySide("B");
        query.setQuerySecurityID("SEC1");
        assertEquals(Arrays.asList("M1"), TestSupport.tradeIds(queries.queryMarkUpDown(42L, query)));
        // Main is expected to keep running while its servers serve.
        assertTrue(main.isAlive());
    }
}
