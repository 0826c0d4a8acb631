/*
 * Checks that MessageAdapter passes each kind of message through MessageClient to the upstream
 * call of the same name. It also checks how MessageClient retries when no server is listening. The
 * upstream echoes the uid and labels its status with the call's name, so assertForwarded proves
 * which method was reached.
 */
package com.elratix.cache.thriftserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elratix.cache.TestSupport;
import com.elratix.cache.thriftclient.MessageClient;
import com.elratix.generated.FixExecutionMsg;
import com.elratix.generated.FixOrderMsg;
import com.elratix.generated.ProcessMessageResponse;
import com.elratix.generated.V1ExecutionMsg;
import com.elratix.generated.V1OrderMsg;
import com.elratix.generated.V1TransactionMsg;
import com.elratix.stubs.UpstreamProcessorStub;

import java.util.ArrayList;

import org.apache.thrift.TException;
import org.junit.Test;

/**
 * Job 2: MessageAdapter forwards through MessageClient to the upstream and returns its response.
 */
public class MessageAdapterTest {

    /**
     * The expected status is STATUS plus a space plus the name of the upstream method, so a
     * message routed to the wrong call fails here.
     */
    private static void assertForwarded(String call, long uid, ProcessMessageResponse response) {
        assertEquals(uid, response.getUid());
        assertEquals(UpstreamProcessorStub.STATUS + " " + call, response.getStatus());
    }

    @Test
    public void forwardsEachKindOfMessageToItsUpstreamCall() throws Exception {
        // With an empty persistence list, nothing is stored and messages are only forwarded.
        MessageAdapter adapter = TestSupport.messageAdapter(new ArrayList<>());
        assertForwarded("processOrderMessage", 1, adapter.processOrderMessage(1, new FixOrderMsg()));
        assertForwarded("processExecutionMessage", 2, adapter.processExecutionMessage(2, new FixExecutionMsg()));
        assertForwarded("processV1OrderMessage", 3, adapter.processV1OrderMessage(3, new V1OrderMsg()));
        assertForwarded("processV1ExecutionMessage", 4, adapter.processV1ExecutionMessage(4, new V1ExecutionMsg()));
        assertForwarded("processV1TransactionMessage", 5,
                adapter.processV1TransactionMessage(5, new V1TransactionMsg()));
    }

    @Test
    public void failsOnceTheRetriesAreSpent() {
        MessageAdapter adapter = new MessageAdapter();
        // Nothing listens on 19093, so every attempt fails until the 2 retries at 200 ms are used
        // up.
        adapter.setMessageClient(TestSupport.messageClient(19093, 2, 200));
        long start = System.currentTimeMillis();
        assertThrows(TException.class, () -> adapter.processOrderMessage(6, new FixOrderMsg()));
        // Two retries, each after one retryInterval.
        assertTrue(System.currentTimeMillis() - start >= 400);
    }

    @Test
    public void retriesUntilTheUpstreamComesUp() throws Exception {
        // 50 retries at 100 ms give about 5 seconds, well past the 500 ms the upstream takes to
        // come up on this port.
        MessageClient client = TestSupport.messageClient(19094, 50, 100);
        new Thread(() -> {
            try {
                Thread.sleep(500);
                UpstreamProcessorStub.start(19094);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        // The client is called directly, without an adapter, and its call succeeds once a retry
        // finds the server.
        assertForwarded("processOrderMessage", 7, client.processOrderMessage(7, new FixOrderMsg()));
    }
}
