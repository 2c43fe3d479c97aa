/*
 * Stand-in for the native ambiguity solver library AmbiSolver (the real one is a Windows DLL that
 * is not available). It implements the JNI methods of cn.edu.evmenex.mlserver.jni.AmbiSolver and
 * its ProcessResultThread: a task scores candidate tag positions at the measured range from the
 * master antenna by the Gaussian log-likelihood of the measured phase and time differences
 * (metres; phaseDiff = wrap(-2π(d_i - d_master)/λ), timeDiff = (d_i - d_master)/DIS_PER_DWTTIME),
 * and hands the best local maxima back as a serialized MLResult. Tasks are solved inside
 * createTask; a mutex and a condition variable hand the results to the threads waiting in
 * processResult.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <time.h>
#include "pb.h"

#define DIS_PER_DWTTIME 0.0046917639786157855
#define MAX_ANTENNAS 16
#define MAX_RESPONSES 16

typedef struct Result {
    long long id;
    pb_buf bytes;
    struct Result *next;
} Result;

typedef struct {
    int maxOutputCount, maxLocalSearchSize, lsOversampling;
    double minReliability, globalSearchSpacing, localMaximumGapRatio, resultOutputGap;
    long long nextId;
    int running, inside;
    Result *head, *tail;
    pthread_mutex_t mutex;
    pthread_cond_t cond;
} Solver;

typedef struct {
    double rel, phase, phaseSigma, time, timeSigma;
} Single;

typedef struct {
    int master, antennaCount, respCount, hemisphere, noTdoa;
    double distance, distanceSigma, lambda, minReliability;
    double ant[MAX_ANTENNAS][3];
    Single m[MAX_RESPONSES][MAX_ANTENNAS];
    int count[MAX_RESPONSES];
} Task;

typedef struct {
    double theta, phi, score;
} Candidate;

static double wrap_to_pi(double a) {
    a = fmod(a, 2 * M_PI);
    if (a > M_PI) a -= 2 * M_PI;
    if (a <= -M_PI) a += 2 * M_PI;
    return a;
}

static void position(const Task *t, double theta, double phi, double p[3]) {
    p[0] = t->ant[t->master][0] + t->distance * sin(theta) * cos(phi);
    p[1] = t->ant[t->master][1] + t->distance * sin(theta) * sin(phi);
    p[2] = t->ant[t->master][2] + t->distance * cos(theta);
}

/* Log-likelihood of the measurements for a tag in the direction (theta from +z, phi). */
static double score(const Task *t, double theta, double phi) {
    double p[3], d[MAX_ANTENNAS], ll = 0;
    position(t, theta, phi, p);
    for (int i = 0; i < t->antennaCount; i++) {
        d[i] = sqrt(pow(p[0] - t->ant[i][0], 2) + pow(p[1] - t->ant[i][1], 2) + pow(p[2] - t->ant[i][2], 2));
    }
    for (int r = 0; r < t->respCount; r++) {
        for (int i = 0; i < t->count[r]; i++) {
            const Single *s = &t->m[r][i];
            if (i == t->master || s->rel < t->minReliability) continue;
            double dd = d[i] - d[t->master];
            double e = wrap_to_pi(s->phase + 2 * M_PI * dd / t->lambda) / fmax(s->phaseSigma, 1e-6);
            ll -= 0.5 * e * e;
            if (!t->noTdoa) {
                e = (s->time - dd / DIS_PER_DWTTIME) / fmax(s->timeSigma, 1e-6);
                ll -= 0.5 * e * e;
            }
        }
    }
    return ll;
}

static int parse_task(Task *t, const uint8_t *data, size_t len) {
    pb_reader r = {data, data + len}, resp, single, v;
    int field, type;
    uint64_t varint;
    double dbl;
    t->respCount = 0;
    while (pb_next(&r, &field, &type, &varint, &dbl, &resp)) {
        if (field == 1 && type == 0) t->master = (int) varint;
        else if (field == 2 && type == 1) t->distance = dbl;
        else if (field == 3 && type == 1) t->distanceSigma = dbl;
        else if (field == 4 && type == 2) {
            if (t->respCount == MAX_RESPONSES) return 0;
            int n = 0;
            while (pb_next(&resp, &field, &type, &varint, &dbl, &single)) {
                if (field != 1 || type != 2 || n == MAX_ANTENNAS) return 0;
                Single *s = &t->m[t->respCount][n++];
                memset(s, 0, sizeof(Single));
                while (pb_next(&single, &field, &type, &varint, &dbl, &v)) {
                    if (type != 1) continue;
                    if (field == 1) s->rel = dbl;
                    else if (field == 2) s->phase = dbl;
                    else if (field == 3) s->phaseSigma = dbl;
                    else if (field == 4) s->time = dbl;
                    else if (field == 5) s->timeSigma = dbl;
                }
            }
            t->count[t->respCount++] = n;
        }
    }
    return r.p == r.end && t->respCount > 0;
}

/* Climbs from a candidate to the nearest local maximum, halving the step down to 1e-5 rad. */
static void local_search(const Task *t, Candidate *c, double step) {
    double maxTheta = t->hemisphere ? M_PI / 2 : M_PI;
    while (step > 1e-5) {
        int moved = 0;
        for (int k = 0; k < 4; k++) {
            double theta = c->theta + (k == 0 ? step : k == 1 ? -step : 0);
            double phi = c->phi + (k == 2 ? step : k == 3 ? -step : 0) / fmax(sin(c->theta), 0.05);
            if (theta < 0 || theta > maxTheta) continue;
            double s = score(t, theta, phi);
            if (s > c->score) {
                c->theta = theta;
                c->phi = phi;
                c->score = s;
                moved = 1;
            }
        }
        if (!moved) step /= 2;
    }
}

static int by_score(const void *a, const void *b) {
    double d = ((const Candidate *) b)->score - ((const Candidate *) a)->score;
    return (d > 0) - (d < 0);
}

/*
 * Scores a direction grid with spacing globalSearchSpacing, each cell sampled lsOversampling
 * times per axis, climbs from the best maxLocalSearchSize samples and returns the distinct maxima
 * within resultOutputGap of the best, at most maxOutputCount, as LocationProbs.
 */
static void solve(const Solver *solver, const Task *t, pb_buf *out) {
    double h = solver->globalSearchSpacing / (solver->lsOversampling > 0 ? solver->lsOversampling : 1);
    double maxTheta = t->hemisphere ? M_PI / 2 : M_PI;
    int best = solver->maxLocalSearchSize > 0 ? solver->maxLocalSearchSize : 1, n = 0;
    Candidate *c = calloc(best + 1, sizeof(Candidate));
    for (double theta = h / 2; theta < maxTheta; theta += h) {
        int nPhi = (int) ceil(2 * M_PI * sin(theta) / h);
        for (int k = 0; k < nPhi; k++) {
            Candidate x = {theta, 2 * M_PI * k / nPhi, score(t, theta, 2 * M_PI * k / nPhi)};
            int i = n < best ? n++ : best;
            if (i == best && x.score <= c[best - 1].score) continue;
            for (; i > 0 && c[i - 1].score < x.score; i--) {
                if (i < best) c[i] = c[i - 1];
            }
            c[i] = x;
        }
    }
    for (int i = 0; i < n; i++) local_search(t, &c[i], h / 2);
    qsort(c, n, sizeof(Candidate), by_score);

    Candidate *kept = calloc(n + 1, sizeof(Candidate));
    int m = 0;
    double minGap = solver->localMaximumGapRatio * solver->globalSearchSpacing, sumW = 0;
    for (int i = 0; i < n && m < solver->maxOutputCount; i++) {
        if (c[0].score - c[i].score > solver->resultOutputGap) break;
        int isNew = 1;
        for (int j = 0; j < m && isNew; j++) {
            double cosAngle = sin(c[i].theta) * sin(kept[j].theta) * cos(c[i].phi - kept[j].phi)
                              + cos(c[i].theta) * cos(kept[j].theta);
            isNew = acos(fmin(1, cosAngle)) >= minGap;
        }
        if (isNew) {
            kept[m++] = c[i];
            sumW += exp(c[i].score - c[0].score);
        }
    }

    /* Covariance: distanceSigma along the direction, half a grid cell across it. */
    double sr2 = t->distanceSigma * t->distanceSigma;
    double st2 = pow(t->distance * solver->globalSearchSpacing / 2, 2);
    pb_buf prob = {0}, mat = {0};
    for (int i = 0; i < m; i++) {
        double p[3], u[3];
        position(t, kept[i].theta, kept[i].phi, p);
        for (int j = 0; j < 3; j++) u[j] = (p[j] - t->ant[t->master][j]) / t->distance;
        prob.len = 0;
        mat.len = 0;
        pb_double(&prob, 1, p[0]);
        pb_double(&prob, 2, p[1]);
        pb_double(&prob, 3, p[2]);
        pb_double(&prob, 4, exp(kept[i].score - c[0].score) / sumW);
        for (int a = 0; a < 3; a++) {
            for (int b = 0; b < 3; b++) {
                double v = (sr2 - st2) * u[a] * u[b] + (a == b ? st2 : 0);
                pb_put(&mat, &v, 8);
            }
        }
        pb_message(&prob, 5, &mat);
        pb_message(out, 1, &prob);
    }
    free(prob.data);
    free(mat.data);
    free(kept);
    free(c);
}

JNIEXPORT jlong JNICALL Java_cn_edu_evmenex_mlserver_jni_AmbiSolver_getNativeSolver(JNIEnv *env, jobject self) {
    Solver *s = calloc(1, sizeof(Solver));
    pthread_mutex_init(&s->mutex, NULL);
    pthread_cond_init(&s->cond, NULL);
    return (jlong) (intptr_t) s;
}

JNIEXPORT jboolean JNICALL Java_cn_edu_evmenex_mlserver_jni_AmbiSolver_initializeSolver(
        JNIEnv *env, jobject self, jlong ptr, jint threadNum, jobject para) {
    Solver *s = (Solver *) (intptr_t) ptr;
    jclass c = (*env)->GetObjectClass(env, para);
#define INT_FIELD(name) (*env)->GetIntField(env, para, (*env)->GetFieldID(env, c, #name, "I"))
#define FLOAT_FIELD(name) (*env)->GetFloatField(env, para, (*env)->GetFieldID(env, c, #name, "F"))
    pthread_mutex_lock(&s->mutex);
    s->maxOutputCount = INT_FIELD(maxOutputCount);
    s->maxLocalSearchSize = INT_FIELD(maxLocalSearchSize);
    s->lsOversampling = INT_FIELD(lsOversampling);
    s->minReliability = FLOAT_FIELD(minReliability);
    s->globalSearchSpacing = FLOAT_FIELD(globalSearchSpacing);
    s->localMaximumGapRatio = FLOAT_FIELD(localMaximumGapRatio);
    s->resultOutputGap = FLOAT_FIELD(resultOutputGap);
    s->running = s->globalSearchSpacing > 0 && s->maxOutputCount > 0;
    pthread_mutex_unlock(&s->mutex);
    return s->running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_cn_edu_evmenex_mlserver_jni_AmbiSolver_createTask(
        JNIEnv *env, jobject self, jlong ptr, jbyteArray meas, jobjectArray antennas, jfloat lambda,
        jboolean isSpherical, jboolean noTdoa) {
    Solver *s = (Solver *) (intptr_t) ptr;
    Task *t = calloc(1, sizeof(Task));
    int n = (*env)->GetArrayLength(env, antennas);
    jsize len = (*env)->GetArrayLength(env, meas);
    uint8_t *bytes = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, meas, 0, len, (jbyte *) bytes);
    int ok = n >= 2 && n <= MAX_ANTENNAS && lambda > 0 && parse_task(t, bytes, len);
    free(bytes);
    for (int i = 0; ok && i < n; i++) {
        jfloat xyz[3];
        (*env)->GetFloatArrayRegion(env, (*env)->GetObjectArrayElement(env, antennas, i), 0, 3, xyz);
        for (int j = 0; j < 3; j++) t->ant[i][j] = xyz[j];
    }
    for (int r = 0; ok && r < t->respCount; r++) ok = t->count[r] == n;
    ok = ok && t->master < n && t->distance > 0;
    if (!ok) {
        free(t);
        return -1;
    }
    t->antennaCount = n;
    t->lambda = lambda;
    t->hemisphere = isSpherical;
    t->noTdoa = noTdoa;
    t->minReliability = s->minReliability;

    Result *res = calloc(1, sizeof(Result));
    solve(s, t, &res->bytes);
    free(t);

    pthread_mutex_lock(&s->mutex);
    long long id = res->id = s->nextId++;
    if (s->tail) s->tail->next = res;
    else s->head = res;
    s->tail = res;
    pthread_cond_signal(&s->cond);
    pthread_mutex_unlock(&s->mutex);
    return id;
}

JNIEXPORT jbyteArray JNICALL Java_cn_edu_evmenex_mlserver_jni_AmbiSolver_00024ProcessResultThread_processResult(
        JNIEnv *env, jobject thread, jlong ptr, jint timeoutms) {
    Solver *s = (Solver *) (intptr_t) ptr;
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += timeoutms / 1000;
    deadline.tv_nsec += (timeoutms % 1000) * 1000000L;
    if (deadline.tv_nsec >= 1000000000L) {
        deadline.tv_sec++;
        deadline.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&s->mutex);
    s->inside++;
    int timedOut = 0;
    while (s->running && s->head == NULL && !timedOut) {
        if (timeoutms > 0) timedOut = pthread_cond_timedwait(&s->cond, &s->mutex, &deadline) != 0;
        else pthread_cond_wait(&s->cond, &s->mutex);
    }
    Result *res = NULL;
    if (s->running && s->head != NULL) {
        res = s->head;
        s->head = res->next;
        if (s->head == NULL) s->tail = NULL;
    }
    if (--s->inside == 0 && !s->running) pthread_cond_broadcast(&s->cond);
    pthread_mutex_unlock(&s->mutex);
    if (res == NULL) return NULL;

    jclass c = (*env)->GetObjectClass(env, thread);
    (*env)->SetLongField(env, thread, (*env)->GetFieldID(env, c, "currentTaskId", "J"), res->id);
    jbyteArray ret = (*env)->NewByteArray(env, (jsize) res->bytes.len);
    (*env)->SetByteArrayRegion(env, ret, 0, (jsize) res->bytes.len, (const jbyte *) res->bytes.data);
    free(res->bytes.data);
    free(res);
    return ret;
}

JNIEXPORT void JNICALL Java_cn_edu_evmenex_mlserver_jni_AmbiSolver_shutdownSolver(JNIEnv *env, jobject self, jlong ptr) {
    Solver *s = (Solver *) (intptr_t) ptr;
    pthread_mutex_lock(&s->mutex);
    s->running = 0;
    while (s->head) {
        Result *res = s->head;
        s->head = res->next;
        free(res->bytes.data);
        free(res);
    }
    s->tail = NULL;
    pthread_cond_broadcast(&s->cond);
    pthread_mutex_unlock(&s->mutex);
}

JNIEXPORT void JNICALL Java_cn_edu_evmenex_mlserver_jni_AmbiSolver_releaseSolver(JNIEnv *env, jobject self, jlong ptr) {
    Solver *s = (Solver *) (intptr_t) ptr;
    /* A result thread that shutdownSolver woke may still hold or wait for the mutex. */
    pthread_mutex_lock(&s->mutex);
    while (s->inside > 0) pthread_cond_wait(&s->cond, &s->mutex);
    pthread_mutex_unlock(&s->mutex);
    pthread_mutex_destroy(&s->mutex);
    pthread_cond_destroy(&s->cond);
    free(s);
}
