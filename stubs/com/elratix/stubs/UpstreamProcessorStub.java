// Stand-in for the upstream processor (another system, not had here); see the README.
package com.elratix.stubs;

import com.elratix.generated.ControlMessage;
import com.elratix.generated.FixExecutionMsg;
import com.elratix.generated.FixLifeCycleEventProcessorService;
import com.elratix.generated.FixOrderMsg;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.V1ExecutionMsg;
import com.elratix.generated.V1OrderMsg;
import com.elratix.generated.V1TradeMsg;
import com.elratix.generated.V1TransactionMsg;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * STAND-IN for the upstream processor that MessageClient forwards to, a separate system that is
 * not part of this project. It prints every message it receives and answers each call with a
 * ProcessMessageResponse carrying that call's uid. Usage: UpstreamProcessorStub [port], 9092 by
 * default.
 */
public class UpstreamProcessorStub implements FixLifeCycleEventProcessorService.Iface {

    public static final String STATUS = "RECEIVED";

    public static void main(String[] args) throws TTransportException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9092);
    }

    /**
     * Binds the port at once and serves on a thread of its own.
     */
    public static TServer start(int port) throws TTransportException {
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(port))
                .processor(new FixLifeCycleEventProcessorService.Processor<>(new UpstreamProcessorStub())));
        new Thread(server::serve).start();
        System.out.println("Upstream processor stand-in listening on port " + port);
        return server;
    }

    private ProcessMessageResponse receive(String call, long uid, Object msg) {
        System.out.println("Upstream stand-in received " + call + " uid " + uid + ": " + msg);
        return new ProcessMessageResponse(uid, STATUS + " " + call);
    }

    @Override
    public ProcessMessageResponse processOrderMessage(long uid, FixOrderMsg msg) {
        return receive("processOrderMessage", uid, msg);
    }

    @Override
    public ProcessMessageResponse processExecutionMessage(long uid, FixExecutionMsg msg) {
        return receive("processExecutionMessage", uid, msg);
    }

    @Override
    public ProcessMessageResponse processV1OrderMessage(long uid, V1OrderMsg msg) {
        return receive("processV1OrderMessage", uid, msg);
    }

    @Override
    public ProcessMessageResponse processV1ExecutionMessage(long uid, V1ExecutionMsg msg) {
        return receive("processV1ExecutionMessage", uid, msg);
    }

    @Override
    public ProcessMessageResponse processV1TransactionMessage(long uid, V1TransactionMsg msg) {
        return receive("processV1TransactionMessage", uid, msg);
    }

    @Override
    public ProcessMessageResponse processControlMessage(long uid, ControlMessage msg) {
        return receive("processControlMessage", uid, msg);
    }

    @Override
    public ProcessMessageResponse processV1TradeMessage(long uid, V1TradeMsg msg) {
        return receive("processV1TradeMessage", uid, msg);
    }
}
