/*
 * Listening side built by NettyTransport.buildServer; DispatcherImpl calls start before it reads
 * getPort.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

/**
 * 服务端: 接收远程调用
 */
public interface Server {

    void start() throws InterruptedException;

    void shutdown();

    /**
     * @return 实际绑定的端口
     */
    int getPort();
}
