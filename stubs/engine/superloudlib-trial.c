/*
 * Stand-in for libsuperloudlib-trial, the native audio engine PlayerService loads (decoder,
 * equalizer, audio output and the licence check), which cannot be had here.
 *
 * It plays no sound. It reads plain PCM WAV files, reports their header and duration, counts the
 * play position by the clock, keeps the settings it is given and fills the analyzer array from the
 * samples at the play position.
 *
 * It grants no licence: streamPCMinit answers PCM_INIT_ST_EXPIRED when the licence saved by
 * activation (<dataDir>/shared_prefs/SuperLoudTrial1.ext2, "acc-exp-ver:key" as actc reads it) has
 * an expiry before now plus the clock-rollback penalty sa (ms), and PCM_INIT_ST_BAD otherwise.
 * It never answers PCM_INIT_ST_OK.
 */
#include <jni.h>
#include <fcntl.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define F(name) Java_jp_taldatia_superloudtrial_PlayerService_##name

#define PCM_INIT_ST_BAD (-1)
#define PCM_INIT_ST_EXPIRED (-2)
#define WN 512			/* analyzer window, frames */
#define BARS 128		/* most bars EQWaveView asks for */
#define MAXCH 8

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char licPath[4096];

/* the open stream: one at a time */
static jlong cur, lastHandle;
static int fd = -1, rate, chans, bits;
static long long dataOff, frames;
static long long baseFrame, posFrame;	/* seek point; frame where the clock last started */
static int playing;
static struct timespec t0;
static char errInfo[256];

/* settings */
static int eqMode, audioCache, dynLimiter = 1, lowCut = 1, highCut = 1, algorythem, atJava;
static int silenceUse = 1, noiseCanceler = 1, graphDB = 1;
static long long silenceSecond = 3;
static int eqCnt;
static double eqHz[32], eqDb[32], eqMin = -12, eqMax = 12;
static double volL = 1.0, volR = 1.0, boost = 5.0;

/* analyzer */
static jintArray waves;
static int snowH[2][BARS], snowC[2][BARS];

static unsigned le(const unsigned char *p, int n)
{
	unsigned v = 0;
	while (n--)
		v = v << 8 | p[n];
	return v;
}

/* Reads the RIFF/WAVE header of fd: plain PCM (format 1), 8/16/24/32 bits. */
static int parseWav(int f, int *r, int *c, int *b, long long *off, long long *fr)
{
	unsigned char h[24];
	long long pos = 12, end = lseek(f, 0, SEEK_END), size;
	int fmt = 0;

	if (pread(f, h, 12, 0) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4))
		return 0;
	while (pread(f, h, 8, pos) == 8) {
		size = le(h + 4, 4);
		if (!memcmp(h, "fmt ", 4) && size >= 16 && pread(f, h + 8, 16, pos + 8) == 16) {
			fmt = le(h + 8, 2) == 1;
			*c = le(h + 10, 2);
			*r = le(h + 12, 4);
			*b = le(h + 22, 2);
		} else if (!memcmp(h, "data", 4)) {
			if (!fmt || *r <= 0 || *c < 1 || *c > MAXCH || (*b != 8 && *b != 16 && *b != 24 && *b != 32))
				return 0;
			*off = pos + 8;
			if (size > end - *off)
				size = end - *off;
			*fr = size / (*c * *b / 8);
			return 1;
		}
		pos += 8 + size + (size & 1);
	}
	return 0;
}

static long long nowFrame(void)
{
	struct timespec t;
	long long f = posFrame;

	if (playing) {
		clock_gettime(CLOCK_MONOTONIC, &t);
		f += ((t.tv_sec - t0.tv_sec) * 1000000LL + (t.tv_nsec - t0.tv_nsec) / 1000) * rate / 1000000;
	}
	return f < frames ? f : frames;
}

static void closeStream(void)
{
	if (fd >= 0)
		close(fd);
	fd = -1;
	cur = 0;
	playing = 0;
}

static double sample(const unsigned char *p)
{
	switch (bits) {
	case 8: return (p[0] - 128) / 128.0;
	case 16: return (short)le(p, 2) / 32768.0;
	case 24: return ((int)(le(p, 3) << 8) >> 8) / 8388608.0;
	default: return (int)le(p, 4) / 2147483648.0;
	}
}

JNIEXPORT jstring JNICALL F(streamPCMforms)(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "wav");
}

JNIEXPORT jboolean JNICALL F(streamPCMusable)(JNIEnv *env, jobject self, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int f = open(p, O_RDONLY), r, c, b, ok;
	long long off, fr;

	(*env)->ReleaseStringUTFChars(env, path, p);
	ok = f >= 0 && parseWav(f, &r, &c, &b, &off, &fr);
	if (f >= 0)
		close(f);
	return ok;
}

JNIEXPORT void JNICALL F(streamPCMuseAudioChache)(JNIEnv *env, jobject self, jint mode)
{
	audioCache = mode;
}

JNIEXPORT void JNICALL F(streamPCMactivateDel)(JNIEnv *env, jobject self, jstring devID)
{
	pthread_mutex_lock(&mu);
	if (licPath[0])
		unlink(licPath);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL F(streamPCMinit)(JNIEnv *env, jobject self, jboolean isService, jlong key1,
	jstring devID, jint armVer, jstring packageName, jstring dataDir, jstring apkPath,
	jlong sa, jstring pzp, jint mode)
{
	const char *d = (*env)->GetStringUTFChars(env, dataDir, NULL);
	int n = strlen(d), st = PCM_INIT_ST_BAD, len = 0;
	char s[4096], *e;
	FILE *fp;
	struct tm tm;
	struct timespec now;

	pthread_mutex_lock(&mu);
	if (n > 0 && d[n - 1] == '/')
		n--;
	snprintf(licPath, sizeof licPath, "%.*s/shared_prefs/SuperLoudTrial1.ext2", n, d);
	(*env)->ReleaseStringUTFChars(env, dataDir, d);
	if ((fp = fopen(licPath, "rb")) != NULL) {
		len = fread(s, 1, sizeof s - 1, fp);
		fclose(fp);
	}
	s[len] = 0;
	/* "YYYY/MM/DD HH:MM:SS-YYYY/MM/DD HH:MM:SS-ver:key": the expiry at 20..38, in local time */
	if (len > 46 && (e = strchr(s + 40, ':')) != NULL && e > s + 40) {
		memset(&tm, 0, sizeof tm);
		e = s + 20;
		tm.tm_year = (e[0] - '0') * 1000 + (e[1] - '0') * 100 + (e[2] - '0') * 10 + (e[3] - '0') - 1900;
		tm.tm_mon = (e[5] - '0') * 10 + (e[6] - '0') - 1;
		tm.tm_mday = (e[8] - '0') * 10 + (e[9] - '0');
		tm.tm_hour = (e[11] - '0') * 10 + (e[12] - '0');
		tm.tm_min = (e[14] - '0') * 10 + (e[15] - '0');
		tm.tm_sec = (e[17] - '0') * 10 + (e[18] - '0');
		tm.tm_isdst = -1;
		clock_gettime(CLOCK_REALTIME, &now);
		if (mktime(&tm) * 1000LL < now.tv_sec * 1000LL + now.tv_nsec / 1000000 + sa)
			st = PCM_INIT_ST_EXPIRED;
	}
	snprintf(errInfo, sizeof errInfo, "%s", st == PCM_INIT_ST_EXPIRED ? "licence expired" : "no licence");
	pthread_mutex_unlock(&mu);
	return st;
}

JNIEXPORT void JNICALL F(streamPCMend)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&mu);
	closeStream();
	if (waves)
		(*env)->DeleteGlobalRef(env, waves);
	waves = NULL;
	licPath[0] = 0;
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jstring JNICALL F(streamPCMerrorInfo)(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, errInfo);
}

JNIEXPORT jlong JNICALL F(streamPCMopen)(JNIEnv *env, jobject self, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	jlong h = 0;

	pthread_mutex_lock(&mu);
	closeStream();
	fd = open(p, O_RDONLY);
	if (fd >= 0 && parseWav(fd, &rate, &chans, &bits, &dataOff, &frames)) {
		h = cur = ++lastHandle;
		baseFrame = posFrame = 0;
	} else {
		closeStream();
		snprintf(errInfo, sizeof errInfo, "cannot open %s", p);
	}
	pthread_mutex_unlock(&mu);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return h;
}

JNIEXPORT jboolean JNICALL F(streamPCMisLocked)(JNIEnv *env, jobject self, jlong player, jlong pos)
{
	return JNI_FALSE;
}

/* header: LE int32 bits per sample at 0, sample rate at 4, channels at 8 */
JNIEXPORT jboolean JNICALL F(streamPCMgetHeader)(JNIEnv *env, jobject self, jlong player, jbyteArray header)
{
	jbyte h[12];
	int i, ok;

	pthread_mutex_lock(&mu);
	ok = player && player == cur && (*env)->GetArrayLength(env, header) >= 12;
	for (i = 0; ok && i < 4; i++) {
		h[i] = bits >> 8 * i;
		h[4 + i] = rate >> 8 * i;
		h[8 + i] = chans >> 8 * i;
	}
	pthread_mutex_unlock(&mu);
	if (ok)
		(*env)->SetByteArrayRegion(env, header, 0, 12, h);
	return ok;
}

/* pos in ms */
JNIEXPORT jint JNICALL F(streamPCMsetPos)(JNIEnv *env, jobject self, jlong player, jlong pos)
{
	int rtn = -1;

	pthread_mutex_lock(&mu);
	if (player && player == cur) {
		baseFrame = posFrame = pos <= 0 ? 0 : pos * rate / 1000 < frames ? pos * rate / 1000 : frames;
		clock_gettime(CLOCK_MONOTONIC, &t0);
		rtn = 0;
	}
	pthread_mutex_unlock(&mu);
	return rtn;
}

/* PCM bytes from the play position */
JNIEXPORT jboolean JNICALL F(streamPCMread)(JNIEnv *env, jobject self, jlong player, jlong size, jbyteArray buffer)
{
	static jbyte b[65536];
	int n = 0;

	pthread_mutex_lock(&mu);
	if (player && player == cur) {
		if (size > (*env)->GetArrayLength(env, buffer))
			size = (*env)->GetArrayLength(env, buffer);
		n = pread(fd, b, size < (jlong)sizeof b ? size : (jlong)sizeof b, dataOff + nowFrame() * chans * (bits / 8));
		if (n > 0)
			(*env)->SetByteArrayRegion(env, buffer, 0, n, b);
	}
	pthread_mutex_unlock(&mu);
	return n > 0;
}

JNIEXPORT jint JNICALL F(streamPCMpause)(JNIEnv *env, jobject self, jlong player)
{
	int rtn = -1;

	pthread_mutex_lock(&mu);
	if (player && player == cur) {
		posFrame = nowFrame();
		playing = 0;
		rtn = 0;
	}
	pthread_mutex_unlock(&mu);
	return rtn;
}

JNIEXPORT jint JNICALL F(streamPCMstart)(JNIEnv *env, jobject self, jlong player)
{
	int rtn = -1;

	pthread_mutex_lock(&mu);
	if (player && player == cur) {
		if (!playing)
			clock_gettime(CLOCK_MONOTONIC, &t0);
		playing = 1;
		rtn = 0;
	}
	pthread_mutex_unlock(&mu);
	return rtn;
}

/* closing a stale or closed handle does nothing */
JNIEXPORT jint JNICALL F(streamPCMclose)(JNIEnv *env, jobject self, jlong player)
{
	pthread_mutex_lock(&mu);
	if (player && player == cur)
		closeStream();
	pthread_mutex_unlock(&mu);
	return 0;
}

/* samples of all channels (frames x channels) since the seek point; -1 at the end or with no stream */
JNIEXPORT jlong JNICALL F(streamPCMgetPosition)(JNIEnv *env, jobject self)
{
	long long f, rtn = -1;

	pthread_mutex_lock(&mu);
	if (cur && (f = nowFrame()) < frames)
		rtn = (f - baseFrame) * chans;
	pthread_mutex_unlock(&mu);
	return rtn;
}

/* ms */
JNIEXPORT jlong JNICALL F(streamPCMgetDuration)(JNIEnv *env, jobject self)
{
	long long rtn;

	pthread_mutex_lock(&mu);
	rtn = cur ? frames * 1000 / rate : 0;
	pthread_mutex_unlock(&mu);
	return rtn;
}

/* ms: the whole file is at hand once opened */
JNIEXPORT jlong JNICALL F(streamPCMgetCurrentLoadTime)(JNIEnv *env, jobject self)
{
	return F(streamPCMgetDuration)(env, self);
}

/* ms read so far, the play position */
JNIEXPORT jlong JNICALL F(streamPCMgetCurrentReadTime)(JNIEnv *env, jobject self)
{
	long long rtn;

	pthread_mutex_lock(&mu);
	rtn = cur ? nowFrame() * 1000 / rate : 0;
	pthread_mutex_unlock(&mu);
	return rtn;
}

JNIEXPORT jlong JNICALL F(streamPCMsetEqualizerParam)(JNIEnv *env, jobject self, jlong divideCnt,
	jlongArray hzs, jdoubleArray values, jdouble minDecibel, jdouble maxDecibel)
{
	jlong h[32];
	int i, n = divideCnt < 32 ? divideCnt : 32;

	if (hzs && values) {
		if (n > (*env)->GetArrayLength(env, hzs))
			n = (*env)->GetArrayLength(env, hzs);
		if (n > (*env)->GetArrayLength(env, values))
			n = (*env)->GetArrayLength(env, values);
		pthread_mutex_lock(&mu);
		(*env)->GetLongArrayRegion(env, hzs, 0, n, h);
		(*env)->GetDoubleArrayRegion(env, values, 0, n, eqDb);
		for (i = 0; i < n; i++)
			eqHz[i] = h[i];
		eqCnt = n;
		eqMin = minDecibel;
		eqMax = maxDecibel;
		pthread_mutex_unlock(&mu);
	}
	return eqCnt;
}

JNIEXPORT jlong JNICALL F(streamPCMsetEqualizerMode)(JNIEnv *env, jobject self, jlong mode)
{
	return eqMode = mode;
}

JNIEXPORT void JNICALL F(eqSetDynamicLimiter)(JNIEnv *env, jobject self, jint v)
{
	dynLimiter = v;
}

JNIEXPORT void JNICALL F(eqSetLowHighCutFilter)(JNIEnv *env, jobject self, jboolean low, jboolean high)
{
	lowCut = low;
	highCut = high;
}

JNIEXPORT void JNICALL F(eqSetAlgorythem)(JNIEnv *env, jobject self, jboolean v)
{
	algorythem = v;
}

JNIEXPORT void JNICALL F(streamSetPCMvolume)(JNIEnv *env, jobject self, jdouble left, jdouble right)
{
	volL = left;
	volR = right;
}

/* nothing is kept on disk */
JNIEXPORT jboolean JNICALL F(streamPCMdeleteTmpDatas)(JNIEnv *env, jobject self, jlong player)
{
	return JNI_TRUE;
}

/*
 * Fills the array kept by streamPCMwaveGettingStart as EQWaveView reads it, n = sampleCnt:
 * [0],[1] = n, n; then n L bars, n R bars, n L snow, n R snow, n L and n R snow counters.
 * Bars are the energies of log-spaced DFT bands of the WN frames at the play position, with the
 * volume and the EQ band nearest each bar applied, scaled to 0..valueMax (over 60 dB with graphDB).
 */
JNIEXPORT jboolean JNICALL F(streamPCMgetSamplingBar)(JNIEnv *env, jobject self, jint channels,
	jint sampleCnt, jint valueMax, jlong wavesTimerMS, jfloat snowTimeSecond)
{
	static unsigned char raw[WN * MAXCH * 4];
	static jint w[2 + 6 * BARS];
	static double ct[WN], st[WN];
	double x[WN], p[WN / 2], re, im, a, hz;
	int n = sampleCnt < 1 ? 1 : sampleCnt > BARS ? BARS : sampleCnt;
	int c, i, k, k0, k1, j, g, bs, got, h, fall;
	long long f;

	pthread_mutex_lock(&mu);
	if (!waves || !cur || !playing || (f = nowFrame()) >= frames ||
			(*env)->GetArrayLength(env, waves) < 2 + 6 * n) {
		pthread_mutex_unlock(&mu);
		return JNI_FALSE;
	}
	bs = chans * (bits / 8);
	got = pread(fd, raw, WN * bs, dataOff + f * bs) / bs;
	if (got < 0)
		got = 0;
	fall = valueMax * wavesTimerMS / (snowTimeSecond > 0 ? snowTimeSecond * 1000 : 1000);
	for (i = 0; i < WN; i++) {
		ct[i] = cos(2 * M_PI * i / WN);
		st[i] = sin(2 * M_PI * i / WN);
	}
	w[0] = w[1] = n;
	for (c = 0; c < 2; c++) {
		for (i = 0; i < WN; i++)
			x[i] = i < got ? sample(raw + i * bs + (c < chans ? c : 0) * (bits / 8)) *
				(0.5 - 0.5 * ct[i]) * (c ? volR : volL) : 0;
		for (k = 1; k < WN / 2; k++) {
			for (re = im = 0, i = 0; i < WN; i++) {
				re += x[i] * ct[k * i % WN];
				im -= x[i] * st[k * i % WN];
			}
			p[k] = re * re + im * im;
		}
		for (i = 0; i < n; i++) {
			k0 = pow(WN / 2, (double)i / n);
			k1 = pow(WN / 2, (double)(i + 1) / n);
			if (k1 <= k0)
				k1 = k0 + 1;
			for (a = 0, k = k0; k < k1 && k < WN / 2; k++)
				a += p[k];
			a = 4 * sqrt(a) / WN;
			hz = (k0 + k1) * 0.5 * rate / WN;
			for (g = 0, j = 0; j < eqCnt; j++)
				if (fabs(log(hz / eqHz[j])) < fabs(log(hz / eqHz[g])))
					g = j;
			if (eqCnt)
				a *= pow(10, eqDb[g] / 20);
			h = graphDB ? (a > 0 ? valueMax * (1 + 20 * log10(a) / 60) : 0) : valueMax * a;
			h = h < 0 ? 0 : h > valueMax ? valueMax : h;
			if (h >= snowH[c][i]) {
				snowH[c][i] = h;
				snowC[c][i] = 0;
			} else if ((snowH[c][i] -= fall) > h) {
				snowC[c][i]++;
			} else {
				snowH[c][i] = h;
				snowC[c][i] = 0;
			}
			w[2 + c * n + i] = h;
			w[2 + 2 * n + c * n + i] = snowH[c][i];
			w[2 + 4 * n + c * n + i] = snowC[c][i];
		}
	}
	(*env)->SetIntArrayRegion(env, waves, 0, 2 + 6 * n, w);
	pthread_mutex_unlock(&mu);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL F(streamPCMwaveGettingStart)(JNIEnv *env, jobject self, jintArray w)
{
	pthread_mutex_lock(&mu);
	if (waves)
		(*env)->DeleteGlobalRef(env, waves);
	waves = w ? (*env)->NewGlobalRef(env, w) : NULL;
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL F(streamPCMwaveGettingEnd)(JNIEnv *env, jobject self)
{
	F(streamPCMwaveGettingStart)(env, self, NULL);
}

JNIEXPORT void JNICALL F(streamPCMsetATjava)(JNIEnv *env, jobject self, jboolean mf)
{
	atJava = mf;
}

JNIEXPORT jboolean JNICALL F(streamPCMwaveGetGraphDB)(JNIEnv *env, jobject self)
{
	return graphDB;
}

JNIEXPORT void JNICALL F(streamPCMwaveSetGraphDB)(JNIEnv *env, jobject self, jboolean v)
{
	graphDB = v;
}

JNIEXPORT jlong JNICALL F(streamPCMGetInitVersion)(JNIEnv *env, jobject self)
{
	return 1;
}

/* nothing is buffered */
JNIEXPORT jlong JNICALL F(streamPCMGetBufferMaxSize)(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jlong JNICALL F(streamPCMGetStacksMaxSize)(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT void JNICALL F(streamPCMSilenceDetectionSetUsable)(JNIEnv *env, jobject self, jboolean v)
{
	silenceUse = v;
}

JNIEXPORT void JNICALL F(streamPCMSilenceDetectionSetOverSecond)(JNIEnv *env, jobject self, jlong v)
{
	silenceSecond = v;
}

JNIEXPORT jdoubleArray JNICALL F(streamGetPCMvolume)(JNIEnv *env, jobject self)
{
	jdouble v[2] = { volL, volR };
	jdoubleArray a = (*env)->NewDoubleArray(env, 2);

	if (a)
		(*env)->SetDoubleArrayRegion(env, a, 0, 2, v);
	return a;
}

JNIEXPORT void JNICALL F(streamPCMSetNoiseCanceler)(JNIEnv *env, jobject self, jboolean v)
{
	noiseCanceler = v;
}

JNIEXPORT jdouble JNICALL F(eqGetBoost)(JNIEnv *env, jobject self)
{
	return boost;
}

JNIEXPORT void JNICALL F(eqSetBoost)(JNIEnv *env, jobject self, jdouble v)
{
	boost = v;
}

JNIEXPORT jdouble JNICALL F(eqGetBoostAreaMin)(JNIEnv *env, jobject self)
{
	return 1.0;
}

JNIEXPORT jdouble JNICALL F(eqGetBoostAreaMax)(JNIEnv *env, jobject self)
{
	return 10.0;
}

JNIEXPORT jdouble JNICALL F(eqGetBoostDefault)(JNIEnv *env, jobject self)
{
	return 5.0;
}
