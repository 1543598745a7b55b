/*
 * Builds Netty-based KRPC clients and servers that exchange serialized request and response
 * packets over TCP, each frame prefixed by a 4-byte length. NettyTransport holds shared settings
 * and copies them into each NettyServer or NettyClient it builds. On the server, a decoded
 * RequestPacket goes to the Dispatcher together with a NettyServerSender bound to the same
 * channel, which later writes the ResponsePacket back. On the client, ask records the caller's
 * Call under the request id before writing, and the inbound handler completes and removes it when
 * the matching response arrives. Clients must connect before ask or tell, since their channel is
 * only set in doConnect.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algox.flink.enhance.krpc.Dispatcher;
import kd.bos.algox.flink.enhance.krpc.impl.DispatcherImpl;
import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;
import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsgPlus;
import kd.bos.algox.flink.enhance.krpc.impl.transport.netty4.ByteBufAllocatorFactory;
import kd.bos.algox.flink.enhance.krpc.impl.transport.netty4.NioServerSocketChannelEnhance;
import kd.bos.algox.flink.enhance.krpc.impl.transport.netty4.NioSocketChannelEnhance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

/**
 * 传输协议
 */
public class NettyTransport {
    private final static Log log = LogFactory.getLog("NettyTransport");

    /**
     * Null by default; handed to every server, client and codec built here, and reported as "null"
     * by their toString.
     */
    private Compress compress;
    private Serialize serialize;
    private Dispatcher dispatcher;
    private boolean tcpNoDelay;
    private int connectTimeout = 5000;
    /**
     * Default Integer.MAX_VALUE, which survives the (int) cast the frame decoders apply.
     */
    private long maxFrameSize = Integer.MAX_VALUE;

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    /**
     * Starts with Hessian serialization, a boss group of one thread and a worker group of two;
     * setBossGroup and setWorkerGroup replace them only for servers built afterwards.
     */
    public NettyTransport() {
        this.serialize = Utils.newHessianSerialize();
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup(2);
    }

    public void setMaxFrameSize(long maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }

    public void setBossGroup(EventLoopGroup bossGroup) {
        this.bossGroup = bossGroup;
    }

    public void setWorkerGroup(EventLoopGroup workerGroup) {
        this.workerGroup = workerGroup;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setCompress(Compress compress) {
        this.compress = compress;
    }

    public void setSerialize(Serialize serialize) {
        this.serialize = serialize;
    }

    public void setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    /**
     * Clients run on the event loop group the caller passes in, not on this transport's groups;
     * the connect timeout is copied only into clients.
     */
    public Client buildClient(String host, int port, NioEventLoopGroup eventLoopGroup) {
        NettyClient client = new NettyClient(host, port, eventLoopGroup);
        client.setCompress(compress);
        client.setSerialize(serialize);
        client.setConnectTimeout(connectTimeout);
        client.setMaxFrameLength(maxFrameSize);
        client.setTcpNoDelay(tcpNoDelay);
        return client;
    }

    /**
     * Every server built here shares this transport's boss and worker groups, and
     * NettyServer.shutdown shuts those groups down.
     */
    public Server buildServer(String bindAddress, int port) {
        NettyServer server = new NettyServer(bindAddress, port);
        server.setBossGroup(bossGroup);
        server.setWorkerGroup(workerGroup);
        server.setCompress(compress);
        server.setSerialize(serialize);
        server.setDispatcher(dispatcher);
        server.setMaxFrameLength(maxFrameSize);
        server.setTcpNoDelay(tcpNoDelay);
        return server;
    }

    public static class NettyServer implements Server {
        /**
         * Lets only the first of repeated or concurrent start calls bind; reset on failure so
         * start can be tried again.
         */
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final String bindAddress;
        private final int port;
        /**
         * -1 until doStart binds, then the port actually bound, which differs from port when port
         * is 0.
         */
        private int bindPort = -1;
        private Compress compress;
        private Serialize serialize;
        private long maxFrameLength;
        private Dispatcher dispatcher;
        private boolean tcpNoDelay = true;

        private Channel serverChannel;

        private EventLoopGroup bossGroup;
        private EventLoopGroup workerGroup;

        public NettyServer(String bindAddress, int port) {
            // Default 104857600 bytes (100 MiB), replaced when buildServer copies the transport's
            // value.
            this.maxFrameLength = 100 * 1024 * 1024;
            this.bindAddress = bindAddress;
            this.port = port;
        }

        public void setTcpNoDelay(boolean tcpNoDelay) {
            this.tcpNoDelay = tcpNoDelay;
        }

        public void setDispatcher(Dispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public void setCompress(Compress compress) {
            this.compress = compress;
        }

        public void setSerialize(Serialize serialize) {
            this.serialize = serialize;
        }

        public void setBossGroup(EventLoopGroup bossGroup) {
            this.bossGroup = bossGroup;
        }

        public void setWorkerGroup(EventLoopGroup workerGroup) {
            this.workerGroup = workerGroup;
        }

        public void setMaxFrameLength(long maxFrameLength) {
            this.maxFrameLength = maxFrameLength;
        }

        @Override
        public void start() throws InterruptedException {
            if (started.compareAndSet(false, true)) {
                try {
                    // Fails with NullPointerException before any socket is bound.
                    Objects.requireNonNull(serialize);
                    doStart();
                } catch (Throwable ex) {
                    // Clearing the flag lets a later start retry after a bind failure or a missing
                    // serializer; the original exception is rethrown unchanged.
                    started.set(false);
                    throw ex;
                }
            }
        }

        private void doStart() throws InterruptedException {
            ServerBootstrap b = new ServerBootstrap();
            // Child options apply to each accepted connection; SO_BACKLOG further down applies to
            // the listening socket.
            b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannelEnhance.class)
                .childOption(ChannelOption.TCP_NODELAY, tcpNoDelay)
                .childOption(ChannelOption.SO_REUSEADDR, Boolean.TRUE)
                .childOption(ChannelOption.ALLOCATOR, ByteBufAllocatorFactory.INSTANCE)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        // Inbound bytes pass the frame decoder, which reads a 4-byte length at
                        // offset 0 and strips it, then PacketDecoder, then the dispatch handler;
                        // outbound objects pass PacketEncoder first and then LengthFieldPrepender,
                        // because outbound events run from tail to head. A 300-byte serialized
                        // packet goes out as 304 bytes with length field 300; a frame longer than
                        // maxFrameLength makes the decoder raise TooLongFrameException.
                        ch.pipeline()
                            .addLast(new LengthFieldBasedFrameDecoder((int) maxFrameLength, 0, 4, 0, 4))
                            .addLast(new LengthFieldPrepender(4))
                            .addLast(new PacketDecoder(compress, serialize))
                            .addLast(new PacketEncoder(compress, serialize))
                            .addLast(new ChannelInboundHandlerAdapter() {
                                @Override
                                public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                                    // Anything else decoded on the server is logged and dropped,
                                    // and no response is sent for it.
                                    if (!(msg instanceof RequestPacket)) {
                                        log.error("NettyServer receive unknown packet: " + msg);
                                        return;
                                    }
                                    RequestPacket packet = (RequestPacket) msg;
                                    // A new sender per request, bound to this connection, so the
                                    // dispatcher replies on the socket the request came from under
                                    // the same id.
                                    NettyServerSender sender = new NettyServerSender(ctx.channel());
                                    dispatcher.postMessage(new RemoteMsgPlus(packet.getId(), packet.getRequestData(), sender));
                                }
                            });
                    }
                })
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true);

            // Holds the requested port until the bound channel reports the real one.
            bindPort = port;
            // sync blocks until bound and rethrows a bind failure, which start answers by
            // resetting started.
            ChannelFuture f = b.bind(bindAddress, bindPort).sync();
            serverChannel = f.channel();
            // With port 0 the operating system picks the port, e.g. 43125, and getPort then
            // returns 43125.
            bindPort = ((InetSocketAddress)serverChannel.localAddress()).getPort();
            log.info("KRPC NettyServer start success, desc: " + this.toString());
        }

        @Override
        public void shutdown() {
            // serverChannel is null if start was never called or binding failed; the groups are
            // shut down in either case.
            if (serverChannel != null) {
                serverChannel.close();
            }
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }

        @Override
        public int getPort() {
            return bindPort;
        }


        public String toString() {
            return MessageFormat.format("NettyServer({0}:{1}):status={2},compress={3},serialize={4}",
                bindAddress,
                bindPort,
                started.get() ? "started" : "not_start",
                compress == null ? "null" : compress.getName(),
                serialize == null ? "null": serialize.getName());
        }
    }

    public static class NettyClient implements Client {
        private final AtomicBoolean connected = new AtomicBoolean(false);
        /**
         * Pending calls by request id; ask adds entries, and they are removed when the response is
         * handled or the write fails.
         */
        private final ConcurrentHashMap<String, Call> waitList = new ConcurrentHashMap<>();
        private final String host;
        private final int port;
        private final NioEventLoopGroup workerGroup;
        private Compress compress;
        private Serialize serialize;
        private long maxFrameLength;
        private int connectTimeout;
        private boolean tcpNoDelay = true;

        /**
         * Assigned only by doConnect; ask, tell and close use it directly.
         */
        private Channel channel;

        public NettyClient(String host, int port, NioEventLoopGroup workerGroup) {
            // Default Integer.MAX_VALUE, replaced by the transport's value in buildClient.
            this.maxFrameLength = Integer.MAX_VALUE;
            this.host = host;
            this.port = port;
            this.workerGroup = workerGroup;
        }

        public void setTcpNoDelay(boolean tcpNoDelay) {
            this.tcpNoDelay = tcpNoDelay;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setCompress(Compress compress) {
            this.compress = compress;
        }

        public void setSerialize(Serialize serialize) {
            this.serialize = serialize;
        }

        public void setMaxFrameLength(long maxFrameLength) {
            this.maxFrameLength = maxFrameLength;
        }

        @Override
        public void connect() throws InterruptedException {
            if (connected.compareAndSet(false, true)) {
                try {
                    Objects.requireNonNull(workerGroup);
                    Objects.requireNonNull(serialize);
                    doConnect();
                } catch (Throwable ex) {
                    // Clearing the flag lets connect be retried after a failure; the exception is
                    // rethrown unchanged.
                    connected.set(false);
                    throw ex;
                }
            }
        }

        private void doConnect() throws InterruptedException {
            Bootstrap b = new Bootstrap();
            b.group(workerGroup);
            b.channel(NioSocketChannelEnhance.class);
            b.option(ChannelOption.SO_KEEPALIVE, true);
            b.option(ChannelOption.TCP_NODELAY, tcpNoDelay);
            // A client built directly without setConnectTimeout passes 0 here, which Netty treats
            // as no connect timeout; buildClient copies the transport's value, 5000 by default.
            b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout);
            b.option(ChannelOption.ALLOCATOR, ByteBufAllocatorFactory.INSTANCE);
            b.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    // Same framing and codec stack as the server, ending in a handler that matches
                    // responses to waitList entries.
                    ch.pipeline()
                        .addLast(new LengthFieldBasedFrameDecoder((int) maxFrameLength, 0, 4, 0, 4))
                        .addLast(new LengthFieldPrepender(4))
                        .addLast(new PacketDecoder(compress, serialize))
                        .addLast(new PacketEncoder(compress, serialize))
                        .addLast(new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                                // Requests or other objects arriving on the client are logged and
                                // dropped.
                                if (!(msg instanceof ResponsePacket)) {
                                    log.error("NettyClient receive unknown packet: " + msg);
                                    return;
                                }
                                ResponsePacket responsePacket = (ResponsePacket) msg;
                                // The response id must equal the id ask registered; a late or
                                // duplicate response finds no entry and is only logged.
                                Call call = waitList.get(responsePacket.getId());
                                if (call == null) {
                                    DispatcherImpl.log.error("Receive unknown package: " + responsePacket.getId());
                                    return;
                                }
                                try {
                                    if (responsePacket.isOk()) {
                                        call.onSuccess(responsePacket.getResponse());
                                    } else {
                                        call.onFail(responsePacket.getError());
                                    }
                                } finally {
                                    // Removal sits in finally so the entry goes away even if
                                    // onSuccess or onFail throws.
                                    waitList.remove(responsePacket.getId());
                                }
                            }
                        });
                }
            });

            // sync blocks until connected and rethrows a connect failure, which connect answers by
            // resetting connected.
            channel = b.connect(host, port).sync().channel();
            log.info("KRPC NettyClient connect success, desc: " + this.toString());
        }

        @Override
        public void tell(RemoteMsg param) {
            // tell is an ask whose outcome is dropped; the request still gets an id and a waitList
            // entry, removed when the server answers or the write fails.
            ask(param, IgnoredCall.instance);
        }

        @Override
        public void ask(RemoteMsg param, Call call) {
            // The packet's id is the key the response handler later looks up in waitList.
            RequestPacket request = RequestPacket.newRequest(param);
            // Registered before writing so a response that arrives immediately still finds its
            // Call.
            waitList.put(request.getId(), call);
            channel.writeAndFlush(request).addListener((ChannelFutureListener) future -> {
                // After a failed write no response can arrive, so the entry is removed here and
                // the caller learns the write's cause through onFail.
                if (!future.isSuccess()) {
                    waitList.remove(request.getId());
                    call.onFail(future.cause());
                }
            });
        }

        @Override
        public void close() {
            // Closes only this connection; the event loop group belongs to the caller and keeps
            // running.
            channel.close();
        }

        public String toString() {
            return MessageFormat.format("NettyClient({0}:{1}):status={2},compress={3},serialize={4}",
                host, port,
                connected.get() ? "connected" : "not_connect",
                compress == null ? "null" : compress.getName(),
                serialize == null ? "null": serialize.getName());
        }
    }

    /**
     * Shared callback for tell; both methods ignore their argument.
     */
    private static class IgnoredCall implements Client.Call {
        public static final IgnoredCall instance = new IgnoredCall();

        @Override
        public void onSuccess(Object result) { }

        @Override
        public void onFail(Throwable throwable) { }
    }

    public static class NettyServerSender implements ServerSender {
        private final Channel channel;

        public NettyServerSender(Channel channel) {
            this.channel = channel;
        }

        @Override
        public void send(String id, Object result) {
            // If the success response cannot be written, for example because the result fails to
            // serialize in PacketEncoder, an error response carrying the cause is sent instead.
            channel.writeAndFlush(ResponsePacket.success(id, result)).addListener((ChannelFutureListener) future -> {
                if (!future.isSuccess()) {
                    sendFail(id, future.cause());
                }
            });
        }

        @Override
        public void sendFail(String id, Throwable throwable) {
            // No listener here, so a failed error response is not retried.
            channel.writeAndFlush(ResponsePacket.fail(id, throwable));
        }
    }

    public static class PacketEncoder extends MessageToByteEncoder<Object> {
        private final Serialize serialize;

        public PacketEncoder(Compress compress, Serialize serialize) {
            // false asks Netty for a heap buffer rather than a direct one for the encoded bytes.
            super(false);
            this.serialize = serialize;
        }

        @Override
        protected void encode(ChannelHandlerContext channelHandlerContext, Object packet, ByteBuf byteBuf) throws Exception {
            // Bytes go into the ByteBuf Netty allocated for this message; the 64 KiB buffer
            // reaches it only when serialize flushes or closes the stream, as
            // HessianSerialize.serialize does by closing it.
            OutputStream oos = new ByteBufOutputStream(byteBuf);
            oos = new BufferedOutputStream(oos, 65536);
            serialize.serialize(packet, oos);
        }

    }

    public static class PacketDecoder extends ByteToMessageDecoder {
        private final Compress compress;
        private final Serialize serialize;

        public PacketDecoder(Compress compress, Serialize serialize) {
            this.compress = compress;
            this.serialize = serialize;
        }

        @Override
        protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {
            // Receives one whole frame at a time, already stripped of its 4-byte length by the
            // frame decoder ahead of it, and turns it into one packet object.
            InputStream ois = new ByteBufInputStream(byteBuf);
            ois = new BufferedInputStream(ois, 65536);
            list.add(serialize.deserialize(ois));
        }

    }

    /**
     * Names threads name-0, name-1 and so on from a counter kept per factory instance.
     */
    public static class NettyThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        public NettyThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread t = new Thread(r);
            t.setName(MessageFormat.format("{0}-{1}", name, count.getAndIncrement()));
            return t;
        }
    }
}
