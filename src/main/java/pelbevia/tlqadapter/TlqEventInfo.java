package pelbevia.tlqadapter;

/**
 * 事件数据类, 是对原生事件数据类的映射.
 *
 */
public class TlqEventInfo {

    /**
     * 事件类型, TlqInterface.EVENT_* 之一  原:eventType
     */
    public int eventType;
}
