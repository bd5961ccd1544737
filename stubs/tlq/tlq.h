/* Stand-in for TLQ's C API (the client library and its node), not TLQ itself: a file-based
 * queue store in the folder named by TLQ_HOME, with the calls that jtlq_adapter makes.
 * A call returns 0 on success; on failure a negative value, with id->tlqerrno set and a reason
 * kept for tlqGetErr. A received body (msgLen bytes) comes back in memory the caller frees. */
#ifndef TLQ_H
#define TLQ_H

#define THREAD_T_SIZE 16
#define POINTER_T_SIZE 16
#define TOPIC_T_SIZE 16
#define MSGIDLEN 24
#define MSGNAMELEN 48
#define QNAMELEN 40
#define NAMELEN 20
#define USRCONTEXTLEN 64
#define VERSIONID_SIZE 4
#define FULLTOPICLEN 256
#define FILE_MSG 1

enum { TLQERR_NOTSTART = 1, TLQERR_NOCONN, TLQERR_NOLOGIN, TLQERR_ARG, TLQERR_IO, TLQERR_NOTRANS, TLQERR_NOMSG,
       TLQERR_NOSUB, TLQERR_LINE };
#define EVENT_M_STMOUT 0x00000001
#define EVENT_M_RECEIVE 0x00000040
#define EVENT_M_DELETE 0x00000200
#define T_STAT_ALL -1
#define T_STAT_SNDQ_SENDING 1
#define T_STAT_RCVQ_READY 1

typedef struct {
    char threadId[THREAD_T_SIZE], portId[POINTER_T_SIZE], topic[TOPIC_T_SIZE], jmsproperty[POINTER_T_SIZE];
    int transFlag, transType, prgType, prgPid, rgsLoc, tlqerrno;
} TLQ_ID;

typedef struct { char msgId[MSGIDLEN]; } TLQ_MSG_ID;

/* TlqMsgInfo without msgContent: a body travels beside it. */
typedef struct {
    char versionId[VERSIONID_SIZE];
    int msgType;
    char msgName[MSGNAMELEN], usrContext[USRCONTEXTLEN], removeFileFlag;
    int logFlag;
    char compressFlag, cryptFlag;
    int priorNo;
    char queName[QNAMELEN];
    int expiry, msgLen, reportType;
    char reportQName[QNAMELEN];
    TLQ_MSG_ID corrMsgId;
    int priority, orgMsgLen;
    char srcNode[NAMELEN];
    TLQ_MSG_ID msgId;
    short bigPktFlag;
} TLQ_MSG_INFO;

typedef struct { char topicName[FULLTOPICLEN]; int persistFlag, pubFlag, delFlag; } TLQ_PS_INFO;
typedef struct { int eventType; } TLQ_EVENT_INFO;

const char *tlqGetVerInfo(void);
int tlqIsStart(void);
int tlqConn(TLQ_ID *id);
int tlqDisconn(TLQ_ID *id);
int tlqLogin(TLQ_ID *id, int timeout);
int tlqLogout(TLQ_ID *id);
int tlqBegin(TLQ_ID *id);
int tlqCommit(TLQ_ID *id);
int tlqRollback(TLQ_ID *id);
int tlqPutMsg(TLQ_ID *id, TLQ_MSG_INFO *mi, const char *body, int len, int timeout);
int tlqGetMsg(TLQ_ID *id, TLQ_MSG_INFO *mi, char **body, int timeout);
int tlqGetEvent(TLQ_ID *id, char *buf, int buflen, TLQ_MSG_INFO *mi, TLQ_EVENT_INFO *ev, int timeout);
int tlqTestLine(TLQ_ID *id, const char *threadId);
const char *tlqGetErr(TLQ_ID *id);
const char *tlqGetLocalNode(TLQ_ID *id);
int tlqDelMsg(TLQ_ID *id, TLQ_MSG_INFO *mi, TLQ_EVENT_INFO *ev);
int tlqPub(TLQ_ID *id, TLQ_MSG_INFO *mi, const char *body, int len, TLQ_PS_INFO *ps);
int tlqDelPub(TLQ_ID *id, TLQ_MSG_INFO *mi, TLQ_PS_INFO *ps);
int tlqSub(TLQ_ID *id, TLQ_MSG_INFO *mi, TLQ_PS_INFO *ps);
int tlqDelSub(TLQ_ID *id, TLQ_MSG_INFO *mi, TLQ_PS_INFO *ps);
int tlqGetSubMsg(TLQ_ID *id, TLQ_MSG_INFO *mi, char **body, TLQ_PS_INFO *ps, int timeout);
int tlqGetSndQStat(TLQ_ID *id, const char *queName, int curStat, int queType);
int tlqGetRcvQStat(TLQ_ID *id, const char *sendNode, int qStat);

#endif
