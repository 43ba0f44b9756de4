/*
 * vpnzet_jni: the native side of WireGuardJni.
 *
 * The WireGuard protocol as its whitepaper gives it: the Noise_IKpsk2 handshake (initiation and
 * response with mac1 and TAI64N timestamps), transport data with counters, a replay window and
 * padding, keepalives and the standard timers. OpenSSL's libcrypto gives X25519,
 * ChaCha20-Poly1305, BLAKE2s, HMAC-BLAKE2s and keyed BLAKE2s; cJSON reads and writes the JSON.
 * Errors are thrown as exceptions whose message holds [WG_ERROR:code].
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <cjson/cJSON.h>
#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

/* Timers, in milliseconds */
#define REKEY_AFTER_TIME 120000
#define REJECT_AFTER_TIME 180000
#define REKEY_ATTEMPT_TIME 90000
#define REKEY_TIMEOUT 5000
#define KEEPALIVE_TIMEOUT 10000
#define INITIATION_MIN_INTERVAL 20 /* at most 50 initiations a second from the peer */
#define REJECT_AFTER_MESSAGES (UINT64_MAX - (1ULL << 13))

#define WINDOW_WORDS 32 /* a 2048-bit replay window */
#define MAX_TUNNELS 64
#define INITIATION_SIZE 148
#define RESPONSE_SIZE 92
#define DATA_HEADER 16
#define TAG_SIZE 16

/* Error codes, in the classes that PacketForwarder reads */
enum {
  E_KEY = 1001, E_AUTH = 1002, E_PEER = 1003,
  E_TIMESTAMP = 2001,
  E_NO_SESSION = 3001, E_NO_HANDSHAKE = 3002,
  E_MALFORMED = 4001, E_MAC1 = 4002,
  E_REPLAY = 5001,
  E_FLOOD = 6001, E_COOKIE = 6002
};

static const char CONSTRUCTION[] = "Noise_IKpsk2_25519_ChaChaPoly_BLAKE2s";
static const char IDENTIFIER[] = "WireGuard v1 zx2c4 Jason@zx2c4.com";
static const char LABEL_MAC1[] = "mac1----";

typedef struct {
  uint32_t local, remote; /* local == 0: no session */
  uint8_t send_key[32], recv_key[32];
  uint64_t send_counter, top, received; /* top: highest counter received + 1 */
  uint64_t window[WINDOW_WORDS];
  int64_t created;
  int initiator;
} session_t;

typedef struct {
  jlong id;
  uint8_t priv[32], pub[32], peer[32], psk[32], static_dh[32];
  uint8_t mac1_peer[32], mac1_self[32]; /* HASH(LABEL_MAC1 || public key) */
  int can_initiate;
  int64_t keepalive_ms;
  /* the handshake we initiated and await a response to (hs_sent == 0: none) */
  uint32_t hs_local;
  uint8_t hs_eph[32], hs_chain[32], hs_hash[32];
  int64_t hs_sent, hs_started;
  /* the peer's last initiation */
  uint8_t last_timestamp[12];
  int64_t last_initiation;
  /* cur sends; prev still receives; next is ours as responder until the peer's first packet */
  session_t cur, prev, next;
  int64_t last_sent, last_handshake, sent_unanswered, received_unanswered;
  uint64_t tx, rx;
} tunnel_t;

static tunnel_t *tunnels[MAX_TUNNELS];
static jlong next_id = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int64_t now_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void put32(uint8_t *p, uint32_t v) {
  for (int i = 0; i < 4; i++) p[i] = (uint8_t)(v >> (8 * i));
}

static uint32_t get32(const uint8_t *p) {
  return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
}

static uint64_t get64(const uint8_t *p) {
  return get32(p) | (uint64_t)get32(p + 4) << 32;
}

/* -- Primitives -- */

/* HASH(a || b): BLAKE2s-256 */
static void hash(uint8_t out[32], const void *a, size_t alen, const void *b, size_t blen) {
  EVP_MD_CTX *ctx = EVP_MD_CTX_new();
  EVP_DigestInit_ex(ctx, EVP_blake2s256(), NULL);
  EVP_DigestUpdate(ctx, a, alen);
  EVP_DigestUpdate(ctx, b, blen);
  EVP_DigestFinal_ex(ctx, out, NULL);
  EVP_MD_CTX_free(ctx);
}

/* MAC(key, msg): keyed BLAKE2s with a 16-byte output */
static void mac(uint8_t out[16], const uint8_t key[32], const uint8_t *msg, size_t len) {
  EVP_MAC *m = EVP_MAC_fetch(NULL, "BLAKE2SMAC", NULL);
  EVP_MAC_CTX *ctx = EVP_MAC_CTX_new(m);
  size_t size = 16;
  OSSL_PARAM params[] = {OSSL_PARAM_construct_size_t(OSSL_MAC_PARAM_SIZE, &size), OSSL_PARAM_END};
  EVP_MAC_init(ctx, key, 32, params);
  EVP_MAC_update(ctx, msg, len);
  EVP_MAC_final(ctx, out, &size, 16);
  EVP_MAC_CTX_free(ctx);
  EVP_MAC_free(m);
}

static void hmac(uint8_t out[32], const uint8_t key[32], const uint8_t *in, size_t len) {
  unsigned int n = 32;
  HMAC(EVP_blake2s256(), key, 32, len ? in : (const uint8_t *)"", len, out, &n);
}

/* KDF1 to KDF3: up to three keys from the chaining key and the input; out1 may be the key. */
static void kdf(uint8_t *out1, uint8_t *out2, uint8_t *out3, const uint8_t key[32], const uint8_t *in, size_t len) {
  uint8_t t0[32], t[33], next[32], *outs[3] = {out1, out2, out3};
  size_t n = 0;
  hmac(t0, key, in, len);
  for (int i = 0; i < 3 && outs[i]; i++, n = 32) {
    t[n] = (uint8_t)(i + 1);
    hmac(next, t0, t, n + 1);
    memcpy(t, next, 32);
    memcpy(outs[i], next, 32);
  }
}

/* ChaCha20-Poly1305 with the counter as nonce. Sealing writes len + 16 bytes; opening takes the
 * tag at the end of in. Returns 1 on success. */
static int aead(int seal, uint8_t *out, const uint8_t key[32], uint64_t counter,
                const uint8_t *in, size_t len, const uint8_t *ad, size_t adlen) {
  uint8_t nonce[12] = {0};
  int n, ok;
  for (int i = 0; i < 8; i++) nonce[4 + i] = (uint8_t)(counter >> (8 * i));
  if (!seal) {
    if (len < TAG_SIZE) return 0;
    len -= TAG_SIZE;
  }
  EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
  ok = EVP_CipherInit_ex(ctx, EVP_chacha20_poly1305(), NULL, key, nonce, seal) &&
       (seal || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_AEAD_SET_TAG, TAG_SIZE, (void *)(in + len))) &&
       (!adlen || EVP_CipherUpdate(ctx, NULL, &n, ad, (int)adlen)) &&
       (!len || EVP_CipherUpdate(ctx, out, &n, in, (int)len)) &&
       EVP_CipherFinal_ex(ctx, out + len, &n) &&
       (!seal || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_AEAD_GET_TAG, TAG_SIZE, out + len));
  EVP_CIPHER_CTX_free(ctx);
  return ok;
}

static int dh(uint8_t out[32], const uint8_t priv[32], const uint8_t pub[32]) {
  EVP_PKEY *key = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv, 32);
  EVP_PKEY *peer = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, pub, 32);
  EVP_PKEY_CTX *ctx = key ? EVP_PKEY_CTX_new(key, NULL) : NULL;
  size_t n = 32;
  int ok = ctx && peer && EVP_PKEY_derive_init(ctx) > 0 && EVP_PKEY_derive_set_peer(ctx, peer) > 0 &&
           EVP_PKEY_derive(ctx, out, &n) > 0;
  EVP_PKEY_CTX_free(ctx);
  EVP_PKEY_free(peer);
  EVP_PKEY_free(key);
  return ok;
}

static void public_key(uint8_t pub[32], const uint8_t priv[32]) {
  EVP_PKEY *key = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv, 32);
  size_t n = 32;
  EVP_PKEY_get_raw_public_key(key, pub, &n);
  EVP_PKEY_free(key);
}

static void generate_key(uint8_t priv[32]) {
  RAND_bytes(priv, 32);
  priv[0] &= 248;
  priv[31] = (priv[31] & 127) | 64;
}

static int decode_key(uint8_t out[32], const char *b64) {
  uint8_t buf[36];
  if (!b64 || strlen(b64) != 44 || b64[43] != '=' || EVP_DecodeBlock(buf, (const uint8_t *)b64, 44) != 33) return 0;
  memcpy(out, buf, 32);
  return 1;
}

static void encode_key(char out[45], const uint8_t key[32]) {
  EVP_EncodeBlock((uint8_t *)out, key, 32);
}

/* -- Protocol -- */

static void initial_state(uint8_t chain[32], uint8_t h[32], const uint8_t responder[32]) {
  hash(chain, CONSTRUCTION, strlen(CONSTRUCTION), "", 0);
  hash(h, chain, 32, IDENTIFIER, strlen(IDENTIFIER));
  hash(h, h, 32, responder, 32);
}

static void new_session(session_t *s, uint32_t local, uint32_t remote, const uint8_t chain[32], int initiator) {
  memset(s, 0, sizeof *s);
  s->local = local;
  s->remote = remote;
  s->initiator = initiator;
  s->created = now_ms();
  if (initiator) kdf(s->send_key, s->recv_key, NULL, chain, NULL, 0);
  else kdf(s->recv_key, s->send_key, NULL, chain, NULL, 0);
}

static uint32_t new_index(void) {
  uint32_t i = 0;
  while (!i) RAND_bytes((uint8_t *)&i, 4);
  return i;
}

static void create_initiation(tunnel_t *t, uint8_t m[INITIATION_SIZE]) {
  uint8_t chain[32], h[32], k[32], shared[32], timestamp[12];
  struct timespec ts;
  memset(m, 0, INITIATION_SIZE);
  m[0] = 1;
  t->hs_local = new_index();
  put32(m + 4, t->hs_local);
  initial_state(chain, h, t->peer);
  generate_key(t->hs_eph);
  public_key(m + 8, t->hs_eph);
  kdf(chain, NULL, NULL, chain, m + 8, 32);
  hash(h, h, 32, m + 8, 32);
  dh(shared, t->hs_eph, t->peer);
  kdf(chain, k, NULL, chain, shared, 32);
  aead(1, m + 40, k, 0, t->pub, 32, h, 32);
  hash(h, h, 32, m + 40, 48);
  kdf(chain, k, NULL, chain, t->static_dh, 32);
  /* TAI64N: seconds since 1970 on the TAI64 label, then nanoseconds, both big-endian */
  clock_gettime(CLOCK_REALTIME, &ts);
  uint64_t seconds = 0x400000000000000aULL + (uint64_t)ts.tv_sec;
  for (int i = 0; i < 8; i++) timestamp[i] = (uint8_t)(seconds >> (56 - 8 * i));
  for (int i = 0; i < 4; i++) timestamp[8 + i] = (uint8_t)((uint32_t)ts.tv_nsec >> (24 - 8 * i));
  aead(1, m + 88, k, 0, timestamp, 12, h, 32);
  hash(h, h, 32, m + 88, 28);
  mac(m + 116, t->mac1_peer, m, 116);
  memcpy(t->hs_chain, chain, 32);
  memcpy(t->hs_hash, h, 32);
  int64_t now = now_ms();
  if (!t->hs_sent) t->hs_started = now;
  t->hs_sent = t->last_sent = now;
}

static int consume_initiation(tunnel_t *t, const uint8_t *m, size_t len, uint8_t r[RESPONSE_SIZE]) {
  uint8_t chain[32], h[32], k[32], shared[32], peer[32], timestamp[12], check[16], eph[32], tau[32];
  if (len != INITIATION_SIZE) return E_MALFORMED;
  mac(check, t->mac1_self, m, 116);
  if (CRYPTO_memcmp(check, m + 116, 16)) return E_MAC1;
  initial_state(chain, h, t->pub);
  kdf(chain, NULL, NULL, chain, m + 8, 32);
  hash(h, h, 32, m + 8, 32);
  if (!dh(shared, t->priv, m + 8)) return E_AUTH;
  kdf(chain, k, NULL, chain, shared, 32);
  if (!aead(0, peer, k, 0, m + 40, 48, h, 32)) return E_AUTH;
  if (CRYPTO_memcmp(peer, t->peer, 32)) return E_PEER;
  hash(h, h, 32, m + 40, 48);
  kdf(chain, k, NULL, chain, t->static_dh, 32);
  if (!aead(0, timestamp, k, 0, m + 88, 28, h, 32)) return E_AUTH;
  if (memcmp(timestamp, t->last_timestamp, 12) <= 0) return E_TIMESTAMP;
  int64_t now = now_ms();
  if (t->last_initiation && now - t->last_initiation < INITIATION_MIN_INTERVAL) return E_FLOOD;
  memcpy(t->last_timestamp, timestamp, 12);
  t->last_initiation = now;
  hash(h, h, 32, m + 88, 28);

  memset(r, 0, RESPONSE_SIZE);
  r[0] = 2;
  uint32_t local = new_index();
  put32(r + 4, local);
  memcpy(r + 8, m + 4, 4);
  generate_key(eph);
  public_key(r + 12, eph);
  kdf(chain, NULL, NULL, chain, r + 12, 32);
  hash(h, h, 32, r + 12, 32);
  dh(shared, eph, m + 8);
  kdf(chain, NULL, NULL, chain, shared, 32);
  dh(shared, eph, t->peer);
  kdf(chain, NULL, NULL, chain, shared, 32);
  kdf(chain, tau, k, chain, t->psk, 32);
  hash(h, h, 32, tau, 32);
  aead(1, r + 44, k, 0, NULL, 0, h, 32);
  mac(r + 60, t->mac1_peer, r, 60);
  new_session(&t->next, local, get32(m + 4), chain, 0);
  t->last_handshake = t->last_sent = now;
  OPENSSL_cleanse(eph, 32);
  return 0;
}

static int consume_response(tunnel_t *t, const uint8_t *m, size_t len) {
  uint8_t chain[32], h[32], k[32], shared[32], tau[32], check[16];
  if (len != RESPONSE_SIZE) return E_MALFORMED;
  mac(check, t->mac1_self, m, 60);
  if (CRYPTO_memcmp(check, m + 60, 16)) return E_MAC1;
  if (!t->hs_sent || get32(m + 8) != t->hs_local) return E_NO_HANDSHAKE;
  memcpy(chain, t->hs_chain, 32);
  memcpy(h, t->hs_hash, 32);
  kdf(chain, NULL, NULL, chain, m + 12, 32);
  hash(h, h, 32, m + 12, 32);
  if (!dh(shared, t->hs_eph, m + 12)) return E_AUTH;
  kdf(chain, NULL, NULL, chain, shared, 32);
  dh(shared, t->priv, m + 12);
  kdf(chain, NULL, NULL, chain, shared, 32);
  kdf(chain, tau, k, chain, t->psk, 32);
  hash(h, h, 32, tau, 32);
  if (!aead(0, check, k, 0, m + 44, 16, h, 32)) return E_AUTH;
  t->prev = t->cur;
  new_session(&t->cur, t->hs_local, get32(m + 4), chain, 1);
  t->hs_sent = t->hs_started = 0;
  t->last_handshake = now_ms();
  OPENSSL_cleanse(t->hs_eph, 32);
  return 0;
}

/* Returns 1 when the counter was seen or is too old for the window; mark records it. */
static int replayed(session_t *s, uint64_t counter, int mark) {
  uint64_t *word = &s->window[(counter / 64) % WINDOW_WORDS], bit = 1ULL << (counter % 64);
  if (counter + WINDOW_WORDS * 64 - 64 < s->top) return 1;
  if (counter >= s->top) {
    if (mark) {
      uint64_t from = s->top ? (s->top - 1) / 64 + 1 : 0;
      for (uint64_t i = from; i <= counter / 64 && i < from + WINDOW_WORDS; i++) s->window[i % WINDOW_WORDS] = 0;
      s->top = counter + 1;
    }
  } else if (*word & bit) {
    return 1;
  }
  if (mark) {
    *word |= bit;
    s->received++;
  }
  return 0;
}

/* Transport data: the packet padded to 16 bytes, sealed under the current session. */
static int seal(tunnel_t *t, const uint8_t *packet, size_t len, uint8_t **out, size_t *out_len) {
  session_t *s = &t->cur;
  int64_t now = now_ms();
  if (!s->local || now - s->created >= REJECT_AFTER_TIME || s->send_counter >= REJECT_AFTER_MESSAGES) return E_NO_SESSION;
  size_t padded = (len + 15) & ~(size_t)15;
  uint8_t *plain = calloc(1, padded + 1);
  *out = calloc(1, DATA_HEADER + padded + TAG_SIZE);
  if (len) memcpy(plain, packet, len);
  (*out)[0] = 4;
  put32(*out + 4, s->remote);
  for (int i = 0; i < 8; i++) (*out)[8 + i] = (uint8_t)(s->send_counter >> (8 * i));
  aead(1, *out + DATA_HEADER, s->send_key, s->send_counter++, plain, padded, NULL, 0);
  free(plain);
  *out_len = DATA_HEADER + padded + TAG_SIZE;
  t->tx += *out_len;
  t->last_sent = now;
  t->received_unanswered = 0;
  if (len && !t->sent_unanswered) t->sent_unanswered = now;
  return 0;
}

static int open_data(tunnel_t *t, const uint8_t *m, size_t len, uint8_t *out, size_t *out_len) {
  if (len < DATA_HEADER + TAG_SIZE) return E_MALFORMED;
  uint32_t index = get32(m + 4);
  session_t *s = index == t->cur.local ? &t->cur : index == t->prev.local ? &t->prev : index == t->next.local ? &t->next : NULL;
  int64_t now = now_ms();
  if (!index || !s || now - s->created >= REJECT_AFTER_TIME) return E_NO_SESSION;
  uint64_t counter = get64(m + 8);
  if (counter >= REJECT_AFTER_MESSAGES || replayed(s, counter, 0)) return E_REPLAY;
  if (!aead(0, out, s->recv_key, counter, m + DATA_HEADER, len - DATA_HEADER, NULL, 0)) return E_AUTH;
  if (replayed(s, counter, 1)) return E_REPLAY;
  if (s == &t->next) {
    t->prev = t->cur;
    t->cur = t->next;
    memset(&t->next, 0, sizeof t->next);
  }
  t->rx += len;
  t->sent_unanswered = 0;
  size_t n = len - DATA_HEADER - TAG_SIZE, ip = 0;
  if (n) {
    /* Trim the padding to the IP packet's own length */
    if (out[0] >> 4 == 4 && n >= 20) ip = (size_t)out[2] << 8 | out[3];
    else if (out[0] >> 4 == 6 && n >= 40) ip = 40 + ((size_t)out[4] << 8 | out[5]);
    if (!ip || ip > n) return E_MALFORMED;
    if (!t->received_unanswered) t->received_unanswered = now;
  }
  *out_len = ip;
  return 0;
}

/* -- JNI glue -- */

static const char *error_text(int code) {
  switch (code) {
  case E_KEY: return "invalid key";
  case E_AUTH: return "authentication failed";
  case E_PEER: return "unknown peer static key";
  case E_TIMESTAMP: return "handshake timestamp not newer than the last";
  case E_NO_SESSION: return "no valid session";
  case E_NO_HANDSHAKE: return "no handshake awaits this response";
  case E_MALFORMED: return "malformed packet";
  case E_MAC1: return "bad mac1";
  case E_REPLAY: return "replayed counter";
  case E_FLOOD: return "too many handshake initiations";
  default: return "cookie reply: the peer is under load";
  }
}

static void throw_msg(JNIEnv *env, const char *cls, const char *msg) {
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static void throw_wg(JNIEnv *env, int code) {
  char msg[96];
  snprintf(msg, sizeof msg, "[WG_ERROR:%d] %s", code, error_text(code));
  throw_msg(env, "java/lang/IllegalStateException", msg);
}

/* Finds the tunnel and keeps the lock; on NULL the lock is released and "not found" thrown. */
static tunnel_t *lock_tunnel(JNIEnv *env, jlong id) {
  pthread_mutex_lock(&lock);
  for (int i = 0; i < MAX_TUNNELS; i++)
    if (tunnels[i] && tunnels[i]->id == id) return tunnels[i];
  pthread_mutex_unlock(&lock);
  char msg[64];
  snprintf(msg, sizeof msg, "Tunnel %lld not found", (long long)id);
  throw_msg(env, "java/lang/IllegalArgumentException", msg);
  return NULL;
}

static jbyteArray bytes(JNIEnv *env, const uint8_t *data, size_t len) {
  jbyteArray a = (*env)->NewByteArray(env, (jsize)len);
  if (len) (*env)->SetByteArrayRegion(env, a, 0, (jsize)len, (const jbyte *)data);
  return a;
}

static uint8_t *copy_bytes(JNIEnv *env, jbyteArray a, size_t *len) {
  *len = (size_t)(*env)->GetArrayLength(env, a);
  uint8_t *buf = malloc(*len + 1);
  (*env)->GetByteArrayRegion(env, a, 0, (jsize)*len, (jbyte *)buf);
  return buf;
}

/* A new HashMap or ArrayList, by its no-argument constructor */
static jobject new_object(JNIEnv *env, const char *cls) {
  jclass c = (*env)->FindClass(env, cls);
  return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static jobject box(JNIEnv *env, const char *cls, const char *sig, ...) {
  jclass c = (*env)->FindClass(env, cls);
  va_list args;
  va_start(args, sig);
  jobject o = (*env)->CallStaticObjectMethodV(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", sig), args);
  va_end(args);
  return o;
}

static void map_put(JNIEnv *env, jobject map, const char *key, jobject value) {
  jmethodID put = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, map), "put",
                                      "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
  (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, key), value);
}

static char *utf(JNIEnv *env, jstring s) {
  if (!s) return NULL;
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *copy = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return copy;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_expo_modules_nativehelper_wireguard_WireGuardJni_##name

JNI(jobject, nativeGenerateKeypair)(JNIEnv *env, jclass cls) {
  uint8_t priv[32], pub[32];
  char b64[45];
  jobject map = new_object(env, "java/util/HashMap");
  generate_key(priv);
  public_key(pub, priv);
  encode_key(b64, priv);
  map_put(env, map, "privateKey", (*env)->NewStringUTF(env, b64));
  encode_key(b64, pub);
  map_put(env, map, "publicKey", (*env)->NewStringUTF(env, b64));
  OPENSSL_cleanse(priv, 32);
  return map;
}

JNI(jstring, nativeDerivePublicKey)(JNIEnv *env, jclass cls, jstring private_key) {
  uint8_t priv[32], pub[32];
  char *s = utf(env, private_key), b64[45];
  int ok = decode_key(priv, s);
  free(s);
  if (!ok) {
    throw_wg(env, E_KEY);
    return NULL;
  }
  public_key(pub, priv);
  encode_key(b64, pub);
  return (*env)->NewStringUTF(env, b64);
}

JNI(jlong, nativeCreateTunnel)(JNIEnv *env, jclass cls, jstring private_key, jstring peer_key,
                               jstring preshared_key, jstring endpoint, jint keepalive) {
  tunnel_t *t = calloc(1, sizeof *t);
  char *priv = utf(env, private_key), *peer = utf(env, peer_key), *psk = utf(env, preshared_key), *ep = utf(env, endpoint);
  int ok = decode_key(t->priv, priv) && decode_key(t->peer, peer) && (!psk || !*psk || decode_key(t->psk, psk));
  t->can_initiate = ep && *ep;
  free(priv), free(peer), free(psk), free(ep);
  if (ok) public_key(t->pub, t->priv);
  if (!ok || !dh(t->static_dh, t->priv, t->peer)) {
    free(t);
    throw_wg(env, E_KEY);
    return 0;
  }
  t->keepalive_ms = keepalive > 0 ? (int64_t)keepalive * 1000 : 0;
  hash(t->mac1_peer, LABEL_MAC1, 8, t->peer, 32);
  hash(t->mac1_self, LABEL_MAC1, 8, t->pub, 32);
  pthread_mutex_lock(&lock);
  for (int i = 0; i < MAX_TUNNELS; i++) {
    if (!tunnels[i]) {
      tunnels[i] = t;
      t->id = next_id++;
      pthread_mutex_unlock(&lock);
      return t->id;
    }
  }
  pthread_mutex_unlock(&lock);
  free(t);
  throw_msg(env, "java/lang/IllegalStateException", "Too many tunnels");
  return 0;
}

JNI(void, nativeDestroyTunnel)(JNIEnv *env, jclass cls, jlong id) {
  tunnel_t *t = lock_tunnel(env, id);
  if (!t) return;
  for (int i = 0; i < MAX_TUNNELS; i++)
    if (tunnels[i] == t) tunnels[i] = NULL;
  pthread_mutex_unlock(&lock);
  OPENSSL_cleanse(t, sizeof *t);
  free(t);
}

JNI(jbyteArray, nativeEncryptPacket)(JNIEnv *env, jclass cls, jlong id, jbyteArray packet) {
  size_t len, out_len;
  uint8_t *in = copy_bytes(env, packet, &len), *out = NULL;
  tunnel_t *t = lock_tunnel(env, id);
  int err = t ? seal(t, in, len, &out, &out_len) : 0;
  if (t) pthread_mutex_unlock(&lock);
  free(in);
  if (err) throw_wg(env, err);
  jbyteArray result = out ? bytes(env, out, out_len) : NULL;
  free(out);
  return result;
}

/* Returns [decrypted IP packet, packet to send back]; either may be empty. */
JNI(jobjectArray, nativeDecryptPacket)(JNIEnv *env, jclass cls, jlong id, jbyteArray packet) {
  size_t len, plain_len = 0, reply_len = 0;
  uint8_t *in = copy_bytes(env, packet, &len), *plain = malloc(len + 1), *reply = NULL;
  tunnel_t *t = lock_tunnel(env, id);
  int err = 0;
  if (t) {
    if (len < 4 || in[1] || in[2] || in[3]) err = E_MALFORMED;
    else switch (in[0]) {
    case 1:
      reply = malloc(RESPONSE_SIZE);
      if (!(err = consume_initiation(t, in, len, reply))) reply_len = RESPONSE_SIZE;
      break;
    case 2:
      if (!(err = consume_response(t, in, len))) err = seal(t, NULL, 0, &reply, &reply_len);
      break;
    case 3: err = E_COOKIE; break;
    case 4: err = open_data(t, in, len, plain, &plain_len); break;
    default: err = E_MALFORMED;
    }
    pthread_mutex_unlock(&lock);
  }
  jobjectArray result = NULL;
  if (err) throw_wg(env, err);
  else if (t) {
    result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "[B"), NULL);
    (*env)->SetObjectArrayElement(env, result, 0, bytes(env, plain, plain_len));
    (*env)->SetObjectArrayElement(env, result, 1, bytes(env, reply, reply_len));
  }
  free(in), free(plain), free(reply);
  return result;
}

/* A new initiation when one is due, else a keepalive when due, else null. */
JNI(jbyteArray, nativeUpdateTimers)(JNIEnv *env, jclass cls, jlong id) {
  uint8_t *out = NULL;
  size_t out_len = 0;
  tunnel_t *t = lock_tunnel(env, id);
  if (!t) return NULL;
  int64_t now = now_ms();
  session_t *s = &t->cur;
  int live = s->local && now - s->created < REJECT_AFTER_TIME;
  int due = 0;
  if (t->can_initiate) {
    if (t->hs_sent) due = now - t->hs_sent >= REKEY_TIMEOUT && now - t->hs_started < REKEY_ATTEMPT_TIME;
    else due = !live || (s->initiator && now - s->created >= REKEY_AFTER_TIME) ||
               (t->sent_unanswered && now - t->sent_unanswered >= KEEPALIVE_TIMEOUT + REKEY_TIMEOUT);
  }
  if (due) {
    t->sent_unanswered = 0;
    out = malloc(out_len = INITIATION_SIZE);
    create_initiation(t, out);
  } else if (live && ((t->keepalive_ms && now - t->last_sent >= t->keepalive_ms) ||
                      (t->received_unanswered && now - t->received_unanswered >= KEEPALIVE_TIMEOUT))) {
    seal(t, NULL, 0, &out, &out_len);
  }
  pthread_mutex_unlock(&lock);
  jbyteArray result = out ? bytes(env, out, out_len) : NULL;
  free(out);
  return result;
}

JNI(jbyteArray, nativeInitiateHandshake)(JNIEnv *env, jclass cls, jlong id) {
  uint8_t m[INITIATION_SIZE];
  tunnel_t *t = lock_tunnel(env, id);
  if (!t) return NULL;
  create_initiation(t, m);
  pthread_mutex_unlock(&lock);
  return bytes(env, m, sizeof m);
}

JNI(jobject, nativeGetStats)(JNIEnv *env, jclass cls, jlong id) {
  tunnel_t *t = lock_tunnel(env, id);
  if (!t) return NULL;
  uint64_t tx = t->tx, rx = t->rx, top = t->cur.top, received = t->cur.received;
  int64_t since = t->last_handshake ? now_ms() - t->last_handshake : -1;
  pthread_mutex_unlock(&lock);
  jobject map = new_object(env, "java/util/HashMap");
  map_put(env, map, "txBytes", box(env, "java/lang/Long", "(J)Ljava/lang/Long;", (jlong)tx));
  map_put(env, map, "rxBytes", box(env, "java/lang/Long", "(J)Ljava/lang/Long;", (jlong)rx));
  map_put(env, map, "timeSinceHandshakeMs", box(env, "java/lang/Long", "(J)Ljava/lang/Long;", (jlong)since));
  map_put(env, map, "packetLossRatio", box(env, "java/lang/Float", "(F)Ljava/lang/Float;",
                                           (double)(top ? (float)(top - received) / (float)top : 0.0f)));
  return map;
}

/* True once handshakes have gone unanswered for REKEY_ATTEMPT_TIME. */
JNI(jboolean, nativeIsExpired)(JNIEnv *env, jclass cls, jlong id) {
  tunnel_t *t = lock_tunnel(env, id);
  if (!t) return JNI_FALSE;
  int expired = t->hs_sent && now_ms() - t->hs_started >= REKEY_ATTEMPT_TIME;
  pthread_mutex_unlock(&lock);
  return expired ? JNI_TRUE : JNI_FALSE;
}

/* -- Serialization -- */

static jobject to_java(JNIEnv *env, const cJSON *item) {
  if (cJSON_IsString(item)) return (*env)->NewStringUTF(env, item->valuestring);
  if (cJSON_IsBool(item)) return box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", cJSON_IsTrue(item) ? JNI_TRUE : JNI_FALSE);
  if (cJSON_IsNumber(item)) {
    double d = item->valuedouble;
    return d == (double)(jlong)d ? box(env, "java/lang/Long", "(J)Ljava/lang/Long;", (jlong)d)
                                 : box(env, "java/lang/Double", "(D)Ljava/lang/Double;", d);
  }
  if (cJSON_IsArray(item)) {
    jobject list = new_object(env, "java/util/ArrayList");
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    const cJSON *e;
    cJSON_ArrayForEach(e, item) (*env)->CallBooleanMethod(env, list, add, to_java(env, e));
    return list;
  }
  if (cJSON_IsObject(item)) {
    jobject map = new_object(env, "java/util/HashMap");
    const cJSON *e;
    cJSON_ArrayForEach(e, item) map_put(env, map, e->string, to_java(env, e));
    return map;
  }
  return NULL;
}

/* The config JSON's fields as a Map; its keys must be base64 X25519 keys. */
JNI(jobject, nativeParseConfig)(JNIEnv *env, jclass cls, jstring config_json) {
  static const char *keys[] = {"privateKey", "publicKey", "presharedKey"};
  uint8_t key[32];
  char *s = utf(env, config_json);
  cJSON *json = s ? cJSON_Parse(s) : NULL;
  free(s);
  if (!cJSON_IsObject(json)) {
    cJSON_Delete(json);
    throw_msg(env, "java/lang/IllegalArgumentException", "[WG_ERROR:4001] invalid config JSON");
    return NULL;
  }
  for (int i = 0; i < 3; i++) {
    const cJSON *k = cJSON_GetObjectItemCaseSensitive(json, keys[i]);
    if (k && !(cJSON_IsString(k) && ((i == 2 && !*k->valuestring) || decode_key(key, k->valuestring)))) {
      cJSON_Delete(json);
      throw_wg(env, E_KEY);
      return NULL;
    }
  }
  jobject map = to_java(env, json);
  cJSON_Delete(json);
  return map;
}

static void ini_line(FILE *f, const cJSON *json, const char *field, const char *name) {
  const cJSON *v = cJSON_GetObjectItemCaseSensitive(json, field), *e;
  if (cJSON_IsString(v) && *v->valuestring) fprintf(f, "%s = %s\n", name, v->valuestring);
  else if (cJSON_IsNumber(v) && v->valuedouble > 0) fprintf(f, "%s = %.0f\n", name, v->valuedouble);
  else if (cJSON_IsArray(v) && cJSON_GetArraySize(v) > 0) {
    fprintf(f, "%s = ", name);
    cJSON_ArrayForEach(e, v) if (cJSON_IsString(e)) fprintf(f, "%s%s", e == v->child ? "" : ", ", e->valuestring);
    fputc('\n', f);
  }
}

/* The config JSON as WireGuard's INI text; null when the JSON is invalid. */
JNI(jstring, nativeSerializeConfig)(JNIEnv *env, jclass cls, jstring config_json) {
  char *s = utf(env, config_json), *text = NULL;
  size_t size;
  cJSON *json = s ? cJSON_Parse(s) : NULL;
  free(s);
  if (!cJSON_IsObject(json)) {
    cJSON_Delete(json);
    return NULL;
  }
  FILE *f = open_memstream(&text, &size);
  fputs("[Interface]\n", f);
  ini_line(f, json, "privateKey", "PrivateKey");
  ini_line(f, json, "address", "Address");
  ini_line(f, json, "dns", "DNS");
  ini_line(f, json, "mtu", "MTU");
  fputs("\n[Peer]\n", f);
  ini_line(f, json, "publicKey", "PublicKey");
  ini_line(f, json, "presharedKey", "PresharedKey");
  ini_line(f, json, "endpoint", "Endpoint");
  ini_line(f, json, "allowedIps", "AllowedIPs");
  ini_line(f, json, "persistentKeepalive", "PersistentKeepalive");
  fclose(f);
  cJSON_Delete(json);
  jstring result = (*env)->NewStringUTF(env, text);
  free(text);
  return result;
}

JNI(jstring, nativeSerializeStatus)(JNIEnv *env, jclass cls, jint state, jstring error, jlong connected_at,
                                    jstring endpoint, jlong last_handshake) {
  char *err = utf(env, error), *ep = utf(env, endpoint);
  cJSON *json = cJSON_CreateObject();
  cJSON_AddNumberToObject(json, "state", state);
  cJSON_AddItemToObject(json, "error", err ? cJSON_CreateString(err) : cJSON_CreateNull());
  cJSON_AddNumberToObject(json, "connectedAt", (double)connected_at);
  cJSON_AddItemToObject(json, "endpoint", ep ? cJSON_CreateString(ep) : cJSON_CreateNull());
  cJSON_AddNumberToObject(json, "lastHandshake", (double)last_handshake);
  char *text = cJSON_PrintUnformatted(json);
  jstring result = (*env)->NewStringUTF(env, text);
  free(err), free(ep), cJSON_free(text);
  cJSON_Delete(json);
  return result;
}
