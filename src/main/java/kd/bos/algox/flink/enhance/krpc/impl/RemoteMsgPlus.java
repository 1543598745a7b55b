/*
 * Server-side copy of a received RemoteMsg that also keeps the request id and the sender, so
 * DispatcherImpl can address its reply or failure by that id.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import kd.bos.algox.flink.enhance.krpc.impl.transport.ServerSender;

/**
 * 服务端交给Dispatcher的消息: 附带请求id与回复用的sender
 */
public class RemoteMsgPlus extends RemoteMsg {
    private final String id;
    private final ServerSender sender;

    public RemoteMsgPlus(String id, RemoteMsg requestData, ServerSender sender) {
        super(requestData.getActorName(), requestData.getMessage());
        this.id = id;
        this.sender = sender;
    }

    public String getId() {
        return id;
    }

    public ServerSender getSender() {
        return sender;
    }
}
