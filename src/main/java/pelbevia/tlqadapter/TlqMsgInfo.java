package pelbevia.tlqadapter;

/**
 * 消息数据类, 是对原生消息数据类的映射, 各成员类型与原生消息数据类一一对应. 
 *
 */
public class TlqMsgInfo implements Cloneable{
    /**
      消息名缓冲区长度 原:MSGNAMELEN
    */
    public static final int MSGNAMELEN = 48;
    /**
      源发送队列名缓冲区长度 原:QNAMELEN
    */
    public static final int QNAMELEN   = 40;
    /**
      其它名称缓冲区长度 原:NAMELEN
    */
    public static final int NAMELEN    = 20;
    /**
      关联数据缓冲区长度 原:USRCONTEXTLEN
    */
    public static final int USRCONTEXTLEN = 64;
    /**
      消息类型 - 缓冲区消息 原:BUF_MSG
    */
    public static final int BUF_MSG  = 0;
    /**
      消息类型 - 文件消息 原:FILE_MSG
    */
    public static final int FILE_MSG = 1;
    /**
      日志开关 - 打开 原:LOG_ON
    */
    public static final int LOG_ON         = 1;
    /**
      日志开关 - 关闭  原:LOG_OFF
    */
    public static final int LOG_OFF     = 0;
    /**
      消息优先级 - 低优先级 原:LOW
    */
    public static final int PRIOR_LOW       = 2;
    /**
      消息优先级 - 正常  原:NORMAL
    */
    public static final int PRIOR_NORMAL    = 4;
    /**
      消息优先级 - 高优先级 原:HIGH
    */
    public static final int PRIOR_HIGH      = 6;

    /**
      版本标识缓冲区长度  原:VERSIONID_SIZE
    */
    private static final int VERSIONID_SIZE = 4;
    /**
      版本标识 原:versionId
    */
    private byte[] versionId;
    /**
      消息类型  缓冲区/文件 原:msgType
    */
    public int msgType;
    /**
      消息名 原:msgName
    */
    public byte[] msgName;
    /**
      关联数据 原:usrContext
    */
    public byte[] usrContext;
    /**
      消息被取走之后是否删除消息体 原:removeFileFlag
    */
    public boolean removeFileFlag;
    /**
      日志开关  打开/关闭  原:logFlag
    */
    private int logFlag;
    /**
      连同消息协议一起做zip压缩开关 原:compressFlag
    */
    public boolean compressFlag;
    /**
      连同消息协议一起做加密开关  原:cryptFlag
    */
    public boolean cryptFlag;
    /**
      消息优先级  原:priorNo
    */
    public int priorNo;
    /**
      消息存放队列名  原:queName
    */
    public byte[] queName;
    /**
      存活时间, 为0表示不会过期  原:expiry
    */
    public int expiry;
    /**
      实际消息长度 只能获取, 忽略不填  原:msgLen
    */
    public int msgLen;
    /**
      报文回写标识  原:ReportType
    */
    public int reportType;
    /**
      目标应答队列名  原:reportQName
    */
    public byte[] reportQName;
    /**
      报文请求标识  原:corrMsgId
    */
    public TlqMsgId corrMsgId;
    /**
      消息优先级/取SubMsgList返回值时用 原:priority
    */
    private int priority;
    /**
      原始消息长度 只能获取, 忽略不填  原:orgMsgLen
    */
    private int orgMsgLen;
    /**
      报文发送结点  原:srcNode
    */
    public byte[] srcNode;
    /**
      消息标识  原:msgId
    */
    public TlqMsgId msgId;
    /**
      消息内容  原:msgContent
    */
    public byte[] msgContent;
    /**
      超大包标记  原:bigPktFlag 暂不支持
    */
    private short bigPktFlag;

    /**
      成员变量初始化
    */
    public TlqMsgInfo(){
        // versionId is 4 bytes and, like any new Java array, starts all zero.
        versionId = new  byte[VERSIONID_SIZE];
        for(int i = 0; i< versionId.length; i++){
            versionId[i] = 0;
        }
        msgType = BUF_MSG;        //0-缓冲区消息,  1-文件消息
        // Name, context, queue and node fields start as empty arrays, not null, and only
        // msgContent starts as null. corrMsgId and msgId always get fresh TlqMsgId objects here.
        msgName = new byte[0];
        this.usrContext = new byte[0];
        removeFileFlag = false;   //false: 不删除消息体 ; true: 删除消息体
        logFlag = LOG_OFF;            //0-关闭;   1-打开
        compressFlag = false; //false:未压缩
        cryptFlag = false;
        priorNo = PRIOR_NORMAL;      //0-10  0- 优先级最低; 0用于返回某队列是否存在, 返回值为0表示无该队列, 队列不为0 10- 优先级最高
        this.queName = new byte[0];
        expiry = 0;               //存活时间, 为0表示不会过期(发送队列)
        this.msgLen = -1;              //消息长度
        reportType = 0;           //不需要应答
        this.reportQName = new byte[0];
        corrMsgId = new TlqMsgId();
        priority = 0;             //返回值: 消息优先级

        orgMsgLen = 0;            //返回值: 原始消息长度
        srcNode = new byte[0];
        msgId = new TlqMsgId();
        msgContent = null;
        bigPktFlag = 0;           //是否是超大包
    }

    /**
      构造用, 仅用于clone
    */
    public TlqMsgInfo(TlqMsgInfo tmi, boolean copyContent) throws CloneNotSupportedException {
        if(tmi.versionId == null) {
            this.versionId = null;
        }
        else {
            this.versionId = tmi.versionId.clone();
        }
        this.msgType = tmi.msgType;
        if(tmi.msgName == null) {
            this.msgName = null;
        }
        else {
            this.msgName = tmi.msgName.clone();
        }
        if(tmi.usrContext == null) {
            this.usrContext = null;
        }
        else {
            this.usrContext = tmi.usrContext.clone();
        }
        this.removeFileFlag = tmi.removeFileFlag;
        this.logFlag = tmi.logFlag;
        this.compressFlag = tmi.compressFlag;
        this.cryptFlag = tmi.cryptFlag;
        this.priorNo = tmi.priorNo;
        if(tmi.queName == null) {
            this.queName = null;
        }
        else {
            this.queName = tmi.queName.clone();
        }
        this.expiry = tmi.expiry;
        this.msgLen = tmi.msgLen;
        this.reportType = tmi.reportType;
        if(tmi.reportQName == null) {
            this.reportQName = null;
        }
        else {
            this.reportQName = tmi.reportQName.clone();
        }
        if(tmi.corrMsgId == null) {
            this.corrMsgId = null;
        }
        else {
            this.corrMsgId = (TlqMsgId)tmi.corrMsgId.clone();
        }

        this.priority = tmi.priority;

        this.orgMsgLen = tmi.orgMsgLen;
        if(tmi.srcNode == null) {
            this.srcNode = null;
        }
        else {
            this.srcNode = tmi.srcNode.clone();
        }
        if(tmi.msgId == null) {
            this.msgId = null;
        }
        else {
            this.msgId = (TlqMsgId)tmi.msgId.clone();
        }
        // msgContent is copied only when copyContent is true; otherwise the copy gets null even when tmi
        // has content. For example, a partClone of a message holding 1 MB of content allocates
        // none of it.
        if(tmi.msgContent == null || !copyContent) {
            this.msgContent = null;
        }
        else {
            this.msgContent = tmi.msgContent.clone();
        }
        this.bigPktFlag = tmi.bigPktFlag;
    }

    /**
      复制消息数据类, 包括msgContent. 若不需要复制msgContent, 请调用 partClone
    */
    public Object clone() throws CloneNotSupportedException {
        // The copy is built through the copy constructor rather than super.clone(), so no field is
        // shared with this object.
        return new TlqMsgInfo(this,true);
    }

    /**
      复制消息数据类, 但msgContent置为空对象. 若需要复制msgContent域请用clone方法
    */
    public Object partClone() throws CloneNotSupportedException {
        // Use this when only the header fields are needed; the result's msgContent is null
        // whatever this object holds.
        return new TlqMsgInfo(this,false);
    }
}
