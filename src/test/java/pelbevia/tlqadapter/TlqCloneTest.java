/*
 * Checks by reflection that clone and partClone of the message data class, and clone of the
 * publish/subscribe data class, copy every instance field into distinct arrays and identifier
 * objects with equal contents; partClone is expected to leave msgContent null while the source
 * keeps its content.
 */
package pelbevia.tlqadapter;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;

/**
 * 消息数据类与订阅发布数据类的复制
 */
public class TlqCloneTest {

    /** 每个字段都相等, 数组都是新的; msgContent 若 content 为假则为 null */
    private static void assertCopy(Object a, Object b, boolean content) throws Exception {
        for (Field f : a.getClass().getDeclaredFields()) {
            // Static fields such as MSGIDLEN are shared by every instance, so they say nothing
            // about the copy.
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object x = f.get(a), y = f.get(b);
            // An identifier field must be a distinct object, and is then compared through its
            // inner byte array.
            if (x instanceof TlqMsgId) {
                assertNotSame(x, y);
                x = ((TlqMsgId) x).msgId;
                y = ((TlqMsgId) y).msgId;
            }
            // With content false, msgContent is only checked to be null, whatever the source
            // holds.
            if (!content && f.getName().equals("msgContent")) assertNull(y);
            else if (x instanceof byte[]) {
                assertNotSame(x, y);
                assertArrayEquals(f.getName(), (byte[]) x, (byte[]) y);
            } else assertEquals(f.getName(), x, y);
        }
    }

    /**
     * Gives fields non-default values, such as a 1 in the first corrMsgId byte and a 9 in the last
     * msgId byte, so a field left uncopied would compare unequal.
     */
    private static TlqMsgInfo filled() {
        TlqMsgInfo m = new TlqMsgInfo();
        m.msgType = TlqMsgInfo.FILE_MSG;
        m.msgName = "name".getBytes();
        m.usrContext = "ctx".getBytes();
        m.removeFileFlag = m.compressFlag = m.cryptFlag = true;
        m.priorNo = TlqMsgInfo.PRIOR_HIGH;
        m.queName = "Q1".getBytes();
        m.expiry = m.msgLen = m.reportType = 3;
        m.reportQName = "RQ".getBytes();
        m.corrMsgId.msgId[0] = 1;
        m.srcNode = "node".getBytes();
        m.msgId.msgId[23] = 9;
        m.msgContent = "hello".getBytes();
        return m;
    }

    @Test
    public void clonesCopyEveryField() throws Exception {
        TlqMsgInfo m = filled();
        assertCopy(m, m.clone(), true);
        assertCopy(m, m.partClone(), false);
        // partClone must not clear or alter the source's content.
        assertArrayEquals("hello".getBytes(), m.msgContent);
        TlqPSInfo p = new TlqPSInfo();
        p.topicName = "topic".getBytes();
        p.persistFlag = TlqPSInfo.T_Y_PERSIST;
        p.pubFlag = 1;
        assertCopy(p, p.clone(), true);
    }
}
