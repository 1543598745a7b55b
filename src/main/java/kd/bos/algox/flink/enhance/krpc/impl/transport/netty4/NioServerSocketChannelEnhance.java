package kd.bos.algox.flink.enhance.krpc.impl.transport.netty4;

import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * 服务端Channel, 由ServerBootstrap通过无参构造器反射创建
 */
public class NioServerSocketChannelEnhance extends NioServerSocketChannel {
}
