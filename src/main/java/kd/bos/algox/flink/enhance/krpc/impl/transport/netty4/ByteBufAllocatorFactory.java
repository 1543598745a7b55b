/*
 * Shares Netty's default pooled allocator as a single constant; the private constructor prevents
 * instances.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport.netty4;

import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;

/**
 * 收发数据使用的ByteBuf分配器
 */
public final class ByteBufAllocatorFactory {
    private ByteBufAllocatorFactory() {}

    public static final ByteBufAllocator INSTANCE = PooledByteBufAllocator.DEFAULT;
}
