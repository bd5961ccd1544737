/*
 * Connects and logs in, puts each argument after the first as a message onto the queue named by
 * the first argument, then gets the same number of messages back and prints them, then logs out
 * and disconnects. Every call goes through check, which ends the process on a negative return.
 */
import static pelbevia.tlqadapter.TlqInterface.*;

import pelbevia.tlqadapter.TlqId;
import pelbevia.tlqadapter.TlqMsgInfo;

/**
 * 例: 连接并登录, 把每个 TEXT 作为消息放入队列 QUEUE, 再逐一取回并打印, 然后退出登录并断开.
 * 用法: TlqExample QUEUE TEXT...
 */
public class TlqExample {
    public static void main(String[] args) {
        TlqId id = new TlqId();
        check(id, tlqConn(id));
        check(id, tlqLogin(id, 5));
        // Starts at 1 because args[0] is the queue name, so with only a queue name nothing is put
        // or got.
        for (int i = 1; i < args.length; i++) {
            TlqMsgInfo m = new TlqMsgInfo();
            m.queName = args[0].getBytes();
            m.msgContent = args[i].getBytes();
            check(id, tlqPutMsg(id, m, 5));
        }
        for (int i = 1; i < args.length; i++) {
            TlqMsgInfo m = new TlqMsgInfo();
            m.queName = args[0].getBytes();
            check(id, tlqGetMsg(id, m, 5));
            System.out.println(new String(m.msgContent));
        }
        check(id, tlqLogout(id));
        check(id, tlqDisconn(id));
    }

    /** 调用失败时打印 tlqGetErr 的原因并退出 */
    private static void check(TlqId id, int ret) {
        if (ret < 0) {
            System.err.println(tlqGetErr(id));
            // Exits with status 1 without logging out or disconnecting.
            System.exit(1);
        }
    }
}
