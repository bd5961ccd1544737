/*
 * Loads the native library jtlq_adapter once, when the class is first initialized, and exposes the
 * TLQ operations as static native methods that return int status codes. Callers pass a TlqId to
 * nearly every call, together with TlqMsgInfo, TlqEventInfo or TlqPSInfo objects. The event
 * constants are distinct powers of two. The queue-state constants reuse 0 and 1 for both send and
 * receive queues, so a state value only has meaning together with the queue type it describes.
 * Only tlqIsStart, tlqConn and tlqDisconn are synchronized; the other natives can run concurrently
 * from several threads.
 */
package pelbevia.tlqadapter;

/**
 * TLQ Java接口准备工作 : 
 *
 *
 */
public class TlqInterface {

        static {
            // If the library cannot be found on java.library.path, an UnsatisfiedLinkError is
            // thrown, class initialization fails, and no method of this class can be used
            // afterwards.
            System.loadLibrary("jtlq_adapter");
        }

        
        /**
          事件 - 等待超时
        */
        public static final int EVENT_M_STMOUT      = 0x00000001;
        /**
          事件 - 后台等待应答超时
        */
        public static final int EVENT_M_RTMOUT      = 0x00000002;
        /**
          事件 - 后台发送失败, 置出错开关
        */
        public static final int EVENT_M_BSNDFAIL    = 0x00000004;
        /**
          事件 - 前端发送失败
        */
        public static final int EVENT_M_SNDFAIL     = 0x00000008;
        /**
          事件 - 后台接收失败, 置出错开关
        */
        public static final int EVENT_M_KRCVFAIL    = 0x00000010;
        /**
          事件 - 收到数据
        */
        public static final int EVENT_M_RECEIVE     = 0x00000040;
        /**
          事件 - 接收完毕, 可进行后续操作
        */
        public static final int EVENT_M_RCVOVER     = 0x00000080;
        /**
          事件 - 取请求应答已收到
        */
        public static final int EVENT_M_APRCV       = 0x00000100;
        /**
          事件 - 删除数据完成
        */
        public static final int EVENT_M_DELETE      = 0x00000200;
        /**
          事件 - 后台开始发送数据成功
        */
        public static final int EVENT_M_KBEGINSND   = 0x00000400;
        /**
          事件 - 发送完毕, 可进行后续操作
        */
        public static final int EVENT_M_SNDOVER     = 0x00000800;
        /**
          事件 - 前置登录成功
        */
        public static final int EVENT_N_CONNECT     = 0x00001000;
        /**
          事件 - 后置脱机申报
        */
        public static final int EVENT_N_OFFLINE     = 0x00002000;
        /**
          事件 - 等待应答超时
        */
        public static final int EVENT_M_WAITACKTMOUT = 0x00004000;
        /**
          事件 - 等待业务处理超时
        */
        public static final int EVENT_M_WAITDEALTMOUT = 0x00008000;
        
        /**
          事件 - 正在检测数据收完 
        */
        public static final int EVENT_M_CHKRCVEND    = 0x00010000;
        /**
          事件 - 业务程序挂了
        */
        public static final int EVENT_P_APDEAD       = 0x00100000;
        
        /**
          发送列队当前状态 -- 所有消息
        */
        public static final int T_STAT_ALL           = -1;
        /**
          发送列队当前状态 -- 等待发送
        */
        public static final int T_STAT_SNDQ_WAITING  = 0;
        /**
          发送列队当前状态 -- 正在发送
        */
        public static final int T_STAT_SNDQ_SENDING  = 1;
        /**
          接收列队当前状态 -- 正在接收
        */
        public static final int T_STAT_RCVQ_RECEIVING  = 0;
        /**
          接收列队当前状态 -- 可以取消息
        */
        public static final int T_STAT_RCVQ_READY      = 1;

        //
        // 以下JNI接口均与原接口名相同
        //          释义可参考 TLQ 各接口C Api说明
        //
        public static native byte[] tlqGetVerInfo();

        /**
         * A static synchronized method locks TlqInterface.class, so this call is serialized with
         * tlqConn and tlqDisconn, which share that lock.
         */
        public static synchronized native int tlqIsStart();

        /**
         * Uses the same class lock, so two threads cannot be inside tlqConn and tlqDisconn at the
         * same time.
         */
        public static synchronized native int tlqConn(TlqId tlqId);

        public static synchronized native int tlqDisconn(TlqId tlqId);

        /**
         * Unlike connect and disconnect, login and logout are not synchronized and rely on the
         * native side for any ordering between threads.
         */
        public static native int tlqLogin(TlqId tlqId, int timeout);

        public static native int tlqLogout(TlqId tlqId);

        public static native int tlqBegin(TlqId tlqId);

        public static native int tlqCommit(TlqId tlqId);

        public static native int tlqRollback(TlqId tlqId);

        public static native int tlqPutMsg(TlqId tlqId,TlqMsgInfo msgInfo,int timeout);

        public static native int tlqGetMsg(TlqId tlqId,TlqMsgInfo msgInfo, int timeout);

        /**
         * Besides the TlqId, this call takes a caller-supplied byte buffer as well as message and
         * event objects.
         */
        public static native int tlqGetEvent(TlqId tlqId,byte[] buffer,TlqMsgInfo msgInfo,TlqEventInfo eventInfo, int timeout);

        public static native int tlqTestLine(TlqId tlqId, byte[] threadId);

        /**
         * 获取错误码
         * <p> 
         * 调JNI接口后,包括所有Tlq接口, 可通过该接口获得当前线程最近一次的错误码出错原因 
         */
        public static String tlqGetErr(TlqId tlqId){
            // new String(byte[]) decodes using the platform default charset, so how non-ASCII
            // error text appears depends on the JVM's locale. A null array from native code would
            // cause a NullPointerException here.
            return new String(tlqGetErrFromTLQ(tlqId));
        }
        /**
         * Private, and reached only through tlqGetErr, which converts the raw bytes to a String.
         */
        private static native byte[] tlqGetErrFromTLQ(TlqId tlqId);

        public static native byte[] tlqGetLocalNode(TlqId tlqId);

        public static native int tlqDelMsg(TlqId tlqId, TlqMsgInfo msgInfo, TlqEventInfo eventInfo);

        public static native int tlqPub(TlqId tlqId, TlqMsgInfo msgInfo, TlqPSInfo psInfo);

        public static native int tlqDelPub(TlqId tlqId, TlqMsgInfo msgInfo, TlqPSInfo psInfo);

        public static native int tlqSub(TlqId tlqId, TlqMsgInfo msgInfo, TlqPSInfo psInfo);

        public static native int tlqDelSub(TlqId tlqId, TlqMsgInfo msgInfo, TlqPSInfo psInfo);

        public static native int tlqGetSubMsg(TlqId tlqId,TlqMsgInfo msgInfo, TlqPSInfo psInfo, int timeout);

        /**
         * queName is passed as raw bytes rather than a String. curStat takes T_STAT_ALL or one of
         * the T_STAT_SNDQ_* values.
         */
        public static native int tlqGetSndQStat(TlqId tlqId,byte[] queName,int curStat,int queType);

        /**
         * The T_STAT_RCVQ_* constants are the receive-queue states; their values overlap the
         * send-queue ones.
         */
        public static native int tlqGetRcvQStat(TlqId tlqId,byte[] sendNode,int qStat);

}
