/* Stand-in for TLQ's C API (the client library and its node), not TLQ itself.
 * TLQ_HOME names the node's folder: queue Q is the folder q/Q, the subscription of a connection
 * to topic T the folder s/T/<pid>.<slot>. A message is one file, its TLQ_MSG_INFO then its body,
 * named <state><priorNo>_<msgId>_<deadline>: state r = ready, p = put in an open transaction,
 * t = taken; a file changes state by a rename, so one taker wins. */
#include "tlq.h"
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MAXCONN 64
#define P 4096
/* For each entry de of folder dir but . and .. */
#define EACH(dir) for (DIR *d = opendir(dir); d; d = (closedir(d), NULL)) \
    for (struct dirent *de; (de = readdir(d));) if (*de->d_name != '.')

typedef struct { char tmp[P], ready[P]; int put; } Step;
static struct Conn { int used, login, trans, n; Step *steps; } conns[MAXCONN];
static __thread char err[256];
static char node[NAMELEN]; /* the host name, cut to fit threadId */

static int fail(TLQ_ID *id, int no, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(err, sizeof err, fmt, ap);
    va_end(ap);
    id->tlqerrno = no;
    return -1;
}

static int ok(TLQ_ID *id) { return id->tlqerrno = 0; }

/* Formats a path into p, which holds P bytes. */
static char *path(char *p, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(p, P, fmt, ap);
    va_end(ap);
    return p;
}

static char *qdir(char *p, const char *q) { return path(p, "%s/q/%.40s", getenv("TLQ_HOME"), q); }
static char *tdir(char *p, const char *t) { return path(p, "%s/s/%.256s", getenv("TLQ_HOME"), t); }
static char *sdir(char *p, const char *t, TLQ_ID *id) {
    return path(p, "%s/s/%.256s/%d.%d", getenv("TLQ_HOME"), t, id->prgPid, id->rgsLoc);
}

/* The connection of id, or NULL (and a failure) when it is not connected or not logged in. */
static struct Conn *conn(TLQ_ID *id, int login) {
    struct Conn *c = id->rgsLoc > 0 && id->rgsLoc <= MAXCONN && id->prgPid == getpid() ? &conns[id->rgsLoc - 1] : NULL;
    if (!c || !c->used) return fail(id, TLQERR_NOCONN, "not connected"), NULL;
    if (login && !c->login) return fail(id, TLQERR_NOLOGIN, "not logged in"), NULL;
    return c;
}

const char *tlqGetVerInfo(void) { return "TLQ stand-in 1.0"; }
const char *tlqGetErr(TLQ_ID *id) { return err; }

int tlqIsStart(void) {
    struct stat st;
    return getenv("TLQ_HOME") && !stat(getenv("TLQ_HOME"), &st) && S_ISDIR(st.st_mode);
}

const char *tlqGetLocalNode(TLQ_ID *id) {
    if (!*node) gethostname(node, THREAD_T_SIZE - 1);
    return node;
}

int tlqConn(TLQ_ID *id) {
    char p[P];
    int i = 0;
    if (!tlqIsStart()) return fail(id, TLQERR_NOTSTART, "TLQ is not started (TLQ_HOME)");
    while (i < MAXCONN && conns[i].used) i++;
    if (i == MAXCONN) return fail(id, TLQERR_NOCONN, "no free connection");
    conns[i] = (struct Conn){.used = 1};
    mkdir(qdir(p, ""), 0777);
    mkdir(tdir(p, ""), 0777);
    memcpy(id->threadId, tlqGetLocalNode(id), THREAD_T_SIZE);
    id->prgPid = getpid();
    id->rgsLoc = i + 1;
    id->transFlag = 0;
    return ok(id);
}

/* A commit shows a put and deletes what was taken, a rollback the reverse. */
static void apply(Step *s, int commit) {
    if (s->put == commit) rename(s->tmp, s->ready);
    else unlink(s->tmp);
}

/* Ends the open transaction. */
static void finish(struct Conn *c, TLQ_ID *id, int commit) {
    for (int i = 0; i < c->n; i++) apply(&c->steps[i], commit);
    free(c->steps);
    c->steps = NULL;
    c->n = c->trans = id->transFlag = 0;
}

/* Deletes every file in folder dir, then the folder. */
static void clear(const char *dir) {
    char f[P];
    EACH(dir) unlink(path(f, "%s/%s", dir, de->d_name));
    rmdir(dir);
}

int tlqDisconn(TLQ_ID *id) {
    char p[P], q[P];
    struct Conn *c = conn(id, 0);
    if (!c) return -1;
    finish(c, id, 0);
    EACH(tdir(p, "")) clear(sdir(q, de->d_name, id));
    c->used = id->rgsLoc = 0;
    return ok(id);
}

static int login(TLQ_ID *id, int on) {
    struct Conn *c = conn(id, 0);
    return c ? (c->login = on, ok(id)) : -1;
}

int tlqLogin(TLQ_ID *id, int timeout) { return login(id, 1); }
int tlqLogout(TLQ_ID *id) { return login(id, 0); }

int tlqBegin(TLQ_ID *id) {
    struct Conn *c = conn(id, 1);
    return c ? (c->trans = id->transFlag = 1, ok(id)) : -1;
}

static int end(TLQ_ID *id, int commit) {
    struct Conn *c = conn(id, 1);
    if (!c) return -1;
    if (!c->trans) return fail(id, TLQERR_NOTRANS, "no transaction is open");
    finish(c, id, commit);
    return ok(id);
}

int tlqCommit(TLQ_ID *id) { return end(id, 1); }
int tlqRollback(TLQ_ID *id) { return end(id, 0); }

/* Records a step of the open transaction, or commits it now when none is open. */
static void step(struct Conn *c, Step *s) {
    if (!c->trans) {
        apply(s, 1);
        return;
    }
    c->steps = realloc(c->steps, (c->n + 1) * sizeof *s);
    c->steps[c->n++] = *s;
}

/* Writes a message into folder dir: ready at once, or at the commit inside a transaction. */
static int store(TLQ_ID *id, struct Conn *c, const char *dir, TLQ_MSG_INFO *mi, const char *body) {
    Step s = {.put = 1};
    FILE *f;
    long dl = mi->expiry > 0 ? (long)time(NULL) + mi->expiry : 0L;
    mkdir(dir, 0777);
    path(s.ready, "%s/r%d_%.24s_%ld", dir, mi->priorNo, mi->msgId.msgId, dl);
    path(s.tmp, "%s/p%d_%.24s_%ld", dir, mi->priorNo, mi->msgId.msgId, dl);
    if (!(f = fopen(s.tmp, "wb"))) return fail(id, TLQERR_IO, "can't write %s", s.tmp);
    int w = fwrite(mi, sizeof *mi, 1, f) == 1 && fwrite(body, 1, mi->msgLen, f) == (size_t)mi->msgLen;
    if (fclose(f) || !w) return unlink(s.tmp), fail(id, TLQERR_IO, "can't write %s", s.tmp);
    step(c, &s);
    return 0;
}

/* Stamps and stores a message: on queue queName, or for every subscriber of topic. */
static int send(TLQ_ID *id, TLQ_MSG_INFO *mi, const char *body, int len, const char *topic) {
    char p[P], q[P], *fb = NULL;
    static unsigned long long last;
    struct timeval tv;
    unsigned long long t;
    int r = 0;
    struct Conn *c = conn(id, 1);
    if (!c) return -1;
    if (!*(topic ? topic : mi->queName)) return fail(id, TLQERR_ARG, "no queue or topic name");
    if (mi->msgType == FILE_MSG) {
        FILE *f = fopen(path(q, "%.48s", mi->msgName), "rb");
        if (!f) return fail(id, TLQERR_IO, "can't read file %s", q);
        fseek(f, 0, SEEK_END);
        body = fb = malloc((len = ftell(f)) + 1);
        rewind(f);
        len = fread(fb, 1, len, f);
        fclose(f);
    }
    gettimeofday(&tv, NULL);
    last = (t = tv.tv_sec * 1000000ULL + tv.tv_usec) > last ? t : last + 1;
    memcpy(mi->msgId.msgId, path(q, "%016llx%08x", last, (unsigned)getpid()), MSGIDLEN);
    memcpy(mi->srcNode, tlqGetLocalNode(id), NAMELEN);
    mi->msgLen = mi->orgMsgLen = len;
    mi->priority = mi->priorNo;
    if (!topic) r = store(id, c, qdir(p, mi->queName), mi, body);
    else EACH(tdir(p, topic)) if (!r) r = store(id, c, path(q, "%s/%s", p, de->d_name), mi, body);
    free(fb);
    return r ? r : ok(id);
}

int tlqPutMsg(TLQ_ID *id, TLQ_MSG_INFO *mi, const char *body, int len, int timeout) {
    return send(id, mi, body, len, NULL);
}

int tlqPub(TLQ_ID *id, TLQ_MSG_INFO *mi, const char *body, int len, TLQ_PS_INFO *ps) {
    return send(id, mi, body, len, ps->topicName);
}

/* The name of the ready message in dir to take next (highest priorNo, oldest first); drops expired ones. */
static int best(const char *dir, char *name) {
    char m[MSGIDLEN + 1], bm[MSGIDLEN + 1] = "", f[P];
    int p, bp = 0;
    long dl;
    EACH(dir) if (sscanf(de->d_name, "r%d_%24[0-9a-f]_%ld", &p, m, &dl) == 3) {
        if (dl && dl < time(NULL)) unlink(path(f, "%s/%s", dir, de->d_name));
        else if (!*bm || p > bp || (p == bp && strcmp(m, bm) < 0)) {
            bp = p;
            strcpy(bm, m);
            strcpy(name, de->d_name);
        }
    }
    return *bm != 0;
}

/* Reads the next message of dir into mi and *body, waiting up to timeout seconds; take: remove it. */
static int fetch(TLQ_ID *id, struct Conn *c, const char *dir, TLQ_MSG_INFO *mi, char **body, int timeout, int take) {
    char name[300];
    Step s = {.put = 0};
    FILE *f;
    for (int i = 0;; i++) {
        while (best(dir, name)) {
            path(s.ready, "%s/%s", dir, name);
            path(s.tmp, "%s/t%s", dir, name + 1);
            if ((take && rename(s.ready, s.tmp)) || !(f = fopen(take ? s.tmp : s.ready, "rb"))) continue;
            int r = fread(mi, sizeof *mi, 1, f) == 1;
            *body = malloc(r ? mi->msgLen + 1 : 1);
            r = r && fread(*body, 1, mi->msgLen, f) == (size_t)mi->msgLen;
            fclose(f);
            if (!r) return free(*body), fail(id, TLQERR_IO, "can't read %s", name);
            if (take) step(c, &s);
            return ok(id);
        }
        if (i >= timeout * 10) return fail(id, TLQERR_NOMSG, "no message in %s", dir);
        usleep(100000);
    }
}

int tlqGetMsg(TLQ_ID *id, TLQ_MSG_INFO *mi, char **body, int timeout) {
    char p[P];
    struct Conn *c = conn(id, 1);
    return c ? fetch(id, c, qdir(p, mi->queName), mi, body, timeout, 1) : -1;
}

int tlqGetEvent(TLQ_ID *id, char *buf, int buflen, TLQ_MSG_INFO *mi, TLQ_EVENT_INFO *ev, int timeout) {
    char p[P], *body;
    struct Conn *c = conn(id, 1);
    if (!c) return -1;
    ev->eventType = EVENT_M_STMOUT;
    if (fetch(id, c, qdir(p, mi->queName), mi, &body, timeout, 0)) return -1;
    memcpy(buf, body, mi->msgLen < buflen ? mi->msgLen : buflen);
    free(body);
    ev->eventType = EVENT_M_RECEIVE;
    return 0;
}

/* Deletes the ready message msgId from dir; 1 when it was there. */
static int drop(const char *dir, const char *msgId) {
    char m[MSGIDLEN + 1], f[P];
    int p, n = 0;
    EACH(dir) if (sscanf(de->d_name, "r%d_%24[0-9a-f]", &p, m) == 2 && !memcmp(m, msgId, MSGIDLEN))
        n |= !unlink(path(f, "%s/%s", dir, de->d_name));
    return n;
}

int tlqDelMsg(TLQ_ID *id, TLQ_MSG_INFO *mi, TLQ_EVENT_INFO *ev) {
    char p[P];
    if (!conn(id, 1)) return -1;
    if (!drop(qdir(p, mi->queName), mi->msgId.msgId)) return fail(id, TLQERR_NOMSG, "no such message in %s", p);
    ev->eventType = EVENT_M_DELETE;
    return ok(id);
}

int tlqTestLine(TLQ_ID *id, const char *threadId) {
    if (!conn(id, 0)) return -1;
    if (strncmp(threadId, tlqGetLocalNode(id), THREAD_T_SIZE)) return fail(id, TLQERR_LINE, "no line to %.16s", threadId);
    return ok(id);
}

int tlqSub(TLQ_ID *id, TLQ_MSG_INFO *mi, TLQ_PS_INFO *ps) {
    char p[P];
    if (!conn(id, 1)) return -1;
    if (!*ps->topicName) return fail(id, TLQERR_ARG, "topicName is empty");
    mkdir(tdir(p, ps->topicName), 0777);
    if (mkdir(sdir(p, ps->topicName, id), 0777) && access(p, F_OK)) return fail(id, TLQERR_IO, "can't make %s", p);
    return ok(id);
}

int tlqDelPub(TLQ_ID *id, TLQ_MSG_INFO *mi, TLQ_PS_INFO *ps) {
    char p[P], q[P];
    int n = 0;
    if (!conn(id, 1)) return -1;
    EACH(tdir(p, ps->topicName)) n |= drop(path(q, "%s/%s", p, de->d_name), mi->msgId.msgId);
    return n ? ok(id) : fail(id, TLQERR_NOMSG, "no subscriber holds the message");
}

/* The connection, with the folder of its subscription to the topic in p, or NULL (and a failure) when it has none. */
static struct Conn *sub(TLQ_ID *id, char *p, TLQ_PS_INFO *ps) {
    struct Conn *c = conn(id, 1);
    if (!c) return NULL;
    if (access(sdir(p, ps->topicName, id), F_OK)) return fail(id, TLQERR_NOSUB, "not subscribed to %s", p), NULL;
    return c;
}

int tlqDelSub(TLQ_ID *id, TLQ_MSG_INFO *mi, TLQ_PS_INFO *ps) {
    char p[P];
    if (!sub(id, p, ps)) return -1;
    clear(p);
    return ok(id);
}

int tlqGetSubMsg(TLQ_ID *id, TLQ_MSG_INFO *mi, char **body, TLQ_PS_INFO *ps, int timeout) {
    char p[P];
    struct Conn *c = sub(id, p, ps);
    return c ? fetch(id, c, p, mi, body, timeout, 1) : -1;
}

/* Messages in dir whose state is one of states, from node sendNode unless it is NULL. */
static int count(const char *dir, const char *states, const char *sendNode) {
    char f[P];
    int n = 0;
    TLQ_MSG_INFO mi;
    FILE *fp;
    EACH(dir) if (strchr(states, *de->d_name)) {
        if (!sendNode) n++;
        else if ((fp = fopen(path(f, "%s/%s", dir, de->d_name), "rb"))) {
            n += fread(&mi, sizeof mi, 1, fp) == 1 && !strncmp(mi.srcNode, sendNode, NAMELEN);
            fclose(fp);
        }
    }
    return n;
}

int tlqGetSndQStat(TLQ_ID *id, const char *queName, int curStat, int queType) {
    char p[P];
    if (!conn(id, 0)) return -1;
    ok(id);
    return count(qdir(p, queName), curStat == T_STAT_ALL ? "rp" : curStat == T_STAT_SNDQ_SENDING ? "p" : "r", NULL);
}

int tlqGetRcvQStat(TLQ_ID *id, const char *sendNode, int qStat) {
    char p[P], q[P];
    int n = 0;
    if (!conn(id, 0)) return -1;
    EACH(qdir(p, "")) n += count(path(q, "%s%s", p, de->d_name), qStat == T_STAT_ALL ? "rt" : qStat == T_STAT_RCVQ_READY ? "r" : "t", sendNode);
    ok(id);
    return n;
}
