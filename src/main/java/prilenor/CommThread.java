package prilenor;

import java.util.Deque;

import thunderheadeng.util.Pair;

/**
 * Consumes the server's packet queue from its head, one packet at a time, passing each to
 * Api.invoke. Any non-empty result text is printed with its number.
 */
public class CommThread extends Thread {
    private final Api d_api;
    private final IServer d_server;
    
    public CommThread(Api api, IServer server, String name) {
        super(String.format("[Comm Thread]: %s", name));
        d_api = api;
        d_server = server;
    }

    @Override
    public void run() {
        Deque<IPacket> queue = d_server.getMessageQueue();
        while (true) {

            IPacket packet = null;
            // Waits on the queue's own monitor, so whoever adds packets must notify on that same
            // object. An interrupt is printed and the thread keeps waiting; the loop never exits.
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                packet = queue.removeFirst();
            }
            Pair<Integer,String> res = d_api.invoke(d_server, packet);
            if (!res.v2.isEmpty()) {
                System.out.printf("[%d] %s%n", res.v1, res.v2);
            }
        }
    }
}
