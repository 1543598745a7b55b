/*
 * Ids come only from newRequest, as random UUID strings, so each packet gets its own id; the id
 * survives Hessian serialization together with the request.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;

/**
 * 请求数据包
 */
public class RequestPacket implements Serializable {
    private final String id;
    private final RemoteMsg requestData;

    private RequestPacket(String id, RemoteMsg requestData) {
        this.id = id;
        this.requestData = requestData;
    }

    /**
     * The private constructor makes this factory the only way to create a packet.
     */
    public static RequestPacket newRequest(RemoteMsg requestData) {
        return new RequestPacket(UUID.randomUUID().toString(), requestData);
    }

    public String getId() {
        return id;
    }

    public RemoteMsg getRequestData() {
        return requestData;
    }
}
