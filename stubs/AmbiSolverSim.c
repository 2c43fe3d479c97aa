/*
 * Stand-in for the native measurement simulator library AmbiSolverSim (the real one is a Windows
 * DLL that is not available). It implements the JNI methods of cn.edu.evmenex.sim.jni.AmbiSolverSim:
 * the measurement of a tag at a given position (metres; phaseDiff = wrap(-2π(d_i - d_master)/λ),
 * timeDiff = (d_i - d_master)/DIS_PER_DWTTIME), with the configured noise, from a random stream seeded by SimParams.seed.
 */
#include <jni.h>
#include <math.h>
#include "pb.h"

#define DIS_PER_DWTTIME 0.0046917639786157855
#define MAX_ANTENNAS 16

static const double CHANNEL_TO_LAMBDA[] = {
    0.0, 0.08579226, 0.07506822, 0.06672731, 0.07506822, 0.04619583, 0.0, 0.04619583
};

typedef struct {
    int antennaCount, master, channel, respCount;
    double ant[MAX_ANTENNAS][3];
    double successProb, relNoise, phaseNoise, timeNoise, distanceNoise;
    double phaseSigmaNoise, timeSigmaNoise, disSigmaNoise;
    uint64_t rng;
} Simulator;

/* splitmix64 */
static double uniform(Simulator *s) {
    uint64_t z = (s->rng += 0x9E3779B97F4A7C15ULL);
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    z ^= z >> 31;
    return ((z >> 11) + 0.5) / 9007199254740992.0;
}

static double gauss(Simulator *s) {
    return sqrt(-2 * log(uniform(s))) * cos(2 * M_PI * uniform(s));
}

static double wrap_to_pi(double a) {
    a = fmod(a, 2 * M_PI);
    if (a > M_PI) a -= 2 * M_PI;
    if (a <= -M_PI) a += 2 * M_PI;
    return a;
}

static double get_float(JNIEnv *env, jobject o, jclass c, const char *name) {
    return (*env)->GetFloatField(env, o, (*env)->GetFieldID(env, c, name, "F"));
}

static int get_int(JNIEnv *env, jobject o, jclass c, const char *name) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"));
}

JNIEXPORT jlong JNICALL Java_cn_edu_evmenex_sim_jni_AmbiSolverSim_getSimulator(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(Simulator));
}

JNIEXPORT jboolean JNICALL Java_cn_edu_evmenex_sim_jni_AmbiSolverSim_setNativeParams(
        JNIEnv *env, jobject self, jlong ptr, jobject para) {
    Simulator *s = (Simulator *) (intptr_t) ptr;
    jclass c = (*env)->GetObjectClass(env, para);
    jobjectArray ants = (*env)->GetObjectField(env, para, (*env)->GetFieldID(env, c, "antArray", "[[F"));
    if (ants == NULL) return JNI_FALSE;
    int n = (*env)->GetArrayLength(env, ants);
    if (n < 1 || n > MAX_ANTENNAS) return JNI_FALSE;
    for (int i = 0; i < n; i++) {
        jfloatArray a = (*env)->GetObjectArrayElement(env, ants, i);
        if (a == NULL || (*env)->GetArrayLength(env, a) < 3) return JNI_FALSE;
        jfloat xyz[3];
        (*env)->GetFloatArrayRegion(env, a, 0, 3, xyz);
        for (int j = 0; j < 3; j++) s->ant[i][j] = xyz[j];
    }
    s->antennaCount = n;
    s->master = get_int(env, para, c, "master");
    s->channel = get_int(env, para, c, "channel");
    s->respCount = get_int(env, para, c, "respCount");
    s->successProb = get_float(env, para, c, "successProb");
    s->relNoise = get_float(env, para, c, "relNoise");
    s->phaseNoise = get_float(env, para, c, "phaseNoise");
    s->timeNoise = get_float(env, para, c, "timeNoise");
    s->distanceNoise = get_float(env, para, c, "distanceNoise");
    s->phaseSigmaNoise = get_float(env, para, c, "phaseSigmaNoise");
    s->timeSigmaNoise = get_float(env, para, c, "timeSigmaNoise");
    s->disSigmaNoise = get_float(env, para, c, "disSigmaNoise");
    s->rng = (uint64_t) (*env)->GetLongField(env, para, (*env)->GetFieldID(env, c, "seed", "J"));
    return s->master >= 0 && s->master < n && s->channel >= 0 && s->channel < 8
           && CHANNEL_TO_LAMBDA[s->channel] > 0 && s->respCount > 0;
}

JNIEXPORT jbyteArray JNICALL Java_cn_edu_evmenex_sim_jni_AmbiSolverSim_generateSimData(
        JNIEnv *env, jobject self, jlong ptr, jfloatArray tagCoord) {
    Simulator *s = (Simulator *) (intptr_t) ptr;
    jfloat tag[3];
    (*env)->GetFloatArrayRegion(env, tagCoord, 0, 3, tag);
    double lambda = CHANNEL_TO_LAMBDA[s->channel], d[MAX_ANTENNAS];
    for (int i = 0; i < s->antennaCount; i++) {
        d[i] = sqrt(pow(tag[0] - s->ant[i][0], 2) + pow(tag[1] - s->ant[i][1], 2) + pow(tag[2] - s->ant[i][2], 2));
    }
    double dm = d[s->master];

    pb_buf mea = {0}, resp = {0}, single = {0};
    pb_varint(&mea, 1 << 3);
    pb_varint(&mea, s->master);
    pb_double(&mea, 2, dm + s->distanceNoise * gauss(s));
    pb_double(&mea, 3, s->distanceNoise + fabs(s->disSigmaNoise * gauss(s)));
    for (int r = 0; r < s->respCount; r++) {
        resp.len = 0;
        for (int i = 0; i < s->antennaCount; i++) {
            single.len = 0;
            if (uniform(s) < s->successProb) {
                double rel = 1 - s->relNoise * fabs(gauss(s));
                double phase = 0, time = 0;
                if (i != s->master) {
                    phase = wrap_to_pi(-2 * M_PI * (d[i] - dm) / lambda + s->phaseNoise * gauss(s));
                    time = (d[i] - dm) / DIS_PER_DWTTIME + s->timeNoise * gauss(s);
                }
                pb_double(&single, 1, rel < 0 ? 0 : (rel > 1 ? 1 : rel));
                pb_double(&single, 2, phase);
                pb_double(&single, 3, s->phaseNoise + fabs(s->phaseSigmaNoise * gauss(s)));
                pb_double(&single, 4, time);
                pb_double(&single, 5, s->timeNoise + fabs(s->timeSigmaNoise * gauss(s)));
            }
            pb_message(&resp, 1, &single);
        }
        pb_message(&mea, 4, &resp);
    }
    jbyteArray ret = (*env)->NewByteArray(env, (jsize) mea.len);
    (*env)->SetByteArrayRegion(env, ret, 0, (jsize) mea.len, (const jbyte *) mea.data);
    free(mea.data);
    free(resp.data);
    free(single.data);
    return ret;
}

JNIEXPORT void JNICALL Java_cn_edu_evmenex_sim_jni_AmbiSolverSim_releaseSimulator(JNIEnv *env, jobject self, jlong ptr) {
    free((void *) (intptr_t) ptr);
}
