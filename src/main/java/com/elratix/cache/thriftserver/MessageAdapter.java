/*
 * Runs a Thrift server on its own thread and answers each incoming lifecycle call by forwarding it
 * to a MessageClient, then returns that client's response to the remote caller. init starts run,
 * which keeps a MessageServer listening on serverPort and starts a new one a second after any
 * failure. Control and trade messages are first handed to every MessagePersistence in the list, in
 * list order, and only then forwarded. The other message types go straight through. The setters
 * must be called before init, since calls can arrive as soon as the server thread starts.
 */
package com.elratix.cache.thriftserver;

import com.elratix.cache.inmemory.TradeCache;
import com.elratix.cache.persistence.MessagePersistence;
import com.elratix.cache.thriftclient.MessageClient;
import com.elratix.generated.ControlMessage;
import com.elratix.generated.FixExecutionMsg;
import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.FixOrderMsg;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.V1ExecutionMsg;
import com.elratix.generated.V1OrderMsg;
import com.elratix.generated.V1TradeMsg;
import com.elratix.generated.V1TransactionMsg;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;

/**
 * <p>Title: MessageAdapter.java</p>
 * <p>Description: Uses a Thrift server as the interface into the system
 * and forwards the incoming messages to the message client.</p>
 */
public class MessageAdapter implements FixLifeCycleEventProcessorService.Iface,Runnable {

    private int serverPort;
    private TradeCache tradeCache;
    private MessageClient messageClient;
    /**
     * The list starts empty, so if no list is set, control and trade messages are forwarded
     * without being persisted.
     */
    private List<MessagePersistence> persistenceList = new ArrayList<MessagePersistence>();
    
    /**
     * Starts the server thread.
     */
    public void init() {
        Thread thread = new Thread(this);
        // Returns at once; the new thread reads serverPort and loops in run without end.
        thread.start();
    }
    
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
    
    public void setTradeCache(TradeCache tradeCache) {
        this.tradeCache = tradeCache;
    }
    
    
    public void setMessageClient(MessageClient messageClient) {
        this.messageClient = messageClient;
    }
    
    /**
     * Processes an order message.
     */
    public ProcessMessageResponse processOrderMessage(long uid,FixOrderMsg msg) throws TException {
        return(messageClient.processOrderMessage(uid,msg));
    }
    
    public ProcessMessageResponse processV1TransactionMessage(long uid,V1TransactionMsg msg) throws TException {
        return(messageClient.processV1TransactionMessage(uid,msg));
    }
    
    
    /**
     * Processes a V1 order message.
     */
    @Override
    public ProcessMessageResponse processV1OrderMessage(long uid, V1OrderMsg msg)
            throws TException {
        return(messageClient.processV1OrderMessage(uid,msg));
    }

    /**
     * Processes an execution message.
     * 
     */
    public ProcessMessageResponse processExecutionMessage(long uid,FixExecutionMsg msg) throws TException {
        return(messageClient.processExecutionMessage(uid,msg));
    }
    
    
    /**
     * Processes a V1 execution message.
     * 
     */
    @Override
    public ProcessMessageResponse processV1ExecutionMessage(long uid, V1ExecutionMsg msg)
            throws TException {
        return(messageClient.processV1ExecutionMessage(uid,msg));
    }
    
    /**
     * Persists the control message, then forwards it.
     */
    public ProcessMessageResponse processControlMessage(long uid,ControlMessage msg) throws TException {
        // Persistence runs before forwarding. If a persister throws, the message is not forwarded;
        // if forwarding fails after the client's retries, the message stays persisted.
        for(MessagePersistence messagePersistence:this.persistenceList) {
            messagePersistence.doProcess(msg);
        }
        return(messageClient.processControlMessage(uid, msg));
    }
    
    
    /**
     * Persists the trade message, then forwards it.
     */
    @Override
    public ProcessMessageResponse processV1TradeMessage(long uid,V1TradeMsg msg) throws TException {
        for(MessagePersistence messagePersistence:this.persistenceList) {
            messagePersistence.doProcess(msg);
        }
        return(messageClient.processV1TradeMessage(uid, msg));        
    }    
    
    
    @Override
    public void run() {
      
        // Each pass builds a fresh MessageServer, and serve blocks while it runs; whether serve
        // returns or throws, the loop starts another server on the same port.
        while(true) {
            System.out.println("MessageAdapter started thrift server on port " + serverPort);
            try {
                MessageServer server = new MessageServer();
                        server.serve(this,serverPort);
            } catch(Exception e) {
                System.out.println("MessageAdapter caught an exception from the thrift server");
                e.printStackTrace();
                System.out.println("Sleeping for 1 second to prevent thrashing...");
                // The pause keeps a port that cannot be bound from being retried in a tight loop;
                // an interrupt only cuts the pause short.
                try{Thread.sleep(1000);}catch(InterruptedException ie) {ie.printStackTrace();}
            }
        }
    } 
    
 
    public void setPersistenceList(List<MessagePersistence> persistenceList) {
        this.persistenceList = persistenceList;        
    }
}
