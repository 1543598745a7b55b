/*
 * Reply to one request, keyed by that request's id. The two factories keep the fields consistent:
 * ok true means response holds the result and error is null, and ok false means error holds the
 * cause and response is null.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import java.io.Serializable;

/**
 * 响应数据包: 成功时带结果, 失败时带异常
 */
public class ResponsePacket implements Serializable {
    private final String id;
    private final boolean ok;
    private final Object response;
    private final Throwable error;

    private ResponsePacket(String id, boolean ok, Object response, Throwable error) {
        this.id = id;
        this.ok = ok;
        this.response = response;
        this.error = error;
    }

    public static ResponsePacket success(String id, Object result) {
        return new ResponsePacket(id, true, result, null);
    }

    public static ResponsePacket fail(String id, Throwable error) {
        return new ResponsePacket(id, false, null, error);
    }

    public String getId() {
        return id;
    }

    public boolean isOk() {
        return ok;
    }

    /**
     * Null is also a valid success result, so check isOk rather than this value.
     */
    public Object getResponse() {
        return response;
    }

    public Throwable getError() {
        return error;
    }
}
