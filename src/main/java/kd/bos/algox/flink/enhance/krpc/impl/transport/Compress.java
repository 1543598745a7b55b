/*
 * Exposes only a name; no compress or decompress method is declared.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

/**
 * 数据包压缩, 目前只读取其名称
 */
public interface Compress {

    String getName();
}
