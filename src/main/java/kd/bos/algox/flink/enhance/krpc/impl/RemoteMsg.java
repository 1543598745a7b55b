/*
 * Immutable pair carried inside a RequestPacket; the message must itself be serializable for the
 * request to be written, as the tests show.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.io.Serializable;

/**
 * 远程调用消息: 远程节点上接收消息的Actor名称, 以及消息本身
 */
public class RemoteMsg implements Serializable {
    private final String actorName;
    private final Object message;

    public RemoteMsg(String actorName, Object message) {
        this.actorName = actorName;
        this.message = message;
    }

    public String getActorName() {
        return actorName;
    }

    public Object getMessage() {
        return message;
    }
}
