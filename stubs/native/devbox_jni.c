/*
 * Stand-in for the kiosk's JNI library native-lib (DIP switch, LEDs, MCU, coin and bill module,
 * chain mux). It is not the device layer: it implements each native method that the app declares,
 * prints one line per call through the JVM's System.out ("[JNI] name(args) = result", byte arrays
 * in hex), and keeps one in-memory money record for the coin/bill module.
 *
 * Settings (environment variables):
 *   DEVBOX_DIPSWITCH  value of JNIGpioReadDipSwitch (default 0)
 *   DEVBOX_TTY        text of JNIGetTTY (default /dev/ttyS0)
 *   DEVBOX_COUNTRY    numeric country code of JNIXCoinInforCountryCode and
 *                     JNIXCoinGetAllCountryCode (default 764)
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SETTINGS(name) Java_com_calmeria_rd_kiosk_hw_devbox_SettingsActivity_##name
#define DEVSERVICE(name) Java_com_calmeria_rd_kiosk_hw_devbox_DevService_##name
#define CHAIN(name) Java_com_calmeria_rd_kiosk_hw_devbox_module_chain_ChainCore_##name
#define XCOIN(name) Java_com_calmeria_rd_kiosk_hw_devbox_module_vending_XCoin_##name
#define SERIAL(name) Java_com_calmeria_rd_kiosk_hw_devbox_util_serial_##name

static const char *VERSION = "DevBox JNI stand-in 1.0";

/* The money record that the JNIXCoinInfor* getters read */
static struct {
    int c1, c2, c5, c10, c01, c02, c05;
    int b1, b2, b5, b10, b20, b50, b100, b500, b1k, b2k, b5k, b10k, b20k, b50k, b100k;
    int cc1, cc2, cc5, cc10, cc01, cc02, cc05;
    int cashType, cashless, promo, changing;
    char txref[128];
} rec;

static void say(JNIEnv *env, const char *fmt, ...) {
    char line[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
            "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
}

static int setting(const char *name, int fallback) {
    const char *v = getenv(name);
    return v && *v ? atoi(v) : fallback;
}

static jstring text(JNIEnv *env, const char *name, const char *args, const char *result) {
    say(env, "[JNI] %s(%s) = \"%s\"", name, args, result);
    return (*env)->NewStringUTF(env, result);
}

static jint number(JNIEnv *env, const char *name, const char *args, int result) {
    say(env, "[JNI] %s(%s) = %d", name, args, result);
    return result;
}

/* Java string as C text, copied into buf */
static const char *chars(JNIEnv *env, jstring s, char *buf, size_t n) {
    if (s == NULL) {
        snprintf(buf, n, "null");
        return buf;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

/* "id", hex bytes */
static const char *bytes(JNIEnv *env, jstring id, jbyteArray b, char *buf, size_t n) {
    char idtext[128];
    int len = b == NULL ? 0 : (*env)->GetArrayLength(env, b);
    jbyte *data = b == NULL ? NULL : (*env)->GetByteArrayElements(env, b, NULL);
    size_t at = (size_t) snprintf(buf, n, "\"%s\", ", chars(env, id, idtext, sizeof idtext));
    for (int i = 0; i < len && at + 3 < n; i++) {
        at += (size_t) snprintf(buf + at, n - at, "%02x", (unsigned char) data[i]);
    }
    if (data != NULL) {
        (*env)->ReleaseByteArrayElements(env, b, data, JNI_ABORT);
    }
    return buf;
}

/* ---------------- SettingsActivity: DIP switch, version, TTY, LEDs ---------------- */

JNIEXPORT jint JNICALL SETTINGS(JNIGpioReadDipSwitch)(JNIEnv *env, jclass c) {
    return number(env, "JNIGpioReadDipSwitch", "", setting("DEVBOX_DIPSWITCH", 0));
}

JNIEXPORT jstring JNICALL SETTINGS(JNIGetVersion)(JNIEnv *env, jclass c) {
    return text(env, "JNIGetVersion", "", VERSION);
}

JNIEXPORT jstring JNICALL SETTINGS(JNIGetTTY)(JNIEnv *env, jclass c) {
    const char *tty = getenv("DEVBOX_TTY");
    return text(env, "JNIGetTTY", "", tty && *tty ? tty : "/dev/ttyS0");
}

#define LED(name) \
    JNIEXPORT jint JNICALL SETTINGS(name)(JNIEnv *env, jclass c, jint v) { \
        char args[16]; \
        snprintf(args, sizeof args, "%d", v); \
        return number(env, #name, args, 0); \
    }
LED(JNILedLightSetStatus)
LED(JNILedLightSetNetMode)
LED(JNILedLightSetNetLight)

JNIEXPORT jint JNICALL SETTINGS(JNILedLightAuto)(JNIEnv *env, jclass c) {
    return number(env, "JNILedLightAuto", "", 0);
}

/* ---------------- DevService: device box start and log ---------------- */

JNIEXPORT jstring JNICALL DEVSERVICE(JNIDevBoxStart)(JNIEnv *env, jclass c, jint cfg) {
    char args[16], result[64];
    snprintf(args, sizeof args, "%d", cfg);
    snprintf(result, sizeof result, "DevBox started with configuration %d", cfg);
    return text(env, "JNIDevBoxStart", args, result);
}

JNIEXPORT jstring JNICALL DEVSERVICE(JNILogDevSave)(JNIEnv *env, jclass c, jstring msg) {
    char m[1024], args[1100];
    snprintf(args, sizeof args, "\"%s\"", chars(env, msg, m, sizeof m));
    return text(env, "JNILogDevSave", args, "OK");
}

JNIEXPORT jstring JNICALL DEVSERVICE(JNILogUptime)(JNIEnv *env, jclass c, jstring msg) {
    char m[1024], args[1100];
    snprintf(args, sizeof args, "\"%s\"", chars(env, msg, m, sizeof m));
    return text(env, "JNILogUptime", args, "OK");
}

/* ---------------- ChainCore: the chain mux ---------------- */

JNIEXPORT jstring JNICALL CHAIN(JNIChainCoreName)(JNIEnv *env, jobject self) {
    return text(env, "JNIChainCoreName", "", "CHAIN");
}

JNIEXPORT jint JNICALL CHAIN(JNIChainIsReadyToService)(JNIEnv *env, jobject self) {
    return number(env, "JNIChainIsReadyToService", "", 1);
}

JNIEXPORT jint JNICALL CHAIN(JNIMuxSend)(JNIEnv *env, jobject self, jstring id, jbyteArray msg) {
    char args[2300];
    return number(env, "JNIMuxSend", bytes(env, id, msg, args, sizeof args),
            msg == NULL ? 0 : (*env)->GetArrayLength(env, msg));
}

JNIEXPORT jstring JNICALL CHAIN(JNIChainServiceTask)(JNIEnv *env, jclass c) {
    return text(env, "JNIChainServiceTask", "", "");
}

/* ---------------- XCoin: the coin and bill module ---------------- */

static int holdsMoney(void) {
    const int *count = &rec.c1;
    for (const int *end = &rec.b100k; count <= end; count++) {
        if (*count > 0) return 1;
    }
    return rec.cashless > 0;
}

static jint setAmount(JNIEnv *env, const char *name, jint type, jint amount, jint promo) {
    char args[48];
    snprintf(args, sizeof args, "%d, %d, %d", type, amount, promo);
    rec.cashType = type;
    rec.cashless = amount;
    rec.promo = promo;
    return number(env, name, args, 1);
}

JNIEXPORT jint JNICALL SERIAL(AppEdcDX8000_JNIXCoinCashlessSetAmount)(JNIEnv *env, jclass c,
        jint type, jint amount, jint promo) {
    return setAmount(env, "JNIXCoinCashlessSetAmount", type, amount, promo);
}

JNIEXPORT jint JNICALL SERIAL(AppEdcA80_JNIXCoinCashlessSetAmount)(JNIEnv *env, jclass c,
        jint type, jint amount, jint promo) {
    return setAmount(env, "JNIXCoinCashlessSetAmount", type, amount, promo);
}

JNIEXPORT jint JNICALL XCOIN(JNIXCoinCashlessSetAmount)(JNIEnv *env, jobject self,
        jint type, jint amount, jint promo) {
    return setAmount(env, "JNIXCoinCashlessSetAmount", type, amount, promo);
}

JNIEXPORT jint JNICALL XCOIN(JNIXCoinCashlessData)(JNIEnv *env, jobject self,
        jint type, jint amount, jint promo) {
    return setAmount(env, "JNIXCoinCashlessData", type, amount, promo);
}

JNIEXPORT jstring JNICALL XCOIN(JNIXCoinName)(JNIEnv *env, jobject self) {
    return text(env, "JNIXCoinName", "", "XCOIN");
}

JNIEXPORT jint JNICALL XCOIN(JNIXCoinLog)(JNIEnv *env, jobject self, jstring log) {
    char m[1024], args[1100];
    snprintf(args, sizeof args, "\"%s\"", chars(env, log, m, sizeof m));
    return number(env, "JNIXCoinLog", args, 0);
}

JNIEXPORT jstring JNICALL XCOIN(JNIXCoinGetAllCountryCode)(JNIEnv *env, jclass c) {
    char code[16];
    snprintf(code, sizeof code, "%d", setting("DEVBOX_COUNTRY", 764));
    return text(env, "JNIXCoinGetAllCountryCode", "", code);
}

JNIEXPORT jint JNICALL XCOIN(JNIXCoinInforCountryCode)(JNIEnv *env, jobject self) {
    return number(env, "JNIXCoinInforCountryCode", "", setting("DEVBOX_COUNTRY", 764));
}

JNIEXPORT jint JNICALL XCOIN(JNIXCoinInforSetTxRef)(JNIEnv *env, jobject self, jstring txref) {
    char args[160];
    chars(env, txref, rec.txref, sizeof rec.txref);
    snprintf(args, sizeof args, "\"%s\"", rec.txref);
    return number(env, "JNIXCoinInforSetTxRef", args, 1);
}

JNIEXPORT jstring JNICALL XCOIN(JNIXCoinChange)(JNIEnv *env, jobject self, jint amount) {
    char args[16];
    snprintf(args, sizeof args, "%d", amount);
    rec.changing = amount;
    return text(env, "JNIXCoinChange", args, "OK");
}

JNIEXPORT jint JNICALL XCOIN(JNIXCoinClear)(JNIEnv *env, jobject self) {
    memset(&rec, 0, sizeof rec);
    return number(env, "JNIXCoinClear", "", 1);
}

JNIEXPORT jint JNICALL XCOIN(JNIXCoinClearCurrent)(JNIEnv *env, jobject self) {
    return number(env, "JNIXCoinClearCurrent", "", holdsMoney());
}

JNIEXPORT jint JNICALL XCOIN(JNIXCoinRecvDlpCmd)(JNIEnv *env, jobject self, jstring id, jbyteArray b) {
    char args[2300];
    return number(env, "JNIXCoinRecvDlpCmd", bytes(env, id, b, args, sizeof args), 0);
}

#define PAY(name, params, format, ...) \
    JNIEXPORT jint JNICALL XCOIN(name)(JNIEnv *env, jobject self, params) { \
        char args[48]; \
        snprintf(args, sizeof args, format, __VA_ARGS__); \
        return number(env, #name, args, 0); \
    }
#define COMMA ,
PAY(JNIXCoinCashlessPay, jint amount COMMA jint productId, "%d, %d", amount, productId)
PAY(JNIXCoinCashlessPayV2, jint amount COMMA jint productId COMMA jint promo, "%d, %d, %d",
        amount, productId, promo)
PAY(JNIXCoinCashlessReport, jint amount COMMA jint productId, "%d, %d", amount, productId)

/* Commands with no arguments: printed, answered "OK" or 0 */
#define COMMAND(name) \
    JNIEXPORT jstring JNICALL XCOIN(name)(JNIEnv *env, jobject self) { \
        return text(env, #name, "", "OK"); \
    }
COMMAND(JNIXCoinServiceTask)
COMMAND(JNIXCoinGetBillCtr)
COMMAND(JNIXCoinGetMoneyStatus)
COMMAND(JNIXCoinCard)
COMMAND(JNIXCoinCardOn)
COMMAND(JNIXCoinCardOff)
COMMAND(JNIXCoinCardAuto)
COMMAND(JNIXCoinCashlessFail)
COMMAND(JNIXCoinCashlessCancel)
COMMAND(JNIXCoinCashlessVendingCancel)
COMMAND(JNIXCoinCashlessOff)
COMMAND(JNIXCoinCashlessSuccess)
COMMAND(JNIXCoinBillReject)
COMMAND(JNIXCoinBillStack)
COMMAND(JNIXCoinBillStackAll)
COMMAND(JNIXCoinCassetteClear)
COMMAND(JNIXCoinOn)
COMMAND(JNIXCoinOnVending)
COMMAND(JNIXCoinOnXBill)
COMMAND(JNIXCoinStandby)
COMMAND(JNIXCoinOpenStart)
COMMAND(JNIXCoinOpenEnd)

#define ZERO(name) \
    JNIEXPORT jint JNICALL XCOIN(name)(JNIEnv *env, jobject self) { \
        return number(env, #name, "", 0); \
    }
/* the stand-in keeps a single record, so there is never a next one */
ZERO(JNIXCoinClearCurrentNext)
ZERO(JNIXCoinInforHaveNext)
ZERO(JNIXCoinInforPause)
ZERO(JNIXCoinInforBack)
ZERO(JNIXCoinSaveInfo)

#define INFOR(name, field) \
    JNIEXPORT jint JNICALL XCOIN(name)(JNIEnv *env, jobject self) { \
        return number(env, #name, "", rec.field); \
    }
INFOR(JNIXCoinInforC1, c1)
INFOR(JNIXCoinInforC2, c2)
INFOR(JNIXCoinInforC5, c5)
INFOR(JNIXCoinInforC10, c10)
INFOR(JNIXCoinInforC01, c01)
INFOR(JNIXCoinInforC02, c02)
INFOR(JNIXCoinInforC05, c05)
INFOR(JNIXCoinInforB1, b1)
INFOR(JNIXCoinInforB2, b2)
INFOR(JNIXCoinInforB5, b5)
INFOR(JNIXCoinInforB10, b10)
INFOR(JNIXCoinInforB20, b20)
INFOR(JNIXCoinInforB50, b50)
INFOR(JNIXCoinInforB100, b100)
INFOR(JNIXCoinInforB500, b500)
INFOR(JNIXCoinInforB1K, b1k)
INFOR(JNIXCoinInforB2K, b2k)
INFOR(JNIXCoinInforB5K, b5k)
INFOR(JNIXCoinInforB10K, b10k)
INFOR(JNIXCoinInforB20K, b20k)
INFOR(JNIXCoinInforB50K, b50k)
INFOR(JNIXCoinInforB100K, b100k)
INFOR(JNIXCoinInforCC1, cc1)
INFOR(JNIXCoinInforCC2, cc2)
INFOR(JNIXCoinInforCC5, cc5)
INFOR(JNIXCoinInforCC10, cc10)
INFOR(JNIXCoinInforCC01, cc01)
INFOR(JNIXCoinInforCC02, cc02)
INFOR(JNIXCoinInforCC05, cc05)
INFOR(JNIXCoinInforCashType, cashType)
INFOR(JNIXCoinInforCashless, cashless)
INFOR(JNIXCoinInforCashPromo, promo)
