/*
 * Wires a NettyTransport to this dispatcher with the config's frame size, TCP_NODELAY and connect
 * timeout, and owns one client event loop group that every client from connect shares. Actors are
 * kept by name in a concurrent map. start builds and starts the server, and getPort is valid only
 * after that. postMessage routes each incoming call to its actor and sends back either the return
 * value or the exception under the request id. shutdown stops the server and the client group.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import io.netty.channel.nio.NioEventLoopGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algox.flink.enhance.krpc.Actor;
import kd.bos.algox.flink.enhance.krpc.Dispatcher;
import kd.bos.algox.flink.enhance.krpc.impl.transport.Client;
import kd.bos.algox.flink.enhance.krpc.impl.transport.NettyTransport;
import kd.bos.algox.flink.enhance.krpc.impl.transport.Server;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Dispatcher实现: 按DispatcherConfig启动节点, 把收到的远程调用交给按名称注册的Actor
 */
public class DispatcherImpl implements Dispatcher {
    public final static Log log = LogFactory.getLog("DispatcherImpl");

    /**
     * registerActor replaces any actor already stored under the same name.
     */
    private final Map<String, Actor> actors = new ConcurrentHashMap<>();
    private final DispatcherConfig config;
    private final NettyTransport transport;
    private final NioEventLoopGroup clientGroup;
    /**
     * Null until start, so getPort throws NullPointerException before start, and shutdown skips
     * the server.
     */
    private Server server;

    public DispatcherImpl(DispatcherConfig config) {
        this.config = config;
        transport = new NettyTransport();
        transport.setDispatcher(this);
        transport.setMaxFrameSize(config.getMaxFrameSize());
        transport.setTcpNoDelay(config.isTcpNoDelay());
        transport.setConnectTimeout(config.getConnectTimeout());
        clientGroup = new NioEventLoopGroup(config.getClientNioEventLoopGroupThreadCount(),
            new NettyTransport.NettyThreadFactory("KRPC-Client"));
    }

    public void registerActor(String name, Actor actor) {
        actors.put(name, actor);
    }

    public void start() throws InterruptedException {
        server = transport.buildServer(config.getBindAddress(), config.getPort());
        server.start();
    }

    /**
     * @return 服务端实际绑定的端口(配置为0时为随机端口)
     */
    public int getPort() {
        return server.getPort();
    }

    public Client connect(String host, int port) throws InterruptedException {
        Client client = transport.buildClient(host, port, clientGroup);
        client.connect();
        return client;
    }

    public void shutdown() {
        if (server != null) {
            server.shutdown();
        }
        clientGroup.shutdownGracefully();
    }

    @Override
    public void postMessage(RemoteMsgPlus msg) {
        try {
            Actor actor = actors.get(msg.getActorName());
            if (actor == null) {
                throw new IllegalArgumentException("Actor not found: " + msg.getActorName());
            }
            msg.getSender().send(msg.getId(), actor.onReceive(msg.getMessage()));
        } catch (Exception ex) {
            log.error("Actor handle message fail, actor: " + msg.getActorName() + ", msg: " + ex.getMessage(), ex);
            // Any failure in the try block, including an unknown actor name, is logged and then
            // sent back as a fail reply with the same id, so the asking client gets onFail.
            msg.getSender().sendFail(msg.getId(), ex);
        }
    }
}
