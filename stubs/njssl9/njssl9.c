/*
 * Stand-in for njssl9, the native SSL library that oracle.security.ssl loads, which cannot be had
 * here. It does the real TLS work through OpenSSL; the bytes travel through the callbacks
 * OracleSSLSocketTable.read/write of the socket's number. OpenSSL offers nothing older than
 * TLS 1.0: the SSL 2 and 3 version codes (2, 768, 100, 101) negotiate TLS 1.0 to 1.2, and 0 any
 * TLS version. Without a wallet (setDHParam) the two sides agree on an anonymous DH suite, so TLS
 * stays at 1.2 at most and OpenSSL's security level at 0. Cipher suites are named as
 * OracleSSLCipherSuite gives them: SSL_ and the standard name after its TLS_.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/err.h>
#include <openssl/pkcs12.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>

#define ALL_CIPHERS "ALL:+aNULL"

typedef struct {
  SSL_CTX *ctx;
  SSL *ssl;
  int fd;                  /* the socket's number in OracleSSLSocketTable */
  int server;
  int need_client_auth;
  int check_trust;         /* judge the peer's chain with the socket's checkTrustedCertChain */
  char cipher_list[8192];  /* the TLS 1.2 and older suites, in OpenSSL's names */
  JNIEnv *env;             /* during startHandshake: the thread and the socket to call back */
  jobject socket;
} njssl;

static JavaVM *jvm;
static jclass table_class, bytes_class, string_class;
static jmethodID table_read, table_write;
static BIO_METHOD *bio_method;
static SSL_CTX *all_ctx;   /* every suite that the library offers, to look names up in */

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/* OpenSSL's reason for the last failure, or the given text when it has none. */
static void throw_ssl(JNIEnv *env, const char *cls, const char *what)
{
  char msg[512];
  unsigned long e = ERR_get_error();
  if (e)
    ERR_error_string_n(e, msg, sizeof msg);
  else
    snprintf(msg, sizeof msg, "%s", what);
  ERR_clear_error();
  throw_new(env, cls, msg);
}

static njssl *get(JNIEnv *env, jbyteArray ctx)
{
  njssl *s = NULL;
  if (ctx != NULL)
    (*env)->GetByteArrayRegion(env, ctx, 0, sizeof s, (jbyte *) &s);
  if (s == NULL)
    throw_new(env, "javax/net/ssl/SSLException", "No SSL context");
  return s;
}

static JNIEnv *this_env(void)
{
  JNIEnv *env;
  (*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6);
  return env;
}

/* The BIO under each SSL: reads and writes the socket's raw streams through the table. */
static int bio_read(BIO *b, char *buf, int len)
{
  njssl *s = BIO_get_data(b);
  JNIEnv *env = this_env();
  jbyteArray arr = (*env)->NewByteArray(env, len);
  jint n = (*env)->CallStaticIntMethod(env, table_class, table_read, s->fd, arr, 0, len);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    n = -1;
  } else if (n > 0)
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) buf);
  else
    n = 0;
  (*env)->DeleteLocalRef(env, arr);
  return n;
}

static int bio_write(BIO *b, const char *buf, int len)
{
  njssl *s = BIO_get_data(b);
  JNIEnv *env = this_env();
  jbyteArray arr = (*env)->NewByteArray(env, len);
  (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) buf);
  (*env)->CallStaticVoidMethod(env, table_class, table_write, s->fd, arr, 0, len);
  (*env)->DeleteLocalRef(env, arr);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    return -1;
  }
  return len;
}

static long bio_ctrl(BIO *b, int cmd, long num, void *ptr)
{
  return cmd == BIO_CTRL_FLUSH;
}

static int bio_create(BIO *b)
{
  BIO_set_init(b, 1);
  return 1;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
  JNIEnv *env;
  jvm = vm;
  (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
  table_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "oracle/security/ssl/OracleSSLSocketTable"));
  bytes_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "[B"));
  string_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
  table_read = (*env)->GetStaticMethodID(env, table_class, "read", "(I[BII)I");
  table_write = (*env)->GetStaticMethodID(env, table_class, "write", "(I[BII)V");
  bio_method = BIO_meth_new(BIO_get_new_index() | BIO_TYPE_SOURCE_SINK, "OracleSSLSocketTable");
  BIO_meth_set_read(bio_method, bio_read);
  BIO_meth_set_write(bio_method, bio_write);
  BIO_meth_set_ctrl(bio_method, bio_ctrl);
  BIO_meth_set_create(bio_method, bio_create);
  all_ctx = SSL_CTX_new(TLS_method());
  SSL_CTX_set_cipher_list(all_ctx, ALL_CIPHERS);
  return JNI_VERSION_1_6;
}

/* The name of a suite as OracleSSLCipherSuite gives it, or NULL. */
static jstring suite_name(JNIEnv *env, const SSL_CIPHER *c)
{
  char name[128];
  const char *std = c ? SSL_CIPHER_standard_name(c) : NULL;
  if (std == NULL || strncmp(std, "TLS_", 4) != 0)
    return NULL;
  snprintf(name, sizeof name, "SSL_%s", std + 4);
  return (*env)->NewStringUTF(env, name);
}

static jbyteArray der_bytes(JNIEnv *env, X509 *x)
{
  unsigned char *der = NULL;
  int len = i2d_X509(x, &der);
  jbyteArray arr = (*env)->NewByteArray(env, len);
  (*env)->SetByteArrayRegion(env, arr, 0, len, (jbyte *) der);
  OPENSSL_free(der);
  return arr;
}

static X509 *to_x509(JNIEnv *env, jbyteArray der)
{
  jsize len = (*env)->GetArrayLength(env, der);
  jbyte *bytes = (*env)->GetByteArrayElements(env, der, NULL);
  const unsigned char *p = (const unsigned char *) bytes;
  X509 *x = d2i_X509(NULL, &p, len);
  (*env)->ReleaseByteArrayElements(env, der, bytes, JNI_ABORT);
  return x;
}

/* Replaces OpenSSL's chain check when trust points are set: the socket's checkTrustedCertChain
 * judges the chain that the peer sent, root first, and any answer but 0 fails the handshake. */
static int verify_chain(X509_STORE_CTX *store, void *arg)
{
  njssl *s = arg;
  STACK_OF(X509) *chain = X509_STORE_CTX_get0_untrusted(store);
  int n = chain ? sk_X509_num(chain) : 0, i;
  JNIEnv *env = s->env;
  jobjectArray certs;
  jint rc;
  if (!s->check_trust)
    return 1;
  if (env == NULL || n == 0)
    return 0;
  certs = (*env)->NewObjectArray(env, n, bytes_class, NULL);
  for (i = 0; i < n; i++)
    (*env)->SetObjectArrayElement(env, certs, i, der_bytes(env, sk_X509_value(chain, n - 1 - i)));
  rc = (*env)->CallIntMethod(env, s->socket,
      (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s->socket), "checkTrustedCertChain", "([[B)I"), certs);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    rc = -1;
  }
  if (rc != 0) {
    X509_STORE_CTX_set_error(store, X509_V_ERR_CERT_UNTRUSTED);
    return 0;
  }
  return 1;
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_initSSLContextNative(
    JNIEnv *env, jobject self, jbyteArray address, jint port, jobject impl, jint fd)
{
  njssl *s = calloc(1, sizeof *s);
  jbyteArray ptr = (*env)->NewByteArray(env, sizeof s);
  BIO *bio;
  s->fd = fd;
  strcpy(s->cipher_list, ALL_CIPHERS);
  s->ctx = SSL_CTX_new(TLS_method());
  SSL_CTX_set_min_proto_version(s->ctx, TLS1_VERSION);
  SSL_CTX_set_options(s->ctx, SSL_OP_IGNORE_UNEXPECTED_EOF);
  SSL_CTX_set_cipher_list(s->ctx, s->cipher_list);
  SSL_CTX_set_cert_verify_callback(s->ctx, verify_chain, s);
  s->ssl = SSL_new(s->ctx);
  bio = BIO_new(bio_method);
  BIO_set_data(bio, s);
  SSL_set_bio(s->ssl, bio, bio);
  SSL_set_connect_state(s->ssl);
  (*env)->SetByteArrayRegion(env, ptr, 0, sizeof s, (jbyte *) &s);
  (*env)->SetObjectField(env, impl, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, impl), "ssl_context", "[B"), ptr);
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_freeSSLContext(JNIEnv *env, jobject self, jbyteArray ctx)
{
  njssl *s = get(env, ctx);
  if (s == NULL)
    return;
  SSL_free(s->ssl);
  SSL_CTX_free(s->ctx);
  free(s);
}

JNIEXPORT jboolean JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_nativeIsDomesticLib(JNIEnv *env, jclass cls)
{
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setUseServerMode(JNIEnv *env, jobject self, jbyteArray ctx)
{
  njssl *s = get(env, ctx);
  if (s == NULL)
    return;
  s->server = 1;
  SSL_set_accept_state(s->ssl);
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setNeedClientAuth(
    JNIEnv *env, jobject self, jbyteArray ctx, jboolean need)
{
  njssl *s = get(env, ctx);
  if (s != NULL)
    s->need_client_auth = need;
}

/* Enables exactly the named suites: TLS 1.3 ones as ciphersuites, the older ones as the list. */
JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setCipherList(
    JNIEnv *env, jobject self, jbyteArray ctx, jobjectArray names)
{
  njssl *s = get(env, ctx);
  STACK_OF(SSL_CIPHER) *all = SSL_CTX_get_ciphers(all_ctx);
  char list[sizeof s->cipher_list] = "", suites[1024] = "", name[128];
  jsize n = names ? (*env)->GetArrayLength(env, names) : 0, i;
  int j;
  if (s == NULL)
    return;
  for (i = 0; i < n; i++) {
    jbyteArray b = (*env)->GetObjectArrayElement(env, names, i);
    jsize len = (*env)->GetArrayLength(env, b);
    if (len < 4 || len >= (jsize) sizeof name)
      continue;
    strcpy(name, "TLS_");
    (*env)->GetByteArrayRegion(env, b, 4, len - 4, (jbyte *) name + 4);
    name[len] = 0;
    for (j = 0; j < sk_SSL_CIPHER_num(all); j++) {
      const SSL_CIPHER *c = sk_SSL_CIPHER_value(all, j);
      if (strcmp(SSL_CIPHER_standard_name(c), name) == 0) {
        char *to = strcmp(SSL_CIPHER_get_version(c), "TLSv1.3") == 0 ? suites : list;
        size_t size = to == suites ? sizeof suites : sizeof list;
        if (strlen(to) + strlen(SSL_CIPHER_get_name(c)) + 2 < size) {
          if (*to)
            strcat(to, ":");
          strcat(to, SSL_CIPHER_get_name(c));
        }
      }
    }
  }
  if (*list) {
    strcpy(s->cipher_list, list);
    SSL_set_cipher_list(s->ssl, list);
  }
  SSL_set_ciphersuites(s->ssl, suites);
}

JNIEXPORT jobjectArray JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_getEnabledCipherSuites(
    JNIEnv *env, jobject self, jbyteArray ctx)
{
  njssl *s = get(env, ctx);
  STACK_OF(SSL_CIPHER) *ciphers;
  jobjectArray out;
  int i, n = 0;
  if (s == NULL)
    return NULL;
  ciphers = SSL_get_ciphers(s->ssl);
  out = (*env)->NewObjectArray(env, sk_SSL_CIPHER_num(ciphers), string_class, NULL);
  for (i = 0; i < sk_SSL_CIPHER_num(ciphers); i++) {
    jstring name = suite_name(env, sk_SSL_CIPHER_value(ciphers, i));
    if (name != NULL)
      (*env)->SetObjectArrayElement(env, out, n++, name);
  }
  if (n < sk_SSL_CIPHER_num(ciphers)) {
    jobjectArray all = out;
    out = (*env)->NewObjectArray(env, n, string_class, NULL);
    for (i = 0; i < n; i++)
      (*env)->SetObjectArrayElement(env, out, i, (*env)->GetObjectArrayElement(env, all, i));
  }
  return out;
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setSSLProtocolVersion(
    JNIEnv *env, jobject self, jbyteArray ctx, jint version)
{
  njssl *s = get(env, ctx);
  if (s != NULL)
    SSL_set_max_proto_version(s->ssl, version == 0 ? 0 : TLS1_2_VERSION);
}

JNIEXPORT jobjectArray JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_addCertList(
    JNIEnv *env, jobject self, jbyteArray ctx, jobjectArray list, jbyteArray cert)
{
  jsize n = list ? (*env)->GetArrayLength(env, list) : 0, i;
  jobjectArray out = (*env)->NewObjectArray(env, n + 1, bytes_class, NULL);
  for (i = 0; i < n; i++)
    (*env)->SetObjectArrayElement(env, out, i, (*env)->GetObjectArrayElement(env, list, i));
  (*env)->SetObjectArrayElement(env, out, n, cert);
  return out;
}

/* The trust points themselves are judged on the Java side (checkTrustedCertChain). */
JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setTrustpoints(
    JNIEnv *env, jobject self, jbyteArray ctx, jobjectArray certs)
{
  njssl *s = get(env, ctx);
  if (s != NULL)
    s->check_trust = 1;
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setCheckTrustPoints(
    JNIEnv *env, jobject self, jbyteArray ctx, jboolean check)
{
  njssl *s = get(env, ctx);
  if (s != NULL)
    s->check_trust = check;
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setDHParam(JNIEnv *env, jobject self, jbyteArray ctx)
{
  njssl *s = get(env, ctx);
  if (s == NULL)
    return;
  SSL_set_dh_auto(s->ssl, 1);
  SSL_set_security_level(s->ssl, 0);
  if (SSL_get_max_proto_version(s->ssl) == 0 || SSL_get_max_proto_version(s->ssl) > TLS1_2_VERSION)
    SSL_set_max_proto_version(s->ssl, TLS1_2_VERSION);
}

/* chain[first] is the own certificate; with ncerts set, the others go with it as its chain. */
JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setCertificate(
    JNIEnv *env, jobject self, jbyteArray ctx, jobjectArray chain, jint first, jint ncerts)
{
  njssl *s = get(env, ctx);
  jsize n, i;
  X509 *own;
  if (s == NULL)
    return;
  n = (*env)->GetArrayLength(env, chain);
  own = to_x509(env, (*env)->GetObjectArrayElement(env, chain, first));
  if (own == NULL || SSL_use_certificate(s->ssl, own) != 1) {
    X509_free(own);
    throw_ssl(env, "javax/net/ssl/SSLException", "Bad certificate");
    return;
  }
  X509_free(own);
  for (i = 0; ncerts && i < n; i++) {
    X509 *x = i == first ? NULL : to_x509(env, (*env)->GetObjectArrayElement(env, chain, i));
    if (x != NULL)
      SSL_add0_chain_cert(s->ssl, x);
  }
}

/* The key as PKCS#8 DER, or encrypted PKCS#8 that the password opens. */
JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_setPrivateKey(
    JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray der, jstring password)
{
  njssl *s = get(env, ctx);
  jsize len;
  jbyte *bytes;
  const unsigned char *p;
  EVP_PKEY *key;
  if (s == NULL)
    return;
  len = (*env)->GetArrayLength(env, der);
  bytes = (*env)->GetByteArrayElements(env, der, NULL);
  p = (const unsigned char *) bytes;
  key = d2i_AutoPrivateKey(NULL, &p, len);
  if (key == NULL && password != NULL) {
    X509_SIG *sig;
    const char *pass = (*env)->GetStringUTFChars(env, password, NULL);
    p = (const unsigned char *) bytes;
    sig = d2i_X509_SIG(NULL, &p, len);
    if (sig != NULL) {
      PKCS8_PRIV_KEY_INFO *info = PKCS8_decrypt(sig, pass, strlen(pass));
      key = info ? EVP_PKCS82PKEY(info) : NULL;
      PKCS8_PRIV_KEY_INFO_free(info);
      X509_SIG_free(sig);
    }
    (*env)->ReleaseStringUTFChars(env, password, pass);
  }
  (*env)->ReleaseByteArrayElements(env, der, bytes, JNI_ABORT);
  if (key == NULL || SSL_use_PrivateKey(s->ssl, key) != 1)
    throw_ssl(env, "javax/net/ssl/SSLException", "Bad private key");
  EVP_PKEY_free(key);
}

JNIEXPORT void JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_startHandshake(JNIEnv *env, jobject self, jbyteArray ctx)
{
  njssl *s = get(env, ctx);
  int rc;
  if (s == NULL)
    return;
  ERR_clear_error();
  if (s->server)
    SSL_set_verify(s->ssl, s->need_client_auth ? SSL_VERIFY_PEER | SSL_VERIFY_FAIL_IF_NO_PEER_CERT : SSL_VERIFY_NONE, NULL);
  else if (s->check_trust) {
    /* a client that checks its peer takes no anonymous suite */
    char list[sizeof s->cipher_list + 8];
    snprintf(list, sizeof list, "%s:!aNULL", s->cipher_list);
    SSL_set_cipher_list(s->ssl, list);
    SSL_set_verify(s->ssl, SSL_VERIFY_PEER, NULL);
  }
  s->env = env;
  s->socket = self;
  rc = SSL_do_handshake(s->ssl);
  s->env = NULL;
  s->socket = NULL;
  if (rc != 1 && !(*env)->ExceptionCheck(env))
    throw_ssl(env, "javax/net/ssl/SSLException", "Handshake failed");
}

JNIEXPORT jint JNICALL Java_oracle_security_ssl_OracleSSLSocketImpl_sslDataAvailable(JNIEnv *env, jobject self, jbyteArray ctx)
{
  njssl *s = get(env, ctx);
  return s ? SSL_pending(s->ssl) : 0;
}

JNIEXPORT jint JNICALL Java_oracle_security_ssl_OracleSSLSocketInputStream_sslInputStreamRead(
    JNIEnv *env, jobject self, jbyteArray b, jint off, jint len, jbyteArray ctx, jobject impl)
{
  njssl *s = get(env, ctx);
  char buf[16384];
  int n, err;
  if (s == NULL || len <= 0)
    return 0;
  ERR_clear_error();
  n = SSL_read(s->ssl, buf, len < (jint) sizeof buf ? len : (int) sizeof buf);
  if (n > 0) {
    (*env)->SetByteArrayRegion(env, b, off, n, (jbyte *) buf);
    return n;
  }
  err = SSL_get_error(s->ssl, n);
  if (err == SSL_ERROR_ZERO_RETURN || (err == SSL_ERROR_SYSCALL && ERR_peek_error() == 0))
    throw_new(env, "java/io/EOFException", "Peer closed the connection");
  else
    throw_ssl(env, "java/io/IOException", "Read failed");
  return -1;
}

JNIEXPORT jint JNICALL Java_oracle_security_ssl_OracleSSLSocketOutputStream_sslOutputStreamWrite(
    JNIEnv *env, jobject self, jbyteArray b, jint off, jint len, jbyteArray ctx, jobject impl)
{
  njssl *s = get(env, ctx);
  char buf[16384];
  jint done = 0;
  if (s == NULL)
    return 0;
  ERR_clear_error();
  while (done < len) {
    int chunk = len - done < (jint) sizeof buf ? len - done : (int) sizeof buf, n;
    (*env)->GetByteArrayRegion(env, b, off + done, chunk, (jbyte *) buf);
    n = SSL_write(s->ssl, buf, chunk);
    if (n <= 0) {
      throw_ssl(env, "java/io/IOException", "Write failed");
      return -1;
    }
    done += n;
  }
  return done;
}

JNIEXPORT jstring JNICALL Java_oracle_security_ssl_OracleSSLSession_getNegotiatedCipherSuite(JNIEnv *env, jobject self, jbyteArray ctx)
{
  njssl *s = get(env, ctx);
  return s ? suite_name(env, SSL_get_current_cipher(s->ssl)) : NULL;
}

JNIEXPORT jstring JNICALL Java_oracle_security_ssl_OracleSSLSession_getNegotiatedVer(JNIEnv *env, jobject self, jbyteArray ctx)
{
  njssl *s = get(env, ctx);
  return s ? (*env)->NewStringUTF(env, SSL_get_version(s->ssl)) : NULL;
}

/* The peer's certificate number i (from 1, its own first); a server's chain from OpenSSL lacks
 * the client's own certificate. */
static X509 *peer_cert(njssl *s, int i)
{
  STACK_OF(X509) *chain = SSL_get_peer_cert_chain(s->ssl);
  if (s->server) {
    if (i == 1)
      return SSL_get0_peer_certificate(s->ssl);
    i--;
  }
  return chain && i >= 1 && i <= sk_X509_num(chain) ? sk_X509_value(chain, i - 1) : NULL;
}

JNIEXPORT jint JNICALL Java_oracle_security_ssl_OracleSSLSession_getNumOfPeerCerts(JNIEnv *env, jobject self, jbyteArray ctx)
{
  njssl *s = get(env, ctx);
  int n = 0;
  if (s == NULL) {
    (*env)->ExceptionClear(env);
    return 0;
  }
  while (peer_cert(s, n + 1) != NULL)
    n++;
  return n;
}

JNIEXPORT jbyteArray JNICALL Java_oracle_security_ssl_OracleSSLSession_getPeerCertChain(
    JNIEnv *env, jobject self, jbyteArray ctx, jint number)
{
  njssl *s = get(env, ctx);
  X509 *x;
  if (s == NULL)
    return NULL;
  x = peer_cert(s, number);
  if (x == NULL) {
    throw_new(env, "java/security/cert/CertificateException", "No such peer certificate");
    return NULL;
  }
  return der_bytes(env, x);
}
