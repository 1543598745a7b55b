/*
 * Supplies the Hessian-based Serialize used by the transport, configured with a serializer factory
 * that reads values of type Iterable into a List. One HessianSerialize is built in the static
 * initializer, and newHessianSerialize hands out that same instance on every call, so all users
 * share its SerializerFactory.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.CollectionDeserializer;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;
import com.caucho.hessian.io.SerializerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class Utils {
    private Utils() {}

    private final static Log log = LogFactory.getLog("NettyTransport");

    public static class HessianSerialize implements Serialize {
        private final SerializerFactory serializerFactory;

        public HessianSerialize(SerializerFactory serializerFactory) {
            this.serializerFactory = serializerFactory;
        }

        @Override
        public String getName() {
            return "hessian";
        }

        @Override
        public void serialize(Object object, OutputStream outputStream) throws IOException {
            try {
                HessianOutput out = new HessianOutput(outputStream);
                out.setSerializerFactory(serializerFactory);
                out.writeObject(object);
                // Closing outputStream as well flushes buffered wrappers such as PacketEncoder's
                // BufferedOutputStream into the ByteBuf; the caller's stream is closed by this
                // method.
                out.close();
                outputStream.close();
            } catch (IOException ex) {
                // Logged here and rethrown, so the caller still sees the failure.
                log.error("Serialize object fail, msg: " + ex.getMessage(), ex);
                throw ex;
            }
        }

        @Override
        public Object deserialize(InputStream inputStream) throws IOException {
            HessianInput input = new HessianInput(inputStream);
            input.setSerializerFactory(serializerFactory);
            try {
                return input.readObject();
            } finally {
                // Both streams are closed in finally, whether readObject returns or throws.
                inputStream.close();
                input.close();
            }
        }
    }

    public static class KRPCSerializerFactory extends AbstractSerializerFactory {

        @Override
        public Serializer getSerializer(Class aClass) throws HessianProtocolException {
            // Returning null leaves serialization of every class to SerializerFactory's own
            // lookup.
            return null;
        }

        public Deserializer getDeserializer(Class cl) throws HessianProtocolException {
            // Only a request for Iterable itself is handled, reading the value with a
            // CollectionDeserializer that builds a List; any other class returns null and falls
            // back to the default deserializers.
            if (cl.equals(Iterable.class)) {
                return new CollectionDeserializer(List.class);
            }
            return null;
        }

    }

    private static final HessianSerialize hessianSerialize;

    static {
        SerializerFactory serializerFactory = new SerializerFactory();
        // The added factory is consulted alongside SerializerFactory's built-in rules.
        serializerFactory.addFactory(new KRPCSerializerFactory());
        hessianSerialize = new HessianSerialize(serializerFactory);
    }

    /**
     * Returns the shared instance from the static block rather than a new one.
     */
    public static HessianSerialize newHessianSerialize() {
        return hessianSerialize;
    }
}
