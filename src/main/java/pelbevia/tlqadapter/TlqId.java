package pelbevia.tlqadapter;

/**
 * 连接数据类, 所有TLQ接口方法参数中有一TlqId种类参数.
 * 该类是对原生 id 数据类的映射, 其成员与 id数据类一致. 
 * <p>
 *  由于java只通过传递参数, 不支持返回参数. 因此在做 JNI 开发时,  每个 JNI 方法都需要一额外参数来返回结果, 
 * 结果是作为其中一个参数传递而來. 
 * 由 id数据类推导出的类, 其成员中有必要为引用类型. 
 * 
 * 详细可参考 TLQ 相关手冊的 id数据类内容
 *
 */
public class TlqId {
    /**
     *转发服务器识别码缓冲区长度
     */
    private static final int THREAD_T_SIZE = 16;
    /**
     * 端口ID缓冲区长度  
     */
    private static final int POINTER_T_SIZE = 16;
    /**
     * 主题名缓冲区长度
     */
    private static final int TOPIC_T_SIZE = 16;
    /**
     * 接收事件 - 获取不到消息
     */
    public static final int TLQERR_NOMSG = 7;
    /**
     * 转发服务器识别码
     */
    private byte[] threadId = new byte[THREAD_T_SIZE];
    /**
     * 端口ID
     */
    private byte[] portId;
    /**
     * 主题名
     */
    private byte[] topic;
    /**
     * 关联数据，开发者保留
     */
    private byte[] jmsproperty;
    /**
     * TLQ内部标识
     */
    private int transFlag;
    /**
     * TLQ内部标识
     */
    private int transType;
    /**
     * 程序类型
     */
    private int prgType;
    /**
     * 程序的进程编号
     */
    private int prgPid;
    /**
     * TLQ内部标识
     */
    private int rgsLoc;
    /**
     * 完工状态码
     */
    public int tlqerrno;

    /**
     * 初始化成员全部置为0
     */
    public TlqId() {
        // threadId is allocated where it is declared, so only its clearing happens here, while the
        // other three buffers are created below. New Java arrays already start at zero, so every
        // buffer begins all zero.
        for(int i = 0; i < THREAD_T_SIZE; i++){
            threadId[i] = 0;
        }
        portId = new byte[POINTER_T_SIZE];
        for(int i = 0; i < POINTER_T_SIZE;  i++){
            portId[i] = 0;
        }
        topic = new byte[TOPIC_T_SIZE];
        for(int i = 0;i<TOPIC_T_SIZE; i++){
            topic[i] = 0;
        }
        // jmsproperty reuses POINTER_T_SIZE, so it and portId are both 16 bytes, the same
        // as threadId and topic.
        jmsproperty = new byte[POINTER_T_SIZE];
        for(int i = 0; i<POINTER_T_SIZE; i++){
            jmsproperty[i] = 0;
        }
    }
}
