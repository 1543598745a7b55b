/*
 * Checks that NettyThreadFactory names threads with its prefix and a counter that starts at 0 and
 * rises by one for each thread.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NettyTransportTest {

    @Test
    public void threadFactoryNamesThreadsInOrder() {
        NettyTransport.NettyThreadFactory factory = new NettyTransport.NettyThreadFactory("name");

        assertEquals("name-0", factory.newThread(() -> { }).getName());
        assertEquals("name-1", factory.newThread(() -> { }).getName());
    }
}
