/*
 * Each reply names the request id it answers, either as a result or as a failure.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

/**
 * 服务端向客户端回复调用结果
 */
public interface ServerSender {

    void send(String id, Object result);

    void sendFail(String id, Throwable throwable);
}
