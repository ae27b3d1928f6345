/*
 * Stands in for the native JPEG encoder of RoxSaverJPEG (library imgly_backend_saver_jpeg).
 * It reads no pixels: it writes a valid baseline JPEG (YCbCr 4:4:4, standard Huffman tables) of the
 * size given to writeHeader in which every pixel is mid grey, so each 8x8 block is DC diff 0 + EOB.
 * The blocks are spread evenly over the chunk calls; writeEOF writes any rest, flushes and ends.
 */
#include <jni.h>
#include <stdint.h>

static const unsigned char dc_bits[16] = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
static const unsigned char ac_bits[16] = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
static const unsigned char ac_vals[162] = {
    0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
    0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
    0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
    0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
    0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
    0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
    0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
    0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
    0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
    0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
    0xf9, 0xfa};
static const unsigned char luma_q[64] = {
    16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55, 14, 13, 16, 24, 40, 57, 69, 56,
    14, 17, 22, 29, 51, 87, 80, 62, 18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
    49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};

static struct {
    JNIEnv *env;
    jobject out;
    jbyteArray jbuf;
    unsigned char buf[4096];
    int len, cap;
    uint32_t bits;
    int nbits;
    int64_t total, emitted;
    int chunks, chunk_index;
} st;

static void begin(JNIEnv *env, jobject out, jbyteArray jbuf) {
    jsize n = (*env)->GetArrayLength(env, jbuf);
    st.env = env;
    st.out = out;
    st.jbuf = jbuf;
    st.len = 0;
    st.cap = n < (jsize) sizeof(st.buf) ? n : (int) sizeof(st.buf);
}

static void flush_out(void) {
    JNIEnv *env = st.env;
    if (st.len == 0 || (*env)->ExceptionCheck(env)) { st.len = 0; return; }
    jclass cls = (*env)->GetObjectClass(env, st.out);
    jmethodID write = (*env)->GetMethodID(env, cls, "write", "([BII)V");
    (*env)->SetByteArrayRegion(env, st.jbuf, 0, st.len, (const jbyte *) st.buf);
    (*env)->CallVoidMethod(env, st.out, write, st.jbuf, 0, st.len);
    (*env)->DeleteLocalRef(env, cls);
    st.len = 0;
}

static void put_byte(int b) {
    if (st.len == st.cap) flush_out();
    st.buf[st.len++] = (unsigned char) b;
}

static void put_word(int w) { put_byte(w >> 8); put_byte(w & 0xff); }

static void put_bits(uint32_t code, int len) {
    st.bits = (st.bits << len) | code;
    st.nbits += len;
    while (st.nbits >= 8) {
        int b = (st.bits >> (st.nbits - 8)) & 0xff;
        put_byte(b);
        if (b == 0xff) put_byte(0); /* byte stuffing */
        st.nbits -= 8;
    }
    st.bits &= (1u << st.nbits) - 1;
}

/* Writes MCUs until `target` of them are written: per component DC category 0 ("00") and EOB ("1010"). */
static void emit_mcus(int64_t target) {
    for (; st.emitted < target; st.emitted++) {
        put_bits(0x0a, 6); put_bits(0x0a, 6); put_bits(0x0a, 6);
    }
}

JNIEXPORT void JNICALL
Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_writeHeader(
        JNIEnv *env, jobject thiz, jobject out, jbyteArray jbuf,
        jint width, jint height, jint chunkW, jint chunkH, jint quality) {
    int i, c, scale = quality <= 0 ? 5000 : quality < 50 ? 5000 / quality : 200 - 2 * (quality > 100 ? 100 : quality);
    begin(env, out, jbuf);
    st.bits = 0;
    st.nbits = 0;
    st.emitted = 0;
    st.total = (int64_t) ((width + 7) / 8) * ((height + 7) / 8);
    st.chunks = (chunkW > 0 ? (width + chunkW - 1) / chunkW : 1) * (chunkH > 0 ? (height + chunkH - 1) / chunkH : 1);
    st.chunk_index = 0;

    put_word(0xffd8);                      /* SOI */
    put_word(0xffdb); put_word(67); put_byte(0); /* DQT, table 0; flat blocks use only its DC entry */
    for (i = 0; i < 64; i++) {
        int q = (luma_q[i] * scale + 50) / 100;
        put_byte(q < 1 ? 1 : q > 255 ? 255 : q);
    }
    put_word(0xffc0); put_word(17); put_byte(8); /* SOF0, 8 bit, 3 components 1x1 with table 0 */
    put_word(height); put_word(width); put_byte(3);
    for (c = 1; c <= 3; c++) { put_byte(c); put_byte(0x11); put_byte(0); }
    put_word(0xffc4); put_word(2 + 17 + 12 + 17 + 162); /* DHT: DC table 0 and AC table 0 */
    put_byte(0x00);
    for (i = 0; i < 16; i++) put_byte(dc_bits[i]);
    for (i = 0; i < 12; i++) put_byte(i);
    put_byte(0x10);
    for (i = 0; i < 16; i++) put_byte(ac_bits[i]);
    for (i = 0; i < 162; i++) put_byte(ac_vals[i]);
    put_word(0xffda); put_word(12); put_byte(3); /* SOS */
    for (c = 1; c <= 3; c++) { put_byte(c); put_byte(0x00); }
    put_byte(0); put_byte(63); put_byte(0);
    flush_out();
}

JNIEXPORT void JNICALL
Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_readChunkInSwappedOrder(
        JNIEnv *env, jobject thiz, jobject out, jbyteArray jbuf) {
    begin(env, out, jbuf);
    st.chunk_index++;
    emit_mcus(st.chunk_index >= st.chunks ? st.total : st.total * st.chunk_index / st.chunks);
    flush_out();
}

JNIEXPORT void JNICALL
Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_writeEOF(
        JNIEnv *env, jobject thiz, jobject out, jbyteArray jbuf) {
    begin(env, out, jbuf);
    emit_mcus(st.total);
    if (st.nbits > 0) put_bits((1u << (8 - st.nbits)) - 1, 8 - st.nbits); /* pad with 1 bits */
    put_word(0xffd9);                      /* EOI */
    flush_out();
}
