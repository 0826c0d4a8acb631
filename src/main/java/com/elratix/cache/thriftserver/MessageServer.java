/*
 * Binds a server socket on the given port and serves the supplied handler through a Thrift
 * thread-pool server, which blocks the caller until the server stops. The server reference is kept
 * in a volatile field, so stop, called from another thread, can reach the running server and end
 * the blocking serve.
 */
package com.elratix.cache.thriftserver;

import com.elratix.generated.FixLifeCycleEventProcessorService;

import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * <p>Title: MessageServer.java</p>
 * <p>Description: Provides the server component.</p>
 */
public class MessageServer {
	
    
	private volatile TThreadPoolServer  server;   // Thread pool server.
	
	/**
	 * Serves the listener.
	 */
	public void serve(FixLifeCycleEventProcessorService.Iface listener,int serverPort) throws TTransportException {
        
	    // The processor decodes each request and dispatches it to the matching Iface method on the
	    // listener.
	    FixLifeCycleEventProcessorService.Processor<FixLifeCycleEventProcessorService.Iface> processor;
		processor = new FixLifeCycleEventProcessorService.Processor<FixLifeCycleEventProcessorService.Iface>(listener);

		//Destination port directly bound to this instance.
		final TServerTransport serverTransport = new TServerSocket(serverPort);
        
		// Instantiate the server.		
		server = new TThreadPoolServer(
				   (new TThreadPoolServer.Args(serverTransport))
				       .processor(processor).minWorkerThreads(1));                       
		
		System.out.println("Thrift server activating transport " + serverTransport);
        // Blocks here until stop is called or serving fails; a failure to bind the port surfaces
        // earlier, as a TTransportException from the TServerSocket constructor.
        server.serve();
		System.out.println("Thrift server closing down transport " + serverTransport);
	}
	
	
	/**
     * Stops the server.
     */
    public void stop() {
        // Does nothing if serve has not yet built the server.
        if(server!=null) {
            System.out.println("Thrift server stopping...");
            server.stop();
            System.out.println("Thrift server stopped.");
        }
    }
}
