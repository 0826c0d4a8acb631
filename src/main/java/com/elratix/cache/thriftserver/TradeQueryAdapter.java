/*
 * Serves trade-cache queries over Thrift from a background thread. Each query method unpacks the
 * time window and filter fields of the incoming V1TradeQueryMsg, passes them to a TradeCache
 * lookup and returns that list unchanged. init starts run, which keeps a TradeQueryServer
 * listening on serverPort and starts a new one a second after any failure. The port and cache must
 * be set before init, since queries can arrive once the thread starts.
 */
package com.elratix.cache.thriftserver;

import com.elratix.cache.inmemory.TradeCache;
import com.elratix.generated.V1TradeQueryMsg;
import com.elratix.generated.V1TradeQueryService;

import java.util.List;

import org.apache.thrift.TException;

/**
 * <p>Title: TradeQueryAdapter.java</p>
 * <p>Description: An adapter class that provides a Thrift
 * interface for querying the trade cache.</p>
 *
 */
public class TradeQueryAdapter implements V1TradeQueryService.Iface,Runnable {
    
    private int serverPort;
    /**
     * Every query method reads this cache; queries from this adapter's server arrive one at a
     * time, since TradeQueryServer uses a single-threaded server.
     */
    private TradeCache tradeCache;
    
    
    /**
     * Starts the server thread.
     */
    public void init() {
        Thread thread = new Thread(this);
        thread.start();
    }

    
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
    
    
    public void setTradeCache(TradeCache tradeCache) {
        this.tradeCache = tradeCache;
    }
    
    
    /**
     * Filters by time window and entity name only.
     */
    public List<V1TradeQueryMsg> queryInsiderTrading(long uid,V1TradeQueryMsg v1TradeQueryMsg) throws TException {
        return tradeCache.getTradesByEntity(v1TradeQueryMsg.getStartTime(),
                                            v1TradeQueryMsg.getStopTime(),
                                            v1TradeQueryMsg.getEntityName());
    }

    @Override
    public List<V1TradeQueryMsg> queryTradInsiderTrading(long uid,V1TradeQueryMsg v1TradeQueryMsg) throws TException {
	    // Adds ticker, master account and security ID filters to the time window.
	    return tradeCache.getTradInsiderTrading(v1TradeQueryMsg.getStartTime(),
	                                             v1TradeQueryMsg.getStopTime(),
	                                             v1TradeQueryMsg.getQueryTicker(),
	                                             v1TradeQueryMsg.getQueryMasterAccount(),
	                                             v1TradeQueryMsg.getQuerySecurityID());
	    
	}
    
    @Override
    public List<V1TradeQueryMsg> queryMarkUpDown(long uid,V1TradeQueryMsg v1TradeQueryMsg) throws TException {
        // Looks up trades by ticker, side and security ID within the time window.
        return tradeCache.getTradesByTickerAndSymbol(v1TradeQueryMsg.getStartTime(),
                                                     v1TradeQueryMsg.getStopTime(),
                                                     v1TradeQueryMsg.getQueryTicker(),
                                                     v1TradeQueryMsg.getQuerySide(),
                                                     v1TradeQueryMsg.getQuerySecurityID());
    }
    
    @Override
    public List<V1TradeQueryMsg> queryParking(long uid,V1TradeQueryMsg v1TradeQueryMsg) throws TException {
        // Makes the same lookup with the same arguments as queryMarkUpDown, so both methods return
        // the same trades for the same message.
        return tradeCache.getTradesByTickerAndSymbol(v1TradeQueryMsg.getStartTime(),
                                                     v1TradeQueryMsg.getStopTime(),
                                                     v1TradeQueryMsg.getQueryTicker(),
                                                     v1TradeQueryMsg.getQuerySide(),
                                                     v1TradeQueryMsg.getQuerySecurityID());       
        
    }
    
    
    
    @Override
    public void run() {
      
        // Each pass blocks in serve; after a return or an exception, a new server is built on the
        // same port.
        while(true) {
            System.out.println("TradeQueryAdapter started thrift server on port " + serverPort);
            try {
                TradeQueryServer server = new TradeQueryServer();
                        server.serve(this, serverPort);
            } catch(Exception e) {
                System.out.println("TradeQueryAdapter caught an exception from the thrift server");
                e.printStackTrace();
                System.out.println("Sleeping for 1 second to prevent thrashing...");
                // Waits one second between failed starts; an interrupt only shortens the wait.
                try{Thread.sleep(1000);}catch(InterruptedException ie) {ie.printStackTrace();}
            }
        }
    } 
}
