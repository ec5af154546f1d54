/*
 * libdiastat: the statistics behind diastat/NativeStats (trends and periodic profiles of glucose
 * readings). Times are seconds, values mg/dL; the readings come sorted by time.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

/* Trends end at a given time and look back over these windows. */
static const double TREND_WINDOWS[] = {3 * 3600.0, 6 * 3600.0, 12 * 3600.0, 24 * 3600.0};
#define TREND_WINDOW_COUNT 4
/* A window needs this many readings, */
#define TREND_MIN_READINGS 3
/* a change over the window of at least this much (1 mmol/L), */
#define TREND_MIN_SHIFT 18.0
/* and a straight line that explains at least this part of the variation (R squared). */
#define TREND_MIN_FIT 0.5

typedef struct {
    double end, value, deriv, length;
} trend_t;

/*
 * For each window [end - length, end], a least-squares line through the readings in it. A window
 * that holds no more readings than the shorter one before it gives no new trend. Returns the
 * number of trends written to out (at most TREND_WINDOW_COUNT).
 */
static int find_trends(double end, const double *t, const double *v, int n, trend_t *out)
{
    int count = 0, last_readings = 0;
    for (int w = 0; w < TREND_WINDOW_COUNT; w++) {
        double length = TREND_WINDOWS[w];
        double sx = 0, sy = 0, sxx = 0, sxy = 0, syy = 0;
        int m = 0;
        for (int i = 0; i < n; i++) {
            if (t[i] <= end && t[i] >= end - length) {
                double x = t[i] - end;
                sx += x; sy += v[i]; sxx += x * x; sxy += x * v[i]; syy += v[i] * v[i];
                m++;
            }
        }
        if (m < TREND_MIN_READINGS || m == last_readings)
            continue;
        last_readings = m;
        double vxx = sxx - sx * sx / m, vxy = sxy - sx * sy / m, vyy = syy - sy * sy / m;
        if (vxx <= 0)
            continue;
        double deriv = vxy / vxx;
        double fit = vyy > 0 ? vxy * vxy / (vxx * vyy) : 0;
        if (fabs(deriv * length) < TREND_MIN_SHIFT || fit < TREND_MIN_FIT)
            continue;
        out[count].end = end;
        out[count].value = (sy - deriv * sx) / m;
        out[count].deriv = deriv;
        out[count].length = length;
        count++;
    }
    return count;
}

/* Continued fraction of the incomplete beta function (modified Lentz). */
static double beta_fraction(double a, double b, double x)
{
    const double tiny = 1e-300;
    double c = 1, d = 1 - (a + b) * x / (a + 1);
    if (fabs(d) < tiny) d = tiny;
    d = 1 / d;
    double h = d;
    for (int m = 1; m <= 300; m++) {
        double m2 = 2.0 * m;
        double aa = m * (b - m) * x / ((a - 1 + m2) * (a + m2));
        d = 1 + aa * d; if (fabs(d) < tiny) d = tiny;
        c = 1 + aa / c; if (fabs(c) < tiny) c = tiny;
        d = 1 / d;
        h *= d * c;
        aa = -(a + m) * (a + b + m) * x / ((a + m2) * (a + 1 + m2));
        d = 1 + aa * d; if (fabs(d) < tiny) d = tiny;
        c = 1 + aa / c; if (fabs(c) < tiny) c = tiny;
        d = 1 / d;
        double step = d * c;
        h *= step;
        if (fabs(step - 1) < 1e-12)
            break;
    }
    return h;
}

/* The regularized incomplete beta function I_x(a, b). */
static double incomplete_beta(double a, double b, double x)
{
    if (x <= 0) return 0;
    if (x >= 1) return 1;
    double front = exp(lgamma(a + b) - lgamma(a) - lgamma(b) + a * log(x) + b * log(1 - x));
    if (x < (a + 1) / (a + b + 2))
        return front * beta_fraction(a, b, x) / a;
    return 1 - front * beta_fraction(b, a, 1 - x) / b;
}

/* P(F > f) for an F distribution with d1 and d2 degrees of freedom. */
static double f_test_p(double f, double d1, double d2)
{
    return incomplete_beta(d2 / 2, d1 / 2, d2 / (d2 + d1 * f));
}

/*
 * The profile over a cycle of `cycle` seconds: a point every `spacing` seconds, each the mean of
 * the readings whose place in the cycle lies within `window` / 2 of it (circularly), with their
 * spread (standard deviation, mg/dL, so a chart can draw mean +- spread). A point with no
 * readings is interpolated from its nearest neighbours with readings. The p-value is a one-way
 * analysis of variance of the readings grouped by their nearest point: small when the time in
 * the cycle matters. Returns the number of points, 0 when there are no readings.
 */
static int find_profile(double cycle, double spacing, double window, const double *t, const double *v,
        int n, double *time, double *mean, double *spread, double *p_value)
{
    int points = (int) (cycle / spacing);
    if (n <= 0 || points <= 0)
        return 0;
    double *sum = calloc(points, sizeof(double)), *sum2 = calloc(points, sizeof(double));
    double *gsum = calloc(points, sizeof(double)), *gsum2 = calloc(points, sizeof(double));
    int *count = calloc(points, sizeof(int)), *gcount = calloc(points, sizeof(int));
    double total = 0;
    for (int i = 0; i < n; i++) {
        double place = fmod(t[i], cycle);
        if (place < 0) place += cycle;
        for (int k = 0; k < points; k++) {
            double d = place - k * spacing;
            d -= cycle * floor(d / cycle + 0.5);
            if (d >= -window / 2 && d < window / 2) {
                sum[k] += v[i]; sum2[k] += v[i] * v[i]; count[k]++;
            }
        }
        int g = (int) floor(place / spacing + 0.5) % points;
        gsum[g] += v[i]; gsum2[g] += v[i] * v[i]; gcount[g]++;
        total += v[i];
    }
    for (int k = 0; k < points; k++) {
        time[k] = k * spacing;
        if (count[k] > 0) {
            mean[k] = sum[k] / count[k];
            double var = sum2[k] / count[k] - mean[k] * mean[k];
            spread[k] = var > 0 ? sqrt(var) : 0;
        }
    }
    for (int k = 0; k < points; k++) {
        if (count[k] > 0)
            continue;
        int before = -1, after = -1;
        for (int s = 1; s < points && (before < 0 || after < 0); s++) {
            if (before < 0 && count[(k - s + points) % points] > 0) before = s;
            if (after < 0 && count[(k + s) % points] > 0) after = s;
        }
        if (before < 0) {   /* no point has readings */
            mean[k] = spread[k] = 0;
            continue;
        }
        int b = (k - before + points) % points, a = (k + after) % points;
        double share = (double) before / (before + after);
        mean[k] = mean[b] + (mean[a] - mean[b]) * share;
        spread[k] = spread[b] + (spread[a] - spread[b]) * share;
    }
    double grand = total / n, between = 0, within = 0;
    int groups = 0;
    for (int k = 0; k < points; k++) {
        if (gcount[k] == 0)
            continue;
        double m = gsum[k] / gcount[k];
        between += gcount[k] * (m - grand) * (m - grand);
        within += gsum2[k] - gcount[k] * m * m;
        groups++;
    }
    if (groups < 2 || n <= groups)
        *p_value = 1;
    else if (within <= 1e-9 * (between + 1))
        *p_value = 0;
    else
        *p_value = f_test_p((between / (groups - 1)) / (within / (n - groups)), groups - 1, n - groups);
    free(sum); free(sum2); free(gsum); free(gsum2); free(count); free(gcount);
    return points;
}

JNIEXPORT jobjectArray JNICALL Java_no_garvavo_diabetesdiary_diastat_NativeStats_findTrends(
        JNIEnv *env, jobject self, jdouble end, jdoubleArray timset, jdoubleArray valset)
{
    (void) self;
    jclass cls = (*env)->FindClass(env, "no/garvavo/diabetesdiary/diastat/Trend");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(DDDD)V");
    if (cls == NULL || init == NULL)
        return NULL;
    jsize n = (*env)->GetArrayLength(env, timset);
    jdouble *t = (*env)->GetDoubleArrayElements(env, timset, NULL);
    jdouble *v = (*env)->GetDoubleArrayElements(env, valset, NULL);
    trend_t trends[TREND_WINDOW_COUNT];
    int count = find_trends(end, t, v, n, trends);
    (*env)->ReleaseDoubleArrayElements(env, timset, t, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, valset, v, JNI_ABORT);
    jobjectArray result = (*env)->NewObjectArray(env, count, cls, NULL);
    for (int i = 0; result != NULL && i < count; i++) {
        jobject trend = (*env)->NewObject(env, cls, init, trends[i].end, trends[i].value,
                trends[i].deriv, trends[i].length);
        (*env)->SetObjectArrayElement(env, result, i, trend);
        (*env)->DeleteLocalRef(env, trend);
    }
    return result;
}

static void set_array(JNIEnv *env, jobject obj, jclass cls, const char *name, const double *values, int n)
{
    jdoubleArray array = (*env)->NewDoubleArray(env, n);
    (*env)->SetDoubleArrayRegion(env, array, 0, n, values);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "[D"), array);
}

/*
 * cycle: the length of the cycle; window: the span each point averages over; spacing: the
 * distance between points (the window when not positive); width: the window instead, when
 * positive. Returns null when there are no readings.
 */
JNIEXPORT jobject JNICALL Java_no_garvavo_diabetesdiary_diastat_NativeStats_findPeriodicities(
        JNIEnv *env, jobject self, jlong cycle, jlong window, jdouble spacing, jdouble width,
        jdoubleArray timset, jdoubleArray valset)
{
    (void) self;
    double step = spacing > 0 ? spacing : (double) window;
    double span = width > 0 ? width : (double) window;
    jsize n = (*env)->GetArrayLength(env, timset);
    int max_points = step > 0 && cycle > 0 ? (int) (cycle / step) : 0;
    if (n == 0 || max_points <= 0)
        return NULL;
    double *time = malloc(max_points * sizeof(double)), *mean = malloc(max_points * sizeof(double));
    double *spread = malloc(max_points * sizeof(double)), p_value = 1;
    jdouble *t = (*env)->GetDoubleArrayElements(env, timset, NULL);
    jdouble *v = (*env)->GetDoubleArrayElements(env, valset, NULL);
    int points = find_profile((double) cycle, step, span, t, v, n, time, mean, spread, &p_value);
    (*env)->ReleaseDoubleArrayElements(env, timset, t, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, valset, v, JNI_ABORT);
    jobject period = NULL;
    jclass cls = (*env)->FindClass(env, "no/garvavo/diabetesdiary/diastat/Period");
    jmethodID init = cls != NULL ? (*env)->GetMethodID(env, cls, "<init>", "()V") : NULL;
    if (points > 0 && init != NULL && (period = (*env)->NewObject(env, cls, init)) != NULL) {
        set_array(env, period, cls, "time", time, points);
        set_array(env, period, cls, "value", mean, points);
        set_array(env, period, cls, "variance", spread, points);
        (*env)->SetDoubleField(env, period, (*env)->GetFieldID(env, cls, "pValue", "D"), p_value);
    }
    free(time); free(mean); free(spread);
    return period;
}
