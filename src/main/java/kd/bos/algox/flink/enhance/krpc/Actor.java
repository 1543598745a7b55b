package kd.bos.algox.flink.enhance.krpc;

/**
 * Actor: 按名称注册到Dispatcher, 处理远程发来的消息
 */
public interface Actor {

    /**
     * @param message 远程发来的消息
     * @return 回复给调用方的结果
     */
    Object onReceive(Object message) throws Exception;
}
