/*
 * nativehttpsclient.c - native HTTPS POST for MyNativeHttpsClientModule.
 *
 * The device only speaks TLS 1.2 with TLS_RSA_WITH_AES_256_CBC_SHA256,
 * which Android dropped in API 29, so the request is made with OpenSSL here.
 * The device serves a self-signed certificate: the certificate is not verified.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <ctype.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#include <openssl/err.h>
#include <openssl/ssl.h>

/*
 * OpenSSL's name for TLS_RSA_WITH_AES_256_CBC_SHA256. The security level is pinned to 1
 * because level 3 and above forbid RSA key exchange (no forward secrecy).
 */
#define CIPHER_LIST "AES256-SHA256:@SECLEVEL=1"
#define IO_TIMEOUT_SECONDS 30

/* Split "https://host[:port][/path][?query]" into host, port and request target. */
static int parse_url(const char *url, char *host, size_t host_size,
                     char *port, size_t port_size, const char **target)
{
    const char *p, *end;
    size_t len;

    if (strncasecmp(url, "https://", 8) != 0)
        return -1;
    p = url + 8;
    if (*p == '[') {                            /* IPv6 literal */
        end = strchr(++p, ']');
        if (end == NULL)
            return -1;
        len = (size_t)(end - p);
        end++;
    } else {
        end = p + strcspn(p, ":/?#");
        len = (size_t)(end - p);
    }
    if (len == 0 || len >= host_size)
        return -1;
    memcpy(host, p, len);
    host[len] = '\0';

    strcpy(port, "443");
    if (*end == ':') {
        len = strspn(++end, "0123456789");
        if (len == 0 || len >= port_size || atoi(end) < 1 || atoi(end) > 65535)
            return -1;
        memcpy(port, end, len);
        port[len] = '\0';
        end += len;
    }
    if (*end != '\0' && *end != '/' && *end != '?')
        return -1;
    *target = end;                              /* "" or "?..." gets a leading "/" */
    return 0;
}

/* Open a TCP connection to host:port, trying each address getaddrinfo returns. */
static int connect_tcp(const char *host, const char *port)
{
    struct addrinfo hints, *res, *ai;
    struct timeval tv = { IO_TIMEOUT_SECONDS, 0 };
    int fd = -1;

    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0)
        return -1;
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
    }
    return fd;
}

/* Build the request; header lines are normalised to CRLF. Caller frees. */
static char *build_request(const char *host, const char *port, const char *target,
                           const char *header, const char *body)
{
    /* CRLF at most doubles the header; 256 covers the fixed lines (about 145 bytes). */
    size_t size = strlen(host) + strlen(target) + 2 * strlen(header) + strlen(body) + 256;
    char *req = malloc(size), *out;
    const char *line = header, *eol;
    int has_type = 0, ipv6;
    size_t len;

    if (req == NULL)
        return NULL;
    out = req + sprintf(req, "POST %s%s HTTP/1.1\r\n", *target == '/' ? "" : "/", target);
    while (*line != '\0') {
        eol = line + strcspn(line, "\n");
        len = (size_t)(eol - line);
        if (len > 0 && line[len - 1] == '\r')
            len--;
        if (len > 0) {
            if (strncasecmp(line, "Content-Type:", 13) == 0)
                has_type = 1;
            memcpy(out, line, len);
            out += len;
            *out++ = '\r';
            *out++ = '\n';
        }
        line = *eol == '\n' ? eol + 1 : eol;
    }
    if (!has_type)
        out += sprintf(out, "Content-Type: application/x-www-form-urlencoded\r\n");
    /* Host: IPv6 literals go back in brackets; the port only when it is not 443. */
    ipv6 = strchr(host, ':') != NULL;
    out += sprintf(out, "Host: %s%s%s", ipv6 ? "[" : "", host, ipv6 ? "]" : "");
    if (strcmp(port, "443") != 0)
        out += sprintf(out, ":%s", port);
    out += sprintf(out, "\r\n");
    out += sprintf(out, "Content-Length: %zu\r\nConnection: close\r\n\r\n%s",
                   strlen(body), body);
    return req;
}

/* Send the request over TLS 1.2 and return the response status code, or -1. */
static int https_post(const char *url, const char *header, const char *body)
{
    char host[256], port[8], line[512];
    const char *target;
    char *req = NULL;
    SSL_CTX *ctx = NULL;
    SSL *ssl = NULL;
    struct in6_addr addr;
    int fd = -1, status = -1, n, total = 0;

    if (parse_url(url, host, sizeof(host), port, sizeof(port), &target) != 0)
        return -1;
    if ((req = build_request(host, port, target, header, body)) == NULL)
        return -1;
    if ((fd = connect_tcp(host, port)) < 0)
        goto done;

    ctx = SSL_CTX_new(TLS_client_method());
    if (ctx == NULL
        || !SSL_CTX_set_min_proto_version(ctx, TLS1_2_VERSION)
        || !SSL_CTX_set_max_proto_version(ctx, TLS1_2_VERSION)
        || !SSL_CTX_set_cipher_list(ctx, CIPHER_LIST))
        goto done;
    SSL_CTX_set_verify(ctx, SSL_VERIFY_NONE, NULL);   /* self-signed device certificate */
    if ((ssl = SSL_new(ctx)) == NULL || !SSL_set_fd(ssl, fd))
        goto done;
    /* SNI carries host names only, never IP literals (RFC 6066). */
    if (inet_pton(AF_INET, host, &addr) != 1 && inet_pton(AF_INET6, host, &addr) != 1
        && !SSL_set_tlsext_host_name(ssl, host))
        goto done;
    if (SSL_connect(ssl) != 1 || SSL_write(ssl, req, (int)strlen(req)) <= 0)
        goto done;

    /* Read until the status line is complete: "HTTP/1.x NNN reason". */
    while (total < (int)sizeof(line) - 1 && memchr(line, '\n', (size_t)total) == NULL) {
        n = SSL_read(ssl, line + total, (int)sizeof(line) - 1 - total);
        if (n <= 0)
            break;
        total += n;
    }
    line[total] = '\0';
    if (total >= 12 && strncmp(line, "HTTP/1.", 7) == 0 && line[8] == ' '
        && isdigit((unsigned char)line[9]) && isdigit((unsigned char)line[10])
        && isdigit((unsigned char)line[11]))
        status = (line[9] - '0') * 100 + (line[10] - '0') * 10 + (line[11] - '0');
    SSL_shutdown(ssl);

done:
    SSL_free(ssl);
    SSL_CTX_free(ctx);
    if (fd >= 0)
        close(fd);
    free(req);
    ERR_clear_error();                          /* leave no errors on this thread */
    return status;
}

JNIEXPORT jint JNICALL
Java_global_nature_remo_MyNativeHttpsClientModule_nativePost(JNIEnv *env, jobject thiz,
                                                            jstring path, jstring header,
                                                            jstring query)
{
    const char *c_path, *c_header, *c_query;
    jint status = -1;

    (void)thiz;
    if (path == NULL || header == NULL || query == NULL)
        return -1;
    c_path = (*env)->GetStringUTFChars(env, path, NULL);
    c_header = (*env)->GetStringUTFChars(env, header, NULL);
    c_query = (*env)->GetStringUTFChars(env, query, NULL);
    if (c_path != NULL && c_header != NULL && c_query != NULL)
        status = https_post(c_path, c_header, c_query);
    if (c_path != NULL)
        (*env)->ReleaseStringUTFChars(env, path, c_path);
    if (c_header != NULL)
        (*env)->ReleaseStringUTFChars(env, header, c_header);
    if (c_query != NULL)
        (*env)->ReleaseStringUTFChars(env, query, c_query);
    return status;
}
