package pelbevia.tlqadapter;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * 消息数据类与订阅发布数据类的复制
 */
public class TlqCloneTest {

    private static TlqMsgInfo filled() {
        TlqMsgInfo m = new TlqMsgInfo();
        m.msgType = TlqMsgInfo.FILE_MSG;
        m.msgName = "name".getBytes();
        m.usrContext = "ctx".getBytes();
        m.removeFileFlag = true;
        m.compressFlag = true;
        m.cryptFlag = true;
        m.priorNo = TlqMsgInfo.PRIOR_HIGH;
        m.queName = "Q1".getBytes();
        m.expiry = 30;
        m.msgLen = 5;
        m.reportType = 2;
        m.reportQName = "RQ".getBytes();
        m.corrMsgId.msgId[0] = 1;
        m.srcNode = "node".getBytes();
        m.msgId.msgId[23] = 9;
        m.msgContent = "hello".getBytes();
        return m;
    }

    private static void assertSameFields(TlqMsgInfo a, TlqMsgInfo b) {
        assertEquals(a.msgType, b.msgType);
        assertArrayEquals(a.msgName, b.msgName);
        assertArrayEquals(a.usrContext, b.usrContext);
        assertEquals(a.removeFileFlag, b.removeFileFlag);
        assertEquals(a.compressFlag, b.compressFlag);
        assertEquals(a.cryptFlag, b.cryptFlag);
        assertEquals(a.priorNo, b.priorNo);
        assertArrayEquals(a.queName, b.queName);
        assertEquals(a.expiry, b.expiry);
        assertEquals(a.msgLen, b.msgLen);
        assertEquals(a.reportType, b.reportType);
        assertArrayEquals(a.reportQName, b.reportQName);
        assertArrayEquals(a.corrMsgId.msgId, b.corrMsgId.msgId);
        assertArrayEquals(a.srcNode, b.srcNode);
        assertArrayEquals(a.msgId.msgId, b.msgId.msgId);
    }

    @Test
    public void cloneCopiesEveryFieldIntoNewArrays() throws Exception {
        TlqMsgInfo m = filled();
        TlqMsgInfo c = (TlqMsgInfo) m.clone();
        assertSameFields(m, c);
        assertArrayEquals(m.msgContent, c.msgContent);
        c.msgName[0] = 'X';
        c.msgContent[0] = 'X';
        c.corrMsgId.msgId[0] = 7;
        c.msgId.msgId[23] = 7;
        assertSameFields(filled(), m);
        assertArrayEquals("hello".getBytes(), m.msgContent);
    }

    @Test
    public void partCloneLeavesContentOut() throws Exception {
        TlqMsgInfo m = filled();
        TlqMsgInfo c = (TlqMsgInfo) m.partClone();
        assertSameFields(m, c);
        assertNull(c.msgContent);
        assertArrayEquals("hello".getBytes(), m.msgContent);
    }

    @Test
    public void psInfoCloneCopiesTopicName() throws Exception {
        TlqPSInfo p = new TlqPSInfo();
        p.topicName = "topic".getBytes();
        p.persistFlag = TlqPSInfo.T_Y_PERSIST;
        p.pubFlag = 1;
        TlqPSInfo c = (TlqPSInfo) p.clone();
        assertArrayEquals(p.topicName, c.topicName);
        assertEquals(p.persistFlag, c.persistFlag);
        assertEquals(p.pubFlag, c.pubFlag);
        c.topicName[0] = 'X';
        assertArrayEquals("topic".getBytes(), p.topicName);
    }
}
