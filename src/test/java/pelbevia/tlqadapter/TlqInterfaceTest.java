/*
 * Runs the TlqInterface calls end to end against the directory named by TLQ_HOME: login opens a
 * session, msg builds messages whose queue names carry this run's suffix, get reads one message
 * and assertNoMsg checks an empty read. Each test logs in on its own and disconnects at its end. A
 * return of 0 means success; a negative return means failure, with tlqerrno and tlqGetErr
 * describing it.
 */
package pelbevia.tlqadapter;

import static org.junit.Assert.*;
import static pelbevia.tlqadapter.TlqInterface.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/**
 * TlqInterface 各接口, 经 jtlq_adapter 与 TLQ 替身 (TLQ_HOME)
 */
public class TlqInterfaceTest {

    /** 本次运行的队列名后缀, 重复运行互不干扰 */
    private static final String RUN = "" + System.nanoTime();

    private static TlqId login() {
        // new File throws NullPointerException if TLQ_HOME is unset; mkdirs makes sure the
        // directory exists before connecting.
        new File(System.getenv("TLQ_HOME")).mkdirs();
        TlqId id = new TlqId();
        assertEquals(0, tlqConn(id));
        assertEquals(0, tlqLogin(id, 5));
        return id;
    }

    private static TlqMsgInfo msg(String queue, String text) {
        TlqMsgInfo m = new TlqMsgInfo();
        m.queName = (queue + RUN).getBytes();
        m.msgContent = text.getBytes();
        return m;
    }

    private static String get(TlqId id, String queue) {
        TlqMsgInfo m = msg(queue, "");
        // Uses the tlqGetErr text as the failure message, so a failed read shows its reason.
        assertEquals(tlqGetErr(id), 0, tlqGetMsg(id, m, 0));
        return new String(m.msgContent);
    }

    private static void assertNoMsg(TlqId id, int ret) {
        assertTrue(ret < 0);
        // An empty queue is expected to be reported as TLQERR_NOMSG together with a nonempty error
        // text.
        assertEquals(TlqId.TLQERR_NOMSG, id.tlqerrno);
        assertFalse(tlqGetErr(id).isEmpty());
    }

    @Test
    public void versionNodeLineAndLogin() {
        assertTrue(tlqGetVerInfo().length > 0);
        TlqId id = login();
        assertEquals(1, tlqIsStart());
        byte[] node = tlqGetLocalNode(id);
        assertEquals(0, tlqTestLine(id, node));
        // An unknown node name fails the line test while the local node passes.
        assertTrue(tlqTestLine(id, "elsewhere".getBytes()) < 0);
        assertEquals(0, tlqLogout(id));
        // After logout a put is expected to fail, and after disconnect so is login, so a session
        // must be opened again with tlqConn.
        assertTrue(tlqPutMsg(id, msg("LOGIN", "x"), 0) < 0);
        assertEquals(0, tlqDisconn(id));
        assertTrue(tlqLogin(id, 5) < 0);
    }

    @Test
    public void putThenGetHandsBackMessage() throws Exception {
        TlqId id = login();
        TlqMsgInfo m = msg("PUT", "low");
        m.usrContext = "ctx".getBytes();
        m.msgName = "name".getBytes();
        m.corrMsgId.msgId[0] = 5;
        assertEquals(0, tlqPutMsg(id, m, 0));
        File f = File.createTempFile("tlq", ".msg");
        Files.write(f.toPath(), "from file".getBytes());
        // File message: msgName carries the file path and the content comes from the file; high
        // priority lets it be got first although it was put second.
        TlqMsgInfo high = msg("PUT", "");
        high.msgType = TlqMsgInfo.FILE_MSG;
        high.msgName = f.getPath().getBytes();
        high.priorNo = TlqMsgInfo.PRIOR_HIGH;
        assertEquals(0, tlqPutMsg(id, high, 0));

        assertEquals("from file", get(id, "PUT"));
        TlqMsgInfo got = msg("PUT", "");
        assertEquals(0, tlqGetMsg(id, got, 0));
        assertEquals("low", new String(got.msgContent));
        assertArrayEquals(m.usrContext, got.usrContext);
        assertArrayEquals(m.msgName, got.msgName);
        assertArrayEquals(m.corrMsgId.msgId, got.corrMsgId.msgId);
        // Put is expected to write the assigned id back into m, so both sides carry the same
        // nonzero id.
        assertArrayEquals(m.msgId.msgId, got.msgId.msgId);
        assertNotEquals(0, got.msgId.msgId[0]);
        assertArrayEquals(tlqGetLocalNode(id), got.srcNode);
        // msgLen is the content length of "low", which is 3.
        assertEquals(3, got.msgLen);
        assertNoMsg(id, tlqGetMsg(id, msg("PUT", ""), 1));
        assertEquals(0, tlqDisconn(id));
    }

    @Test
    public void rollbackUndoesPutsAndGets() {
        TlqId id = login();
        byte[] queue = ("TX" + RUN).getBytes(), node = tlqGetLocalNode(id);
        // Commit without a begun transaction is expected to fail.
        assertTrue(tlqCommit(id) < 0);
        assertEquals(0, tlqPutMsg(id, msg("TX", "kept"), 0));
        // The ready count is read first because the receive queue of the node may already hold
        // messages from other queues.
        int ready = tlqGetRcvQStat(id, node, T_STAT_RCVQ_READY);
        assertEquals(0, tlqBegin(id));
        assertEquals(0, tlqPutMsg(id, msg("TX", "dropped"), 0));
        assertEquals("kept", get(id, "TX"));
        // Inside the transaction the uncommitted put counts as sending, not waiting, and the
        // message just got moves from ready to receiving, so ready drops by one.
        assertEquals(1, tlqGetSndQStat(id, queue, T_STAT_SNDQ_SENDING, 0));
        assertEquals(0, tlqGetSndQStat(id, queue, T_STAT_SNDQ_WAITING, 0));
        assertEquals(ready - 1, tlqGetRcvQStat(id, node, T_STAT_RCVQ_READY));
        assertEquals(1, tlqGetRcvQStat(id, node, T_STAT_RCVQ_RECEIVING));
        assertEquals(0, tlqRollback(id));
        // Rollback discards "dropped" and returns "kept", leaving one message in all states.
        assertEquals(1, tlqGetSndQStat(id, queue, T_STAT_ALL, 0));
        assertEquals(0, tlqBegin(id));
        assertEquals("kept", get(id, "TX"));
        assertEquals(0, tlqCommit(id));
        assertNoMsg(id, tlqGetMsg(id, msg("TX", ""), 0));
        assertEquals(0, tlqDisconn(id));
    }

    @Test
    public void eventLeavesMessageUntilDeleted() {
        TlqId id = login();
        assertEquals(0, tlqPutMsg(id, msg("EV", "event"), 0));
        // A 3-byte buffer takes only "eve", the first three bytes of "event".
        byte[] buffer = new byte[3];
        TlqMsgInfo m = msg("EV", "");
        TlqEventInfo ev = new TlqEventInfo();
        // An event read leaves the message on the queue, so both reads return it.
        for (int i = 0; i < 2; i++) {
            assertEquals(0, tlqGetEvent(id, buffer, m, ev, 0));
            assertEquals(EVENT_M_RECEIVE, ev.eventType);
            assertEquals("eve", new String(buffer));
        }
        assertEquals(0, tlqDelMsg(id, m, ev));
        assertEquals(EVENT_M_DELETE, ev.eventType);
        // The message is already gone, so a second delete fails.
        assertTrue(tlqDelMsg(id, m, ev) < 0);
        assertNoMsg(id, tlqGetEvent(id, buffer, m, ev, 0));
        // An empty queue is expected to yield EVENT_M_STMOUT as the event type.
        assertEquals(EVENT_M_STMOUT, ev.eventType);
        assertEquals(0, tlqDisconn(id));
    }

    @Test
    public void publishReachesSubscriber() {
        TlqId id = login();
        TlqPSInfo ps = new TlqPSInfo();
        ps.topicName = ("news" + RUN).getBytes();
        TlqMsgInfo m = msg("", "first"), got = msg("", "");
        // Subscribing before publishing lets the first publication reach the subscriber.
        assertEquals(0, tlqSub(id, m, ps));
        assertEquals(0, tlqPub(id, m, ps));
        assertEquals(0, tlqGetSubMsg(id, got, ps, 0));
        assertEquals("first", new String(got.msgContent));
        assertEquals(0, tlqPub(id, m, ps));
        // The second publication is withdrawn before it is read, so the subscriber finds no
        // message.
        assertEquals(0, tlqDelPub(id, m, ps));
        assertNoMsg(id, tlqGetSubMsg(id, got, ps, 0));
        assertEquals(0, tlqDelSub(id, m, ps));
        // Once unsubscribed, reading fails, with no specific error code expected.
        assertTrue(tlqGetSubMsg(id, got, ps, 0) < 0);
        assertEquals(0, tlqDisconn(id));
    }
}
