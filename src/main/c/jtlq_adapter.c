/* jtlq_adapter: the JNI half of pelbevia.tlqadapter.TlqInterface. Each native copies the Java
 * objects it is given into the TLQ C structures, calls the TLQ C function of the same name and
 * copies every field back. */
#include <jni.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include "tlq.h"

/* How a field is copied: I int, Z boolean, S short, T text, B fixed buffer, M TlqMsgId. */
typedef struct { const char *name; char kind; size_t off, size; } Field;
#define F(s, f, k) {#f, k, offsetof(s, f), sizeof(((s *)0)->f)}
#define I(f, k) F(TLQ_ID, f, k)
#define M(f, k) F(TLQ_MSG_INFO, f, k)

static const Field MSGID[] = {F(TLQ_MSG_ID, msgId, 'B'), {0}};
static const Field ID[] = {I(threadId, 'B'), I(portId, 'B'), I(topic, 'B'), I(jmsproperty, 'B'),
    I(transFlag, 'I'), I(transType, 'I'), I(prgType, 'I'), I(prgPid, 'I'), I(rgsLoc, 'I'), I(tlqerrno, 'I'), {0}};
static const Field MSG[] = {M(versionId, 'B'), M(msgType, 'I'), M(msgName, 'T'), M(usrContext, 'T'),
    M(removeFileFlag, 'Z'), M(logFlag, 'I'), M(compressFlag, 'Z'), M(cryptFlag, 'Z'), M(priorNo, 'I'),
    M(queName, 'T'), M(expiry, 'I'), M(msgLen, 'I'), M(reportType, 'I'), M(reportQName, 'T'), M(corrMsgId, 'M'),
    M(priority, 'I'), M(orgMsgLen, 'I'), M(srcNode, 'T'), M(msgId, 'M'), M(bigPktFlag, 'S'), {0}};
static const Field PS[] = {F(TLQ_PS_INFO, topicName, 'T'), F(TLQ_PS_INFO, persistFlag, 'I'),
    F(TLQ_PS_INFO, pubFlag, 'I'), F(TLQ_PS_INFO, delFlag, 'I'), {0}};
static const Field EV[] = {F(TLQ_EVENT_INFO, eventType, 'I'), {0}};

static jfieldID field(JNIEnv *e, jobject o, const char *name, char kind) {
    const char *sig = kind == 'M' ? "Lpelbevia/tlqadapter/TlqMsgId;" : kind == 'I' ? "I" : kind == 'Z' ? "Z"
                    : kind == 'S' ? "S" : "[B";
    return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, sig);
}

static jbyteArray bytes(JNIEnv *e, const char *b, jsize n) {
    jbyteArray a = (*e)->NewByteArray(e, n);
    if (a) (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)b);
    return a;
}

/* A byte[] as a zero-ended C buffer (null: empty) that the caller frees; *n its length. */
static char *array(JNIEnv *e, jbyteArray a, int *n) {
    char *b = calloc((*n = a ? (*e)->GetArrayLength(e, a) : 0) + 1, 1);
    if (a) (*e)->GetByteArrayRegion(e, a, 0, *n, (jbyte *)b);
    return b;
}

/* Copies Java object o (null: nothing) into the cleared C structure s. */
static void in(JNIEnv *e, jobject o, const Field *t, void *s) {
    if (!o) return;
    (*e)->PushLocalFrame(e, 64);
    for (; t->name; t++) {
        char *p = (char *)s + t->off;
        jfieldID f = field(e, o, t->name, t->kind);
        jbyteArray a;
        jsize n;
        switch (t->kind) {
        case 'I': *(int *)p = (*e)->GetIntField(e, o, f); break;
        case 'Z': *p = (*e)->GetBooleanField(e, o, f); break;
        case 'S': *(short *)p = (*e)->GetShortField(e, o, f); break;
        case 'M': in(e, (*e)->GetObjectField(e, o, f), MSGID, p); break;
        default:
            if ((a = (*e)->GetObjectField(e, o, f)) && (n = (*e)->GetArrayLength(e, a)))
                (*e)->GetByteArrayRegion(e, a, 0, n < (jsize)t->size ? n : (jsize)t->size, (jbyte *)p);
        }
    }
    (*e)->PopLocalFrame(e, NULL);
}

/* Copies the C structure s back into Java object o: a text up to its first zero byte. */
static void out(JNIEnv *e, jobject o, const Field *t, const void *s) {
    if (!o) return;
    (*e)->PushLocalFrame(e, 64);
    for (; t->name; t++) {
        const char *p = (const char *)s + t->off;
        jfieldID f = field(e, o, t->name, t->kind);
        switch (t->kind) {
        case 'I': (*e)->SetIntField(e, o, f, *(const int *)p); break;
        case 'Z': (*e)->SetBooleanField(e, o, f, *p != 0); break;
        case 'S': (*e)->SetShortField(e, o, f, *(const short *)p); break;
        case 'M': out(e, (*e)->GetObjectField(e, o, f), MSGID, p); break;
        default: (*e)->SetObjectField(e, o, f, bytes(e, p, t->kind == 'T' ? strnlen(p, t->size) : t->size));
        }
    }
    (*e)->PopLocalFrame(e, NULL);
}

typedef struct { TLQ_ID id; TLQ_MSG_INFO mi; TLQ_PS_INFO ps; TLQ_EVENT_INFO ev; } Args;

static void args(JNIEnv *e, Args *a, jobject id, jobject mi, jobject ps, jobject ev) {
    memset(a, 0, sizeof *a);
    in(e, id, ID, &a->id);
    in(e, mi, MSG, &a->mi);
    in(e, ps, PS, &a->ps);
    in(e, ev, EV, &a->ev);
}

static jint back(JNIEnv *e, Args *a, jobject id, jobject mi, jobject ps, jobject ev, jint r) {
    out(e, id, ID, &a->id);
    out(e, mi, MSG, &a->mi);
    out(e, ps, PS, &a->ps);
    out(e, ev, EV, &a->ev);
    return r;
}

/* msgContent of mi as a C buffer; *n its length. */
static char *body(JNIEnv *e, jobject mi, int *n) {
    return array(e, (*e)->GetObjectField(e, mi, field(e, mi, "msgContent", 'B')), n);
}

/* Sets msgContent of mi to a received body of n bytes and frees it. */
static void content(JNIEnv *e, jobject mi, char *b, int n) {
    (*e)->SetObjectField(e, mi, field(e, mi, "msgContent", 'B'), bytes(e, b, n));
    free(b);
}

#define JNI(type, name, ...) \
    JNIEXPORT type JNICALL Java_pelbevia_tlqadapter_TlqInterface_##name(JNIEnv *e, jclass cls, ##__VA_ARGS__)
/* Copies the objects into Args a, runs pre, the call and post, copies them back and returns r. */
#define CALL(id, mi, ps, ev, pre, call, post) \
    { Args a; jint r; pre; args(e, &a, id, mi, ps, ev); r = call; post; return back(e, &a, id, mi, ps, ev, r); }
#define CALL0(id, mi, ps, ev, call) CALL(id, mi, ps, ev, , call, )
/* A native that returns a text. */
#define TEXT(call) { Args a; const char *s; args(e, &a, id, 0, 0, 0); s = call; back(e, &a, id, 0, 0, 0, 0); \
    return bytes(e, s, strlen(s)); }

JNI(jbyteArray, tlqGetVerInfo) { const char *s = tlqGetVerInfo(); return bytes(e, s, strlen(s)); }
JNI(jint, tlqIsStart) { return tlqIsStart(); }
JNI(jint, tlqConn, jobject id) CALL0(id, 0, 0, 0, tlqConn(&a.id))
JNI(jint, tlqDisconn, jobject id) CALL0(id, 0, 0, 0, tlqDisconn(&a.id))
JNI(jint, tlqLogin, jobject id, jint t) CALL0(id, 0, 0, 0, tlqLogin(&a.id, t))
JNI(jint, tlqLogout, jobject id) CALL0(id, 0, 0, 0, tlqLogout(&a.id))
JNI(jint, tlqBegin, jobject id) CALL0(id, 0, 0, 0, tlqBegin(&a.id))
JNI(jint, tlqCommit, jobject id) CALL0(id, 0, 0, 0, tlqCommit(&a.id))
JNI(jint, tlqRollback, jobject id) CALL0(id, 0, 0, 0, tlqRollback(&a.id))
JNI(jint, tlqDelMsg, jobject id, jobject mi, jobject ev) CALL0(id, mi, 0, ev, tlqDelMsg(&a.id, &a.mi, &a.ev))
JNI(jint, tlqDelPub, jobject id, jobject mi, jobject ps) CALL0(id, mi, ps, 0, tlqDelPub(&a.id, &a.mi, &a.ps))
JNI(jint, tlqSub, jobject id, jobject mi, jobject ps) CALL0(id, mi, ps, 0, tlqSub(&a.id, &a.mi, &a.ps))
JNI(jint, tlqDelSub, jobject id, jobject mi, jobject ps) CALL0(id, mi, ps, 0, tlqDelSub(&a.id, &a.mi, &a.ps))
JNI(jint, tlqPutMsg, jobject id, jobject mi, jint t)
    CALL(id, mi, 0, 0, int n; char *b = body(e, mi, &n), tlqPutMsg(&a.id, &a.mi, b, n, t), free(b))
JNI(jint, tlqPub, jobject id, jobject mi, jobject ps)
    CALL(id, mi, ps, 0, int n; char *b = body(e, mi, &n), tlqPub(&a.id, &a.mi, b, n, &a.ps), free(b))
JNI(jint, tlqGetMsg, jobject id, jobject mi, jint t)
    CALL(id, mi, 0, 0, char *b, tlqGetMsg(&a.id, &a.mi, &b, t), if (!r) content(e, mi, b, a.mi.msgLen))
JNI(jint, tlqGetSubMsg, jobject id, jobject mi, jobject ps, jint t)
    CALL(id, mi, ps, 0, char *b, tlqGetSubMsg(&a.id, &a.mi, &b, &a.ps, t), if (!r) content(e, mi, b, a.mi.msgLen))
JNI(jint, tlqGetEvent, jobject id, jbyteArray buf, jobject mi, jobject ev, jint t)
    CALL(id, mi, 0, ev, jbyte *b = buf ? (*e)->GetByteArrayElements(e, buf, NULL) : NULL,
         tlqGetEvent(&a.id, (char *)b, b ? (*e)->GetArrayLength(e, buf) : 0, &a.mi, &a.ev, t),
         if (b) (*e)->ReleaseByteArrayElements(e, buf, b, 0))
JNI(jint, tlqTestLine, jobject id, jbyteArray node)
    CALL(id, 0, 0, 0, int n; char *s = array(e, node, &n), tlqTestLine(&a.id, s), free(s))
JNI(jint, tlqGetSndQStat, jobject id, jbyteArray queName, jint curStat, jint queType)
    CALL(id, 0, 0, 0, int n; char *s = array(e, queName, &n), tlqGetSndQStat(&a.id, s, curStat, queType), free(s))
JNI(jint, tlqGetRcvQStat, jobject id, jbyteArray sendNode, jint qStat)
    CALL(id, 0, 0, 0, int n; char *s = array(e, sendNode, &n), tlqGetRcvQStat(&a.id, s, qStat), free(s))
JNI(jbyteArray, tlqGetErrFromTLQ, jobject id) TEXT(tlqGetErr(&a.id))
JNI(jbyteArray, tlqGetLocalNode, jobject id) TEXT(tlqGetLocalNode(&a.id))
