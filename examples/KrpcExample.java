import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.flink.enhance.krpc.impl.DispatcherConfig;
import kd.bos.algox.flink.enhance.krpc.impl.DispatcherImpl;
import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;
import kd.bos.algox.flink.enhance.krpc.impl.transport.Client;

/**
 * KRPC示例: 在127.0.0.1随机端口启动节点并注册Actor "upper", 客户端向指定Actor逐条ask并打印回复.
 * 参数: Actor名称, 然后是消息
 */
public class KrpcExample {

    public static void main(String[] args) throws Exception {
        DispatcherImpl dispatcher = new DispatcherImpl(new DispatcherConfig("127.0.0.1", 0));
        dispatcher.registerActor("upper", message -> ((String) message).toUpperCase());
        dispatcher.start();
        // getPort only works after start, because start is what builds the server.
        Client client = dispatcher.connect("127.0.0.1", dispatcher.getPort());
        for (int i = 1; i < args.length; i++) {
            String message = args[i];
            CountDownLatch latch = new CountDownLatch(1);
            client.ask(new RemoteMsg(args[0], message), new Client.Call() {
                @Override
                public void onSuccess(Object result) {
                    System.out.println(message + " -> " + result);
                    latch.countDown();
                }

                @Override
                public void onFail(Throwable throwable) {
                    System.out.println(message + " -> failed: " + throwable.getMessage());
                    latch.countDown();
                }
            });
            // Waits up to ten seconds per call so replies print in argument order; on timeout the
            // loop moves on to the next argument.
            latch.await(10, TimeUnit.SECONDS);
        }
        client.close();
        dispatcher.shutdown();
    }
}
