/*
 * Sending side of a call: tell is one-way, and ask reports through Call's onSuccess or onFail;
 * clients from DispatcherImpl.connect are already connected.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;

/**
 * 客户端: 连接远程节点并发送调用
 */
public interface Client {

    void connect() throws InterruptedException;

    /**
     * 发送调用, 不关心结果
     */
    void tell(RemoteMsg msg);

    /**
     * 发送调用, 结果通过call回调
     */
    void ask(RemoteMsg msg, Call call);

    void close();

    /**
     * 调用结果回调
     */
    interface Call {

        void onSuccess(Object result);

        void onFail(Throwable throwable);
    }
}
