package kd.bos.algox.flink.enhance.krpc.impl.transport.netty4;

import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * 客户端Channel, 由Bootstrap通过无参构造器反射创建
 */
public class NioSocketChannelEnhance extends NioSocketChannel {
}
