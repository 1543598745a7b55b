/*
 * Holds the bind address, port, frame limit, TCP and timeout settings for the KRPC dispatcher as a
 * plain mutable bean, plus a static helper that turns Flink's Akka frame-size option into a byte
 * count. Only setPort and setMaxFrameSize adjust their input; every other setter stores the value
 * as given. Fields marked deprecated keep their defaults, getters and setters.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import org.apache.flink.configuration.AkkaOptions;
import org.apache.flink.configuration.Configuration;

/**
 * Dispatcher配置类
 */
public class DispatcherConfig {

    /**
     * Null and 0 when the no-argument constructor is used, until setBindAddress and setPort fill
     * them in.
     */
    private String bindAddress;
    private int port;

    @Deprecated
    private int dispatcherWorkerThreadCountMin = 2;
    @Deprecated
    private int dispatcherWorkerThreadCountMax = 4;

    /**
     * 调度线程(检查Actor是否存活)
     *
     */
    @Deprecated
    private int dispatcherScheduleThreadCount = 1;

    /**
     * Actor存活检查超时: 单位: 毫秒
     */
    private int actorRefCheckTimeoutMillis = 30 * 60 * 1000;

    /**
     * 最大数据帧, 一次发送的数据包不允许超过该大小
     */
    private long maxFrameSize = 100 * 1024 * 1024;

    /**
     * 是否计算最小延时
     */
    private boolean tcpNoDelay = true;

    /**
     * 连接超时时间: 单位: 毫秒
     */
    private int connectTimeout = 5000;

    public DispatcherConfig() {}

    public DispatcherConfig(String bindAddress, int port) {
        this.bindAddress = bindAddress;
        this.port = port;
    }

    /**
     * Reads Flink's frame-size string and returns it in bytes, accepting the unit suffixes
     * Typesafe Config understands, e.g. "2MiB" gives 2097152.
     */
    public static long parseFrameSize(Configuration configuration) {
        // Wrapping the raw value as a key=value line lets the Typesafe parser read it as a config
        // entry, so it can then be read as a memory size.
        Config cfg = ConfigFactory.parseString("framesize=" + configuration.getString(AkkaOptions.FRAMESIZE));
        // getMemorySize applies the unit, e.g. "10485760b" gives 10485760; a value without a valid
        // size format makes this call throw.
        return cfg.getMemorySize("framesize").toBytes();
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Values above Integer.MAX_VALUE are lowered to Integer.MAX_VALUE - 1 so the limit fits an
     * int, e.g. 3221225472 (3 GiB) becomes 2147483646, while Integer.MAX_VALUE itself passes
     * unchanged.
     */
    public void setMaxFrameSize(long maxFrameSize) {
        if (maxFrameSize > Integer.MAX_VALUE) {
            maxFrameSize = Integer.MAX_VALUE - 1;
        }
        this.maxFrameSize = maxFrameSize;
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    // 端口范围[0,65535], 0表示随机
    public void setPort(int port) {
        // Negative input is stored as 0, e.g. -1 becomes 0; any other value passes through.
        if (port < 0) {
            this.port = 0;
        } else {
            this.port = port;
        }
    }

    /**
     * 提交动作到远程执行调用线程数
     * @param dispatcherWorkerThreadCountMin 调用线程数
     */
    public void setDispatcherWorkerThreadCountMin(int dispatcherWorkerThreadCountMin) {
        this.dispatcherWorkerThreadCountMin = dispatcherWorkerThreadCountMin;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public int getPort() {
        return port;
    }

    public int getDispatcherWorkerThreadCountMin() {
        return dispatcherWorkerThreadCountMin;
    }

    public int getClientNioEventLoopGroupThreadCount() {
        return clientNioEventLoopGroupThreadCount;
    }

    /**
     * 客户端Reactor 线程数, 负责发送请求
     * @param clientNioEventLoopGroupThreadCount 默认: 1
     */
    public void setClientNioEventLoopGroupThreadCount(int clientNioEventLoopGroupThreadCount) {
        this.clientNioEventLoopGroupThreadCount = clientNioEventLoopGroupThreadCount;
    }

    public int getServerNioBossEventLoopGroupThreadCount() {
        return serverNioBossEventLoopGroupThreadCount;
    }

    /**
     * 服务端负责Accept线程数
     * @param serverNioBossEventLoopGroupThreadCount 默认: 1
     */
    public void setServerNioBossEventLoopGroupThreadCount(int serverNioBossEventLoopGroupThreadCount) {
        this.serverNioBossEventLoopGroupThreadCount = serverNioBossEventLoopGroupThreadCount;
    }

    public int getServerNioWorkerEventLoopGroupThreadCount() {
        return serverNioWorkerEventLoopGroupThreadCount;
    }

    /**
     * 服务端数据跟读/写线程数
     * @param serverNioWorkerEventLoopGroupThreadCount 默认: 2
     */
    public void setServerNioWorkerEventLoopGroupThreadCount(int serverNioWorkerEventLoopGroupThreadCount) {
        this.serverNioWorkerEventLoopGroupThreadCount = serverNioWorkerEventLoopGroupThreadCount;
    }

    /**
     * Declared after the accessors; Java allows fields anywhere in the class body, and these
     * initializers still run before either constructor's body.
     */
    @Deprecated
    private int clientNioEventLoopGroupThreadCount = 1;

    @Deprecated
    private int serverNioBossEventLoopGroupThreadCount = 1;
    @Deprecated
    private int serverNioWorkerEventLoopGroupThreadCount = 2;

    public int getDispatcherScheduleThreadCount() {
        return dispatcherScheduleThreadCount;
    }

    public void setDispatcherScheduleThreadCount(int dispatcherScheduleThreadCount) {
        this.dispatcherScheduleThreadCount = dispatcherScheduleThreadCount;
    }

    /**
     * Defaults to 30 * 60 * 1000 = 1800000 ms, i.e. 30 minutes.
     */
    public int getActorRefCheckTimeoutMillis() {
        return actorRefCheckTimeoutMillis;
    }

    public void setActorRefCheckTimeoutMillis(int actorRefCheckTimeoutMillis) {
        this.actorRefCheckTimeoutMillis = actorRefCheckTimeoutMillis;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public int getDispatcherWorkerThreadCountMax() {
        return dispatcherWorkerThreadCountMax;
    }

    public void setDispatcherWorkerThreadCountMax(int dispatcherWorkerThreadCountMax) {
        this.dispatcherWorkerThreadCountMax = dispatcherWorkerThreadCountMax;
    }

    /**
     * Defaults to 100 * 1024 * 1024 = 104857600 bytes (100 MiB), computed in int arithmetic
     * without overflow.
     */
    public long getMaxFrameSize() {
        return maxFrameSize;
    }

    /**
     * Defaults to 5000 ms.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

}
