/*
 * Forwards each kind of lifecycle message to a remote Thrift service over one blocking socket, and
 * reconnects and retries after failures. Every public process method tags its message with a type
 * code and hands it to doProcess, which picks the matching client call. Because doProcess is
 * synchronized on the instance, calls from all threads go out one at a time over the shared
 * transport and client. Host and port must be set before init or the first call. shutdown closes
 * the socket, so the next call reconnects.
 */
package com.elratix.cache.thriftclient;

import com.elratix.generated.ControlMessage;
import com.elratix.generated.FixExecutionMsg;
import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.FixOrderMsg;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.V1ExecutionMsg;
import com.elratix.generated.V1OrderMsg;
import com.elratix.generated.V1TradeMsg;
import com.elratix.generated.V1TransactionMsg;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * <p>Title: MessageClient.java</p>
 * <p>Description: Provides a Thrift client service that retries
 * when the upstream services are not available or are unstable.</p>
 */
public class MessageClient implements FixLifeCycleEventProcessorService.Iface {
	
	/**
	 * Stays false until init opens a connection; any failed call or shutdown clears it, so the
	 * next doProcess pass rebuilds the socket and client.
	 */
	private boolean isOK = false;				// Tracks state.
	private String remoteHost;					// The remote host name.
	private int remotePort;						// The remote port.
	private TTransport transport;
	private FixLifeCycleEventProcessorService.Client client;		// The Thrift client.
	
	private static final Logger logger = LogManager.getLogger(MessageClient.class);			// Standard logger.
	/**
	 * A negative value retries forever, zero makes doProcess throw without any attempt, and a
	 * positive n allows n retries after the first attempt.
	 */
	private long retryCountBeforeFailure = -1;		// Default to infinite.
	private long retryInterval = 1000;				// Retry every 1s.
	
	/**
	 * These type codes are passed to doProcess, where each selects one client method and the cast
	 * applied to the message object, so a code must match the class that its public method passes.
	 */
	private static final int LEGACY_ORDER = 1;			// Legacy FIX order message.
	private static final int LEGACY_EXECUTION = 2;		// Legacy FIX execution message.
	private static final int V1_ORDER = 3;				// V1 order message.
	private static final int V1_EXECUTION = 4;			// V1 execution message.
	private static final int CONTROL_MESSAGES = 5;		// Control messages.
	private static final int V1_TRADE = 6;				// V1 trade message.
	private static final int V1_TRANSACTION = 7;		// V1 transaction message.

    public void setRemotePort(int remotePort) {
    	this.remotePort = remotePort;
    }
    
    public void setRemoteHost(String remoteHost) {
    	this.remoteHost = remoteHost;
    }
    
    public void setRetryCountBeforeFailure(long retryCount) {
    	retryCountBeforeFailure = retryCount;
    }
    
    public void setRetryInterval(long retryInterval) {
    	this.retryInterval = retryInterval;
    }
    
    /**
     * Opens up a socket connection to the designated remote host.
     */
    public synchronized void init() throws TException {
    	
    	// Does nothing while a connection is marked good, and because the method is synchronized,
    	// repeated or concurrent calls open at most one socket per failure.
    	if (!isOK) {
    		logger.info("Creating new socket connection to '" + remoteHost + "' port " + remotePort);
    		transport = new TSocket(remoteHost,remotePort);
            // The socket opens before the protocol and client are built; if open throws a
            // TException, isOK stays false and the next call tries again.
            transport.open();
            TProtocol protocol = new  TBinaryProtocol(transport);
            client = new FixLifeCycleEventProcessorService.Client(protocol);
            isOK = true;
    	}
    }
    
    
    /**
     * Real logic for actually processing the incoming message, and updating
     * the client state in case any problems crop up.
     */
    private synchronized ProcessMessageResponse doProcess(int messageType,long uid,Object msg) throws TException {
    	// Copies the configured count so that each call gets its own retry budget; the field
    	// itself only steers the loop condition and the sign check below.
    	long thisRetryCount = retryCountBeforeFailure;
		
		// The loop ends only by returning a response or by throwing; with a configured count of
		// zero the body never runs and the final throw follows.
		while (retryCountBeforeFailure != 0) {
			ProcessMessageResponse orderResponse;
			
			try {				
				// Reconnects at the start of each pass when the previous pass failed or the socket
				// is no longer open.
				if (!isOK || !transport.isOpen()) {
					init();
				}
				
				switch (messageType) {
				case LEGACY_ORDER:
					orderResponse = client.processOrderMessage(uid,(FixOrderMsg)msg);
					break;
				case LEGACY_EXECUTION:
					orderResponse = client.processExecutionMessage(uid,(FixExecutionMsg)msg);
					break;
				case V1_ORDER:
					orderResponse = client.processV1OrderMessage(uid,(V1OrderMsg)msg);
					break;
				case V1_EXECUTION:			
					orderResponse = client.processV1ExecutionMessage(uid,(V1ExecutionMsg)msg);
					break;
				case CONTROL_MESSAGES:
				    orderResponse = client.processControlMessage(uid,(ControlMessage)msg);
				    break;
				case V1_TRADE:
				    orderResponse = client.processV1TradeMessage(uid,(V1TradeMsg)msg);
				    break;
				case V1_TRANSACTION:
                    orderResponse = client.processV1TransactionMessage(uid,(V1TransactionMsg)msg);
                    break;
				default:
					// This is thrown inside the try, so the handler below catches it and treats it
					// like a failed remote call.
					throw new TException("Internal Error - unknown thrift message type requested");						
				}				
			} 
			catch(TException te) {
				// Marks the connection bad so that the next pass calls init again; only TException
				// is retried, and any other exception, such as a failed cast, goes straight to the
				// caller.
				isOK = false;
				// With a count of 3, failures take the budget to 2, 1 and then 0, and the fourth
				// failure rethrows, so there are four attempts in all; with the default of -1 the
				// budget never reaches 0 and is never decremented.
				if (thisRetryCount == 0) {
					throw te;
				} else if (retryCountBeforeFailure > 0) {
					thisRetryCount--;
				}
				try {
					// The instance lock stays held during the sleep, so other callers block until
					// this call returns or gives up.
					Thread.sleep(retryInterval);
				} catch(InterruptedException ie) {
					// An interrupt ends retrying at once and reaches the caller as a TException.
					throw new TException("Thread was interrupted");
				}
				continue;
			}
						
			logger.info("Received response status " + orderResponse.getStatus() + " for ID " + orderResponse.getUid());
			return orderResponse;
		}
		
		throw new TException("Thrift transport reached max retries of " + retryCountBeforeFailure);
    }
    
    /**
     * Processes an order message.
     */
    @Override
    public synchronized ProcessMessageResponse processOrderMessage(long uid,FixOrderMsg msg) throws TException {
        return(doProcess(LEGACY_ORDER,uid,msg));
    }
    
    /**
     * This method is not synchronized, but doProcess takes the instance lock, so the call is still
     * serialized with all the others.
     */
    public ProcessMessageResponse processV1TransactionMessage(long uid,V1TransactionMsg msg) throws TException {
        return (doProcess(V1_TRANSACTION,uid,msg));
    }

    /**
     * Processes an execution message.
     */
    @Override
    public synchronized ProcessMessageResponse processExecutionMessage(long uid,FixExecutionMsg msg) throws TException {
        return(doProcess(LEGACY_EXECUTION,uid,msg));
    }
    
    
    /**
     * Processes a V1 order message.
     */
    @Override
    public synchronized ProcessMessageResponse processV1OrderMessage(long uid, V1OrderMsg msg)
            throws TException {
        return(doProcess(V1_ORDER,uid,msg));
    }

    /**
     * Processes a V1 execution message.
     */
    @Override
    public synchronized ProcessMessageResponse processV1ExecutionMessage(long uid, V1ExecutionMsg msg)
            throws TException {
        return(doProcess(V1_EXECUTION,uid,msg));
    }  
    
    
    @Override
    public ProcessMessageResponse processControlMessage(long uid,ControlMessage msg) throws TException {
        return(doProcess(CONTROL_MESSAGES, uid,msg));
    }

    @Override
    public ProcessMessageResponse processV1TradeMessage(long uid,V1TradeMsg msg) throws TException {
        return (doProcess(V1_TRADE,uid,msg));
    }
    
    
    /**
     * Closes down the connection.
     */
    public synchronized void shutdown() {
        // The null check covers shutdown before any init; clearing isOK afterwards makes the next
        // doProcess reconnect.
        if (transport != null) {
            transport.close();
        }
        isOK = false;
	}
}
