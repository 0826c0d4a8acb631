/*
 * Binds a server socket on the given port and serves trade queries through a Thrift TSimpleServer,
 * which handles one connection at a time on the calling thread. serve blocks until the server
 * stops, and the volatile field lets stop, called from another thread, reach the running server.
 */
package com.elratix.cache.thriftserver;

import com.elratix.generated.V1TradeQueryService;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * <p>Title: TradeQueryServer.java</p>
 * <p>Description: Provides the server component.</p>
 */
public class TradeQueryServer {
	
	
	private volatile TSimpleServer server;
	
	/**
	 * Serves the listener.
	 */
	public void serve(V1TradeQueryService.Iface listener,
	                  int serverPort) throws TTransportException {
        
	    // The processor decodes each query and calls the matching Iface method on the listener.
	    V1TradeQueryService.Processor<V1TradeQueryService.Iface> processor;
		processor = new V1TradeQueryService.Processor<V1TradeQueryService.Iface>(listener);

		//Destination port directly bound to this instance.
		final TServerTransport serverTransport = new TServerSocket(serverPort);
        
		server = new TSimpleServer(   // Instantiate the server.		
				     new TServer.Args(serverTransport).processor(processor));                       
		
		System.out.println("Thrift server activating transport " + serverTransport);
        // Blocks until stop is called or serving fails; only one client connection is served at a
        // time, so a long-held connection delays every other query.
        server.serve();		
		System.out.println("Thrift server closing down transport " + serverTransport);
	}
	
	
	/**
     * Stops the server.
     */
    public void stop() {
        // Does nothing until serve has created the server.
        if(server!=null) {
            System.out.println("Thrift server stopping...");
            server.stop();
            System.out.println("Thrift server stopped.");
        }
    }
}
