/*
 * Pluggable stream codec for packets; Utils.newHessianSerialize returns the implementation that
 * the tests round-trip.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 数据包序列化
 */
public interface Serialize {

    String getName();

    void serialize(Object object, OutputStream outputStream) throws IOException;

    Object deserialize(InputStream inputStream) throws IOException;
}
