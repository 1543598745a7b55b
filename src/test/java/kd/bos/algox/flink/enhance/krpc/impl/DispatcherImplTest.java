/*
 * Runs a real dispatcher and client over loopback on a random port, with four actors: "upper"
 * upper-cases, "record" queues and echoes its message, "broken" always throws, and "plain" returns
 * an object that is not Serializable. Each test builds the node through start, asks or tells, and
 * waits on a Reply latch. The @After method shuts the dispatcher down even when an assertion
 * fails.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.flink.enhance.krpc.impl.transport.Client;

import org.junit.After;
import org.junit.Test;

public class DispatcherImplTest {
    /**
     * Filled by the record actor and polled with a timeout in tellReachesActor.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private DispatcherImpl dispatcher;

    /**
     * Callback that captures whichever of result or error arrives and then releases the latch; the
     * fields are volatile so the waiting test thread sees values written in the callback.
     */
    private static class Reply implements Client.Call {
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile Object result;
        private volatile Throwable error;

        @Override
        public void onSuccess(Object result) {
            this.result = result;
            latch.countDown();
        }

        @Override
        public void onFail(Throwable throwable) {
            this.error = throwable;
            latch.countDown();
        }

        Reply await() throws InterruptedException {
            // Fails the test if neither callback fires within ten seconds, instead of hanging.
            assertTrue("no reply in time", latch.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Does not implement Serializable, so writing it fails both as a request message and as an
     * actor's reply.
     */
    private static class NotSerializable {
        private final int value = 1;
    }

    private Client start(DispatcherConfig config) throws InterruptedException {
        dispatcher = new DispatcherImpl(config);
        dispatcher.registerActor("upper", message -> ((String) message).toUpperCase());
        dispatcher.registerActor("record", message -> {
            received.add(message);
            return message;
        });
        dispatcher.registerActor("broken", message -> {
            throw new IllegalStateException("actor broke");
        });
        dispatcher.registerActor("plain", message -> new NotSerializable());
        dispatcher.start();
        return dispatcher.connect("127.0.0.1", dispatcher.getPort());
    }

    private static Reply ask(Client client, String actorName, Object message) {
        Reply reply = new Reply();
        client.ask(new RemoteMsg(actorName, message), reply);
        return reply;
    }

    @After
    public void shutdown() {
        if (dispatcher != null) {
            dispatcher.shutdown();
        }
    }

    @Test
    public void askAnswersThroughActor() throws InterruptedException {
        Client client = start(new DispatcherConfig("127.0.0.1", 0));
        Reply hello = ask(client, "upper", "hello");
        Reply world = ask(client, "upper", "world");

        assertEquals("HELLO", hello.await().result);
        assertEquals("WORLD", world.await().result);
        client.close();
    }

    @Test
    public void askFailsForUnknownOrThrowingActor() throws InterruptedException {
        Client client = start(new DispatcherConfig("127.0.0.1", 0));

        // An unknown actor name fails with a message containing that name, from DispatcherImpl's
        // IllegalArgumentException.
        assertTrue(ask(client, "nobody", "x").await().error.getMessage().contains("nobody"));
        assertEquals("actor broke", ask(client, "broken", "x").await().error.getMessage());
        // 请求或结果无法写出时, 调用方也要收到失败
        assertTrue(ask(client, "upper", new NotSerializable()).await().error.getMessage().contains("Serializable"));
        assertTrue(ask(client, "plain", "x").await().error.getMessage().contains("Serializable"));
        client.close();
    }

    @Test
    public void tellReachesActor() throws InterruptedException {
        Client client = start(new DispatcherConfig("127.0.0.1", 0));
        client.tell(new RemoteMsg("record", "ping"));

        assertEquals("ping", received.poll(10, TimeUnit.SECONDS));
        client.close();
    }

    @Test
    public void frameOverMaxFrameSizeIsDropped() throws InterruptedException {
        DispatcherConfig config = new DispatcherConfig("127.0.0.1", 0);
        config.setMaxFrameSize(1024);
        Client client = start(config);
        // A 4096-char string serializes to more than the 1024-byte max frame, so this request
        // never reaches the record actor, and its Reply is never awaited.
        char[] big = new char[4096];
        Arrays.fill(big, 'a');
        ask(client, "record", new String(big));

        // The next small ask still succeeds on the same connection, and received holds only
        // "small", which shows the oversized frame was dropped rather than delivered.
        assertEquals("small", ask(client, "record", "small").await().result);
        assertEquals(Arrays.asList("small"), Arrays.asList(received.toArray()));
        client.close();
    }
}
