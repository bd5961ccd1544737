/*
 * Holds a fixed-length message identifier as a byte array; the no-argument constructor allocates
 * MSGIDLEN zero bytes, and clone goes through the copy constructor, which gives the copy its own
 * array.
 */
package pelbevia.tlqadapter;

/**
 * 消息标识数据类, 是对原生消息标识数据类的映射.
 *
 */
public class TlqMsgId implements Cloneable {

    /**
     * 消息标识长度  原:MSGIDLEN
     */
    public static final int MSGIDLEN = 24;

    /**
     * 消息标识  原:msgId
     */
    public byte[] msgId;

    /**
     * 初始化, 消息标识全部置为0
     */
    public TlqMsgId() {
        msgId = new byte[MSGIDLEN];
    }

    /**
     * 内部用的构造方法
     */
    public TlqMsgId(TlqMsgId id) throws CloneNotSupportedException {
        // A null array stays null in the copy instead of failing on clone().
        if(id.msgId == null) {
            this.msgId = null;
        }
        else {
            this.msgId = id.msgId.clone();
        }
    }

    /**
     * 复制消息标识数据类
     */
    public Object clone() throws CloneNotSupportedException {
        return new TlqMsgId(this);
    }
}
