/*
 * Holds a topic name, a persistence flag, a publish flag and a private reserved field for the
 * publish/subscribe native calls. The default constructor sets up an empty, non-persistent entry,
 * and clone delegates to the copy constructor, which duplicates the topic array.
 */
package pelbevia.tlqadapter;

/**
 * 订阅发布数据类, 是对原生订阅发布数据类的映射, 各成员类型与原生订阅发布数据类一一对应. 
 * 
 * 主题名称格式为"[SID[分类名]root[[:SID[分类名]]...]]", 如 "\[1S1S01root:1S1S02root:1S1S03root]rootName"
 *
 */
public class TlqPSInfo implements Cloneable {
    
    /**
     * 缓存长度  原:FULLTOPICLEN
     */
    public static final int FULLTOPICLEN = 256;
    /**
     * 非持久类型  原:T_N_PERSIST
     */
    public static final int T_N_PERSIST = 0;
    /**
     * 持久类型  原:T_Y_PERSIST
     */
    public static final int T_Y_PERSIST = 1;
    
    /**
     * 主题名   原:topicName
     */
    public byte[] topicName;
    /**
     * 持久化标识  原:persistFlag
     */
    public int persistFlag;
    /**
     * 发布开关  原:pubFlag
     */
    public int pubFlag;
    /**
     * 预留域  原:delFlag
     */
    private int delFlag;

    /**
     * 初始化
     */
    public TlqPSInfo() {
        // The topic starts as a zero-length array, not null.
        topicName = new byte[0];
        persistFlag = T_N_PERSIST;
        pubFlag = 0;
        delFlag = 0;
    }

    /**
     * 内部用的构造方法
     */
    public TlqPSInfo(TlqPSInfo info) throws CloneNotSupportedException {
        // A null topic is carried over as null instead of throwing.
        if(info.topicName == null) {
            this.topicName = null;
        }
        else {
            // Cloning the array means later edits to either object's topic do not affect the
            // other.
            this.topicName = info.topicName.clone();
        }
        this.persistFlag = info.persistFlag;
        this.pubFlag = info.pubFlag;
        // delFlag is private but still copied, so a clone keeps its reserved value.
        this.delFlag = info.delFlag;
    }

    /**
     * 复制订阅发布数据类
     */
    public Object clone() throws CloneNotSupportedException {
        // This does not call Object.clone, so no CloneNotSupportedException is actually raised
        // here.
        return new TlqPSInfo(this);
    }
}
