/*
 * Stands in for the host web server's memory-mapped session library "MMapSession", the native side
 * of MMapSessionManager and MMapSession. Sessions live in fixed slots of the file
 * <session-data-dir>/<context name>.mmap, mapped shared; a header records the geometry. Every slot
 * operation holds the manager's mutex and an flock on the file, so threads, managers and processes
 * sharing the file stay consistent. Times are seconds.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MAGIC 0x4d4d5331
#define MAX_ID 128

typedef struct { int magic, maxSessions, maxValuesPerSession, maxValueSize; } hdr_t;
typedef struct { int used, idLen; char id[MAX_ID]; long long timeout, created, accessed; int dataLen, pad; } slot_t;
typedef struct { int fd, max; size_t size, slotSize, dataSize; char *base; pthread_mutex_t mx; } mgr_t;

static jfieldID _creationTime, _lastAccessedTime;
static jclass _sessionClass;

#define MGR(p) ((mgr_t *)(intptr_t)(p))
#define SLOT(m, i) ((slot_t *)((m)->base + sizeof(hdr_t) + (size_t)(i) * (m)->slotSize))

static void lock(mgr_t *m) { pthread_mutex_lock(&m->mx); flock(m->fd, LOCK_EX); }
static void unlock(mgr_t *m) { flock(m->fd, LOCK_UN); pthread_mutex_unlock(&m->mx); }

static int expired(slot_t *s, long long now) { return s->timeout >= 0 && s->accessed + s->timeout < now; }

static int holds(slot_t *s, const char *id, int len) {
  return s->used && s->idLen == len && memcmp(s->id, id, len) == 0;
}

/* index of the slot holding id, or -1; a valid location is tried first */
static int find(mgr_t *m, const char *id, int len, jlong loc) {
  if (loc >= 0 && loc < m->max && holds(SLOT(m, loc), id, len)) return (int)loc;
  for (int i = 0; i < m->max; i++) if (holds(SLOT(m, i), id, len)) return i;
  return -1;
}

/* copies a session id into k: its length, or -1 when it is too long */
static jsize idOf(JNIEnv *env, jbyteArray id, char *k) {
  jsize len = (*env)->GetArrayLength(env, id);
  if (len > MAX_ID) return -1;
  (*env)->GetByteArrayRegion(env, id, 0, len, (jbyte *)k);
  return len;
}

static void setTimes(JNIEnv *env, jobject o, slot_t *s) {
  if (!_creationTime) return;
  (*env)->SetLongField(env, o, _creationTime, s->created);
  (*env)->SetLongField(env, o, _lastAccessedTime, s->accessed);
}

JNIEXPORT jlong JNICALL Java_com_meltatra_server_http_session_MMapSessionManager__1cppInit(JNIEnv *env, jobject o,
    jstring dir, jint maxValueSize, jint maxSessions, jint maxValuesPerSession, jint timeOut, jstring ctx, jint maxLocks) {
  if (dir == NULL || ctx == NULL || maxSessions <= 0 || maxValueSize <= 0 || maxValuesPerSession <= 0) return 0;
  const char *d = (*env)->GetStringUTFChars(env, dir, NULL), *c = (*env)->GetStringUTFChars(env, ctx, NULL);
  char path[4096];
  snprintf(path, sizeof path, "%s/%s.mmap", d, c);
  (*env)->ReleaseStringUTFChars(env, dir, d);
  (*env)->ReleaseStringUTFChars(env, ctx, c);
  mgr_t *m = calloc(1, sizeof(mgr_t));
  m->max = maxSessions;
  m->dataSize = (size_t)maxValuesPerSession * maxValueSize;
  m->slotSize = (sizeof(slot_t) + m->dataSize + 7) & ~(size_t)7;
  m->size = sizeof(hdr_t) + m->slotSize * maxSessions;
  m->base = MAP_FAILED;
  pthread_mutex_init(&m->mx, NULL);
  if ((m->fd = open(path, O_RDWR | O_CREAT, 0600)) < 0) { free(m); return 0; }
  hdr_t h = { MAGIC, maxSessions, maxValuesPerSession, maxValueSize }, old = { 0 };
  struct stat st;
  lock(m);
  int ok = fstat(m->fd, &st) == 0;
  if (ok && ((size_t)st.st_size != m->size || pread(m->fd, &old, sizeof old, 0) != sizeof old
             || memcmp(&old, &h, sizeof h) != 0))
    ok = ftruncate(m->fd, 0) == 0 && ftruncate(m->fd, m->size) == 0 && pwrite(m->fd, &h, sizeof h, 0) == sizeof h;
  if (ok) m->base = mmap(NULL, m->size, PROT_READ | PROT_WRITE, MAP_SHARED, m->fd, 0);
  unlock(m);
  if (m->base != MAP_FAILED) return (jlong)(intptr_t)m;
  close(m->fd);
  free(m);
  return 0;
}

JNIEXPORT jboolean JNICALL Java_com_meltatra_server_http_session_MMapSessionManager__1isSessionMangerUsable(JNIEnv *env,
    jobject o, jlong p) {
  return p != 0 && MGR(p)->base != MAP_FAILED;
}

JNIEXPORT void JNICALL Java_com_meltatra_server_http_session_MMapSessionManager__1cacheSessionFieldReference(JNIEnv *env,
    jobject o) {
  if (_sessionClass) return;
  jclass c = (*env)->FindClass(env, "com/meltatra/server/http/session/MMapSession");
  if (c == NULL) return;
  _sessionClass = (*env)->NewGlobalRef(env, c);
  _creationTime = (*env)->GetFieldID(env, c, "_creationTime", "J");
  _lastAccessedTime = (*env)->GetFieldID(env, c, "_lastAccessedTime", "J");
}

JNIEXPORT void JNICALL Java_com_meltatra_server_http_session_MMapSessionManager__1cppDestroy(JNIEnv *env, jobject o,
    jlong p) {
  mgr_t *m = MGR(p);
  if (m == NULL) return;
  munmap(m->base, m->size);
  close(m->fd);
  pthread_mutex_destroy(&m->mx);
  free(m);
}

JNIEXPORT jboolean JNICALL Java_com_meltatra_server_http_session_MMapSessionManager__1destroySession(JNIEnv *env,
    jobject o, jlong p, jstring key, jlong loc) {
  mgr_t *m = MGR(p);
  const char *k = (*env)->GetStringUTFChars(env, key, NULL);
  lock(m);
  int i = find(m, k, strlen(k), loc);
  if (i >= 0) SLOT(m, i)->used = 0;
  unlock(m);
  (*env)->ReleaseStringUTFChars(env, key, k);
  return i >= 0;
}

JNIEXPORT jlong JNICALL Java_com_meltatra_server_http_session_MMapSession__1createSession(JNIEnv *env, jobject o,
    jlong p, jbyteArray id, jint timeout) {
  mgr_t *m = MGR(p);
  char k[MAX_ID];
  jsize len = idOf(env, id, k);
  if (len < 0) return -1;
  long long now = time(NULL);
  int f = -1;
  lock(m);
  for (int i = 0; i < m->max; i++) {
    slot_t *s = SLOT(m, i);
    if (!s->used || expired(s, now)) { if (f < 0) f = i; }
    else if (holds(s, k, len)) { f = -2; break; }
  }
  if (f >= 0) {
    slot_t *s = SLOT(m, f);
    s->used = 1;
    s->idLen = len;
    memcpy(s->id, k, len);
    s->timeout = timeout < 0 ? -1 : timeout;
    s->created = s->accessed = now;
    s->dataLen = 0;
    setTimes(env, o, s);
  }
  unlock(m);
  return f < 0 ? -1 : f;
}

JNIEXPORT jlong JNICALL Java_com_meltatra_server_http_session_MMapSession__1getSession(JNIEnv *env, jobject o, jlong p,
    jbyteArray id) {
  mgr_t *m = MGR(p);
  char k[MAX_ID];
  jsize len = idOf(env, id, k);
  if (len < 0) return -1;
  long long now = time(NULL);
  lock(m);
  int i = find(m, k, len, -1);
  if (i >= 0 && expired(SLOT(m, i), now)) i = -1;
  if (i >= 0) {
    SLOT(m, i)->accessed = now;
    setTimes(env, o, SLOT(m, i));
  }
  unlock(m);
  return i;
}

JNIEXPORT jboolean JNICALL Java_com_meltatra_server_http_session_MMapSession__1saveSessionData(JNIEnv *env, jobject o,
    jlong p, jbyteArray id, jbyteArray data, jlong loc, jlong maxInactiveInterval) {
  mgr_t *m = MGR(p);
  char k[MAX_ID];
  jsize len = idOf(env, id, k), n = (*env)->GetArrayLength(env, data);
  if (len < 0 || (size_t)n > m->dataSize || loc < 0 || loc >= m->max) return JNI_FALSE;
  lock(m);
  slot_t *s = SLOT(m, loc);
  int ok = holds(s, k, len);
  if (ok) {
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)(s + 1));
    s->dataLen = n;
    s->timeout = maxInactiveInterval < 0 || maxInactiveInterval >= 0x7fffffff ? -1 : maxInactiveInterval;
  }
  unlock(m);
  return ok;
}

JNIEXPORT jbyteArray JNICALL Java_com_meltatra_server_http_session_MMapSession__1loadSessionData(JNIEnv *env, jobject o,
    jlong p, jbyteArray id, jlong loc) {
  mgr_t *m = MGR(p);
  char k[MAX_ID];
  jsize len = idOf(env, id, k);
  if (len < 0 || loc < 0 || loc >= m->max) return NULL;
  jbyteArray r = NULL;
  lock(m);
  slot_t *s = SLOT(m, loc);
  if (holds(s, k, len) && (r = (*env)->NewByteArray(env, s->dataLen)) != NULL) {
    (*env)->SetByteArrayRegion(env, r, 0, s->dataLen, (jbyte *)(s + 1));
    s->accessed = time(NULL);
    setTimes(env, o, s);
  }
  unlock(m);
  return r;
}
