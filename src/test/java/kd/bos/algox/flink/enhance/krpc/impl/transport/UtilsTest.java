/*
 * Round-trips packets through Hessian serializers from Utils and checks that request ids, actor
 * names, nested messages and failure details survive.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;

import org.junit.Test;

public class UtilsTest {

    /**
     * The field is declared as Iterable rather than List, to check that Hessian restores an
     * ArrayList value with its elements in order.
     */
    public static class Values implements Serializable {
        Iterable<String> items;
    }

    /**
     * Writes into memory and reads the bytes back, using a new serializer instance for each
     * direction.
     */
    private static Object roundTrip(Object object) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.newHessianSerialize().serialize(object, out);
        return Utils.newHessianSerialize().deserialize(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void requestWithIterableFieldRoundTrips() throws IOException {
        Values values = new Values();
        values.items = new ArrayList<>(Arrays.asList("a", "b"));
        RequestPacket request = RequestPacket.newRequest(new RemoteMsg("actor", values));

        RequestPacket back = (RequestPacket) roundTrip(request);

        assertEquals(request.getId(), back.getId());
        assertEquals("actor", back.getRequestData().getActorName());
        Values backValues = (Values) back.getRequestData().getMessage();
        assertEquals(Arrays.asList("a", "b"), backValues.items);
    }

    @Test
    public void failResponseRoundTrips() throws IOException {
        ResponsePacket back = (ResponsePacket) roundTrip(ResponsePacket.fail("id-1", new IllegalStateException("boom")));

        assertEquals("id-1", back.getId());
        assertFalse(back.isOk());
        // The exception's message survives the trip, so a client can report the remote cause.
        assertEquals("boom", back.getError().getMessage());
    }
}
