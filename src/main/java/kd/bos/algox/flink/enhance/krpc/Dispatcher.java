/*
 * One-method callback that takes an incoming call together with its id and reply sender.
 */
package kd.bos.algox.flink.enhance.krpc;

import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsgPlus;

/**
 * 调度器: 接收服务端收到的远程调用
 */
public interface Dispatcher {

    void postMessage(RemoteMsgPlus msg);
}
