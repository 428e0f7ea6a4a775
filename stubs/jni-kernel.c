/*
 * A plain stand-in for libjni-kernel.so, the native P2P download kernel that com.telravo.library
 * drives and that can't be had here. It implements the native methods of
 * com.telravo.library.P2P just far enough for the library's jobs to run: it keeps tasks and
 * parameters in memory, downloads nothing, and answers each call at once through
 * P2P.staticCallbackMsg with the JSON fields that CallbackParser reads.
 * The build gives its version as -DKERNEL_VERSION=2.2.61.N (soname libjni-kernel.so.2.2.61.N).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STR2(x) #x
#define STR(x) STR2(x)
#define VERSION STR(KERNEL_VERSION)

/* the values of com.telravo.library.Operation; an answer's command is the value + RESP_BASE */
enum {
    P2P_CREATE = 1, P2P_START, P2P_STOP, P2P_PAUSE, P2P_DELETE, P2P_DELETE_TASK_AND_FILES,
    P2P_GET_TASK_INFO, SET_PARAMETER, GET_PARAMETER, TASK_CREATE, TASK_START, TASK_STOP,
    TASK_PAUSE, TASK_DELETE, TASK_DELETE_TASK_AND_FILES, TASK_GET_TASK_INFO,
    TASK_GET_PLAY_M3U8_PATH
};
#define RESP_BASE 4096
#define TASK_NOT_EXIST 1 /* ErrorCode.TASK_NOT_EXIST */
#define NO_TASK_INFO -1 /* a task info answer for a missing task, which P2P reads as TASK_NOT_EXIST */

typedef struct task {
    char *key; /* the task key (fgid) of a P2SP task, NULL for a universal task */
    long long id; /* the task id of a universal task */
    char *url;
    char *path;
    long long size;
    struct task *next;
} task_t;

typedef struct param {
    int key;
    char *value;
    struct param *next;
} param_t;

static task_t *tasks;
static param_t *params;
static long long last_task_id;

/* one JSON message, grown as it is written */
typedef struct {
    char *s;
    size_t len;
} msg_t;

static void put(msg_t *m, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    m->s = realloc(m->s, m->len + n + 1);
    va_start(ap, fmt);
    vsnprintf(m->s + m->len, n + 1, fmt, ap);
    va_end(ap);
    m->len += n;
}

/* appends ,"name":"value", the value escaped for JSON */
static void put_str(msg_t *m, const char *name, const char *value) {
    put(m, ",\"%s\":\"", name);
    for (const char *c = value; *c; c++) {
        if (*c == '"' || *c == '\\') {
            put(m, "\\%c", *c);
        } else if ((unsigned char) *c < 0x20) {
            put(m, "\\u%04x", *c);
        } else {
            put(m, "%c", *c);
        }
    }
    put(m, "\"");
}

static void start(msg_t *m, int op, int error_code) {
    m->s = NULL;
    m->len = 0;
    put(m, "{\"command\":%d,\"error_code\":%d", op + RESP_BASE, error_code);
}

/* closes the message and hands it to P2P.staticCallbackMsg */
static void send(JNIEnv *env, jclass p2p, msg_t *m) {
    put(m, "}");
    jmethodID method = (*env)->GetStaticMethodID(env, p2p, "staticCallbackMsg", "(Ljava/lang/String;)V");
    jstring msg = (*env)->NewStringUTF(env, m->s);
    (*env)->CallStaticVoidMethod(env, p2p, method, msg);
    (*env)->DeleteLocalRef(env, msg);
    free(m->s);
}

static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return strdup("");
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* the app's file access that P2P offers the kernel: staticFileExist and staticRemoveFile */
static jboolean file_exist(JNIEnv *env, jclass p2p, const char *path) {
    jmethodID method = (*env)->GetStaticMethodID(env, p2p, "staticFileExist", "(Ljava/lang/String;)Z");
    jstring s = (*env)->NewStringUTF(env, path);
    jboolean exist = (*env)->CallStaticBooleanMethod(env, p2p, method, s);
    (*env)->DeleteLocalRef(env, s);
    return exist;
}

static void remove_file(JNIEnv *env, jclass p2p, const char *path) {
    jmethodID method = (*env)->GetStaticMethodID(env, p2p, "staticRemoveFile", "(Ljava/lang/String;)I");
    jstring s = (*env)->NewStringUTF(env, path);
    (*env)->CallStaticIntMethod(env, p2p, method, s);
    (*env)->DeleteLocalRef(env, s);
}

static task_t *find_task(const char *key, long long id) {
    for (task_t *t = tasks; t != NULL; t = t->next) {
        if (key != NULL ? t->key != NULL && strcmp(t->key, key) == 0 : t->key == NULL && t->id == id) {
            return t;
        }
    }
    return NULL;
}

static void forget_task(task_t *task) {
    task_t **link = &tasks;
    while (*link != task) {
        link = &(*link)->next;
    }
    *link = task->next;
    free(task->key);
    free(task->url);
    free(task->path);
    free(task);
}

static task_t *add_task(char *key, long long id, char *url, char *path, long long size) {
    task_t *task = calloc(1, sizeof(task_t));
    task->key = key;
    task->id = id;
    task->url = url;
    task->path = path;
    task->size = size;
    task->next = tasks;
    tasks = task;
    return task;
}

/* ends the answer to a control operation; a delete forgets the task, with files removes its file */
static jint control(JNIEnv *env, jclass p2p, task_t *task, int delete, int with_files, msg_t *m) {
    if (task != NULL && with_files) {
        remove_file(env, p2p, task->path);
    }
    if (task != NULL && delete) {
        forget_task(task);
    }
    send(env, p2p, m);
    return 0;
}

static void put_info(JNIEnv *env, jclass p2p, msg_t *m, task_t *task) {
    put(m, ",\"sl\":0,\"pcs_error\":0,\"sys_errno\":0,\"file_size\":%lld,\"downloaded_size\":0,"
           "\"p2p_downloaded_size\":0,\"http_download_speed\":0,\"p2p_downloaded_speed\":0",
        task != NULL ? task->size : 0);
    if (task != NULL) {
        put(m, ",\"download_complete\":%s", file_exist(env, p2p, task->path) ? "true" : "false");
    }
}

static param_t *find_param(int key) {
    for (param_t *p = params; p != NULL; p = p->next) {
        if (p->key == key) {
            return p;
        }
    }
    return NULL;
}

static jint answer_parameter(JNIEnv *env, jobject thiz, int op, int key, const char *value) {
    msg_t m;
    start(&m, op, 0);
    put(&m, ",\"key\":%d", key);
    put_str(&m, "value", value);
    send(env, (*env)->GetObjectClass(env, thiz), &m);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeYunP2PInit(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeYunP2PUninit(JNIEnv *env, jobject thiz) {
    while (tasks != NULL) {
        forget_task(tasks);
    }
    while (params != NULL) {
        param_t *p = params;
        params = p->next;
        free(p->value);
        free(p);
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_telravo_library_P2P_nativeGetVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jstring JNICALL Java_com_telravo_library_P2P_nativeGetTempFileAppendix(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, ".kernel.downloading");
}

/* the JVM's system property p2p.update.url, empty when unset */
JNIEXPORT jstring JNICALL Java_com_telravo_library_P2P_nativeGetUpdateUrl(JNIEnv *env, jobject thiz) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID method = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                 "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, system, method, (*env)->NewStringUTF(env, "p2p.update.url"),
                                          (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeSetParameter(JNIEnv *env, jobject thiz, jint key,
                                                                       jstring value) {
    param_t *p = find_param(key);
    if (p == NULL) {
        p = calloc(1, sizeof(param_t));
        p->key = key;
        p->next = params;
        params = p;
    } else {
        free(p->value);
    }
    p->value = dup_string(env, value);
    return answer_parameter(env, thiz, SET_PARAMETER, key, p->value);
}

JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeGetParameter(JNIEnv *env, jobject thiz, jint key) {
    param_t *p = find_param(key);
    return answer_parameter(env, thiz, GET_PARAMETER, key, p != NULL ? p->value : "");
}

JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeCreateP2SPTask(JNIEnv *env, jobject thiz, jstring url,
                                                                         jlong filesize, jstring filePath,
                                                                         jstring taskKey, jstring ccidHexs,
                                                                         jboolean jsonParam) {
    char *key = dup_string(env, taskKey);
    task_t *old = find_task(key, 0);
    if (old != NULL) {
        forget_task(old);
    }
    add_task(key, 0, dup_string(env, url), dup_string(env, filePath), filesize);
    msg_t m;
    start(&m, P2P_CREATE, 0);
    put_str(&m, "fgid", key);
    send(env, (*env)->GetObjectClass(env, thiz), &m);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeControlTask(JNIEnv *env, jobject thiz, jstring taskKey,
                                                                      jint op) {
    char *key = dup_string(env, taskKey);
    task_t *task = find_task(key, 0);
    msg_t m;
    start(&m, op, task != NULL ? 0 : TASK_NOT_EXIST);
    put_str(&m, "fgid", key);
    free(key);
    return control(env, (*env)->GetObjectClass(env, thiz), task,
                   op == P2P_DELETE || op == P2P_DELETE_TASK_AND_FILES, op == P2P_DELETE_TASK_AND_FILES, &m);
}

JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeGetTaskInfo(JNIEnv *env, jobject thiz, jstring taskKey) {
    jclass p2p = (*env)->GetObjectClass(env, thiz);
    char *key = dup_string(env, taskKey);
    task_t *task = find_task(key, 0);
    msg_t m;
    start(&m, P2P_GET_TASK_INFO, task != NULL ? 0 : NO_TASK_INFO);
    put_str(&m, "fgid", key);
    free(key);
    put_info(env, p2p, &m, task);
    send(env, p2p, &m);
    return 0;
}

static char *string_field(JNIEnv *env, jobject object, const char *name) {
    jclass type = (*env)->GetObjectClass(env, object);
    jfieldID field = (*env)->GetFieldID(env, type, name, "Ljava/lang/String;");
    return dup_string(env, (jstring) (*env)->GetObjectField(env, object, field));
}

JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeCreateUniversalTask(JNIEnv *env, jobject thiz,
                                                                              jobject createInfo) {
    char *create_id = string_field(env, createInfo, "createId");
    task_t *task = add_task(NULL, ++last_task_id, string_field(env, createInfo, "url"),
                            string_field(env, createInfo, "filePath"), 0);
    msg_t m;
    start(&m, TASK_CREATE, 0);
    put(&m, ",\"task_id\":%lld", task->id);
    put_str(&m, "create_id", create_id);
    free(create_id);
    send(env, (*env)->GetObjectClass(env, thiz), &m);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeControlUniversalTask(JNIEnv *env, jobject thiz,
                                                                               jlong taskId, jint op) {
    task_t *task = find_task(NULL, taskId);
    msg_t m;
    start(&m, op, task != NULL ? 0 : TASK_NOT_EXIST);
    put(&m, ",\"task_id\":%lld", (long long) taskId);
    return control(env, (*env)->GetObjectClass(env, thiz), task,
                   op == TASK_DELETE || op == TASK_DELETE_TASK_AND_FILES, op == TASK_DELETE_TASK_AND_FILES, &m);
}

JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeGetUniversalTaskInfo(JNIEnv *env, jobject thiz,
                                                                               jlong taskId) {
    jclass p2p = (*env)->GetObjectClass(env, thiz);
    task_t *task = find_task(NULL, taskId);
    msg_t m;
    start(&m, TASK_GET_TASK_INFO, task != NULL ? 0 : NO_TASK_INFO);
    put(&m, ",\"task_id\":%lld", (long long) taskId);
    put_info(env, p2p, &m, task);
    if (task != NULL) {
        put_str(&m, "request_url", task->url);
    }
    send(env, p2p, &m);
    return 0;
}

/* the play path of an m3u8: localPath joined with the m3u8's file name */
JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeGetPlayM3u8Path(JNIEnv *env, jclass p2p,
                                                                          jstring m3u8Path, jstring localPath) {
    char *m3u8 = dup_string(env, m3u8Path);
    char *local = dup_string(env, localPath);
    const char *name = strrchr(m3u8, '/') != NULL ? strrchr(m3u8, '/') + 1 : m3u8;
    size_t len = strlen(local);
    msg_t path = {NULL, 0};
    put(&path, "%s%s%s", local, len > 0 && local[len - 1] == '/' ? "" : "/", name);
    msg_t m;
    start(&m, TASK_GET_PLAY_M3U8_PATH, 0);
    put_str(&m, "create_id", m3u8);
    put_str(&m, "m3u8_path", path.s);
    free(m3u8);
    free(local);
    free(path.s);
    send(env, p2p, &m);
    return 0;
}

/* appends the report line to kernel-report.log in P2P.staticGetAppDataDir() */
JNIEXPORT jint JNICALL Java_com_telravo_library_P2P_nativeReport(JNIEnv *env, jobject thiz, jstring reportContent) {
    jclass p2p = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetStaticMethodID(env, p2p, "staticGetAppDataDir", "()Ljava/lang/String;");
    char *dir = dup_string(env, (jstring) (*env)->CallStaticObjectMethod(env, p2p, method));
    char *content = dup_string(env, reportContent);
    msg_t path = {NULL, 0};
    put(&path, "%s/kernel-report.log", dir);
    FILE *file = fopen(path.s, "a");
    if (file != NULL) {
        fprintf(file, "%s\n", content);
        fclose(file);
    }
    free(dir);
    free(content);
    free(path.s);
    return file != NULL ? 0 : -1;
}

static unsigned long long fnv1a(unsigned long long hash, const void *data, size_t len) {
    const unsigned char *p = data;
    while (len-- > 0) {
        hash = (hash ^ *p++) * 1099511628211ULL;
    }
    return hash;
}

/* a key of 16 hex digits, an FNV-1a hash of all four arguments */
JNIEXPORT jstring JNICALL Java_com_telravo_library_P2P_nativeConvertToRC4Key(JNIEnv *env, jclass p2p,
                                                                             jlong ccidCRC32, jint fileSize,
                                                                             jstring userId, jstring userKey) {
    char *user_id = dup_string(env, userId);
    char *user_key = dup_string(env, userKey);
    unsigned long long hash = fnv1a(14695981039346656037ULL, &ccidCRC32, sizeof(ccidCRC32));
    hash = fnv1a(hash, &fileSize, sizeof(fileSize));
    hash = fnv1a(hash, user_id, strlen(user_id) + 1);
    hash = fnv1a(hash, user_key, strlen(user_key));
    free(user_id);
    free(user_key);
    char key[17];
    snprintf(key, sizeof(key), "%016llx", hash);
    return (*env)->NewStringUTF(env, key);
}
