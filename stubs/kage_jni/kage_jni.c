/*
 * Stand-in for the absent native core libkage_jni, written from the callers in KageCore.java
 * (and the Java code that reaches its wrappers: LookEngine, LookCatalog, LutLab, FrameMath,
 * ProjectRender, PassportEngine). Only the natives that some Java code reaches are defined here;
 * the rest stay unresolved, so calling them would throw UnsatisfiedLinkError.
 *
 * Conventions used throughout: colours are sRGB-encoded doubles in 0..1; .cube data is red-fastest;
 * text output is plain ASCII (numbers are formatted and parsed without the C locale).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

/* ------------------------------------------------------------------ growable text buffer */
typedef struct { char *p; size_t n, cap; int bad; } Buf;

static void bput(Buf *b, const char *s, size_t n) {
    if (b->bad) return;
    if (b->n + n + 1 > b->cap) {
        size_t c = b->cap ? b->cap : 256;
        while (c < b->n + n + 1) c *= 2;
        char *q = realloc(b->p, c);
        if (!q) { b->bad = 1; return; }
        b->p = q; b->cap = c;
    }
    memcpy(b->p + b->n, s, n); b->n += n; b->p[b->n] = 0;
}
static void bstr(Buf *b, const char *s) { bput(b, s, strlen(s)); }

/* Fixed-point number with dec decimals, independent of the process locale. */
static void bnum(Buf *b, double v, int dec) {
    char t[64];
    unsigned long long P = 1;
    for (int i = 0; i < dec; i++) P *= 10;
    if (!isfinite(v)) v = 0;
    if (v > 1e9) v = 1e9;
    if (v < -1e9) v = -1e9;
    unsigned long long r = (unsigned long long)floor(fabs(v) * (double)P + 0.5);
    int k = snprintf(t, sizeof t, "%s%llu", (v < 0 && r) ? "-" : "", r / P);
    if (dec > 0) k += snprintf(t + k, sizeof t - k, ".%0*llu", dec, r % P);
    bput(b, t, (size_t)k);
}

/* Locale-free number parser (JSON / .cube syntax, also accepts a leading '+'). */
static int pnum(const char **pp, const char *e, double *out) {
    const char *p = *pp;
    int neg = 0, digits = 0, ex = 0, eneg = 0, scale = 0;
    double m = 0;
    if (p < e && (*p == '-' || *p == '+')) neg = *p++ == '-';
    while (p < e && *p >= '0' && *p <= '9') { m = m * 10 + (*p++ - '0'); digits++; }
    if (p < e && *p == '.') {
        p++;
        while (p < e && *p >= '0' && *p <= '9') { m = m * 10 + (*p++ - '0'); digits++; scale--; }
    }
    if (!digits) return 0;
    if (p < e && (*p == 'e' || *p == 'E')) {
        const char *q = p + 1;
        if (q < e && (*q == '-' || *q == '+')) eneg = *q++ == '-';
        if (q < e && *q >= '0' && *q <= '9') {
            while (q < e && *q >= '0' && *q <= '9') { if (ex < 10000) ex = ex * 10 + (*q - '0'); q++; }
            p = q;
        }
    }
    scale += eneg ? -ex : ex;
    *out = (neg ? -m : m) * pow(10.0, scale);
    *pp = p;
    return 1;
}

/* ------------------------------------------------------------------ tiny JSON DOM */
enum { JNULL, JFALSE, JTRUE, JNUM, JSTR, JARR, JOBJ };
typedef struct J { int t; double n; char *s, *k; struct J *kid, *next; } J;
typedef struct { const char *p, *e; int depth; } JP;

static void jfree(J *j) {
    while (j) { J *nx = j->next; jfree(j->kid); free(j->s); free(j->k); free(j); j = nx; }
}
static void jws(JP *p) {
    while (p->p < p->e && (*p->p == ' ' || *p->p == '\t' || *p->p == '\n' || *p->p == '\r')) p->p++;
}
static int hex4(const char *s) {
    int v = 0;
    for (int i = 0; i < 4; i++) {
        char c = s[i];
        v = v * 16 + (c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10
                      : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -100000);
    }
    return v < 0 ? -1 : v;
}
static void utf8put(Buf *b, unsigned cp) {
    char t[4]; int n;
    if (cp < 0x80) { t[0] = (char)cp; n = 1; }
    else if (cp < 0x800) { t[0] = (char)(0xC0 | cp >> 6); t[1] = (char)(0x80 | (cp & 63)); n = 2; }
    else if (cp < 0x10000) { t[0] = (char)(0xE0 | cp >> 12); t[1] = (char)(0x80 | ((cp >> 6) & 63)); t[2] = (char)(0x80 | (cp & 63)); n = 3; }
    else { t[0] = (char)(0xF0 | cp >> 18); t[1] = (char)(0x80 | ((cp >> 12) & 63)); t[2] = (char)(0x80 | ((cp >> 6) & 63)); t[3] = (char)(0x80 | (cp & 63)); n = 4; }
    bput(b, t, (size_t)n);
}
static char *jstrlit(JP *p) {
    Buf b = {0};
    p->p++;
    bput(&b, "", 0);
    while (p->p < p->e && *p->p != '"') {
        unsigned char c = (unsigned char)*p->p++;
        if (c < 0x20) { free(b.p); return NULL; }
        if (c != '\\') { char ch = (char)c; bput(&b, &ch, 1); continue; }
        if (p->p >= p->e) break;
        char esc = *p->p++, ch;
        switch (esc) {
        case 'b': ch = '\b'; break; case 'f': ch = '\f'; break; case 'n': ch = '\n'; break;
        case 'r': ch = '\r'; break; case 't': ch = '\t'; break;
        case '"': case '\\': case '/': ch = esc; break;
        case 'u': {
            int u = p->e - p->p >= 4 ? hex4(p->p) : -1;
            if (u < 0) { free(b.p); return NULL; }
            p->p += 4;
            if (u >= 0xD800 && u < 0xDC00 && p->e - p->p >= 6 && p->p[0] == '\\' && p->p[1] == 'u') {
                int lo = hex4(p->p + 2);
                if (lo >= 0xDC00 && lo < 0xE000) { u = 0x10000 + ((u - 0xD800) << 10) + (lo - 0xDC00); p->p += 6; }
            }
            utf8put(&b, (unsigned)u);
            continue;
        }
        default: free(b.p); return NULL;
        }
        bput(&b, &ch, 1);
    }
    if (p->p >= p->e || b.bad) { free(b.p); return NULL; }
    p->p++;
    return b.p;
}
static J *jval(JP *p) {
    jws(p);
    if (p->p >= p->e || ++p->depth > 200) return NULL;
    J *j = calloc(1, sizeof(J));
    if (!j) return NULL;
    char c = *p->p;
    if (c == '{' || c == '[') {
        j->t = c == '{' ? JOBJ : JARR;
        p->p++;
        J **tail = &j->kid;
        jws(p);
        if (p->p < p->e && *p->p == (c == '{' ? '}' : ']')) { p->p++; p->depth--; return j; }
        for (;;) {
            char *key = NULL;
            if (j->t == JOBJ) {
                jws(p);
                if (p->p >= p->e || *p->p != '"' || !(key = jstrlit(p))) goto fail;
                jws(p);
                if (p->p >= p->e || *p->p != ':') { free(key); goto fail; }
                p->p++;
            }
            J *v = jval(p);
            if (!v) { free(key); goto fail; }
            v->k = key; *tail = v; tail = &v->next;
            jws(p);
            if (p->p < p->e && *p->p == ',') { p->p++; continue; }
            if (p->p < p->e && *p->p == (c == '{' ? '}' : ']')) { p->p++; break; }
            goto fail;
        }
    } else if (c == '"') {
        j->t = JSTR;
        if (!(j->s = jstrlit(p))) goto fail;
    } else if (p->e - p->p >= 4 && !strncmp(p->p, "true", 4)) {
        j->t = JTRUE; p->p += 4;
    } else if (p->e - p->p >= 5 && !strncmp(p->p, "false", 5)) {
        j->t = JFALSE; p->p += 5;
    } else if (p->e - p->p >= 4 && !strncmp(p->p, "null", 4)) {
        j->t = JNULL; p->p += 4;
    } else {
        j->t = JNUM;
        if (c == '+' || !pnum(&p->p, p->e, &j->n)) goto fail;
    }
    p->depth--;
    return j;
fail:
    jfree(j);
    return NULL;
}
static J *jparse(const char *s, size_t n) {
    JP p = {s, s + n, 0};
    if (n >= 3 && !memcmp(s, "\xEF\xBB\xBF", 3)) p.p += 3;
    J *j = jval(&p);
    if (!j) return NULL;
    jws(&p);
    if (p.p != p.e) { jfree(j); return NULL; }
    return j;
}
static J *jget(const J *o, const char *k) {
    if (!o || o->t != JOBJ) return NULL;
    for (J *c = o->kid; c; c = c->next) if (!strcmp(c->k, k)) return c;
    return NULL;
}
/* Like org.json optDouble/optString/optBoolean: numeric strings and "true"/"false" coerce. */
static double jnum(const J *o, const char *k, double d) {
    J *c = jget(o, k);
    if (c && c->t == JNUM) return c->n;
    if (c && c->t == JSTR) {
        const char *s = c->s; double v;
        if (pnum(&s, s + strlen(s), &v) && !*s) return v;
    }
    return d;
}
static const char *jstr(const J *o, const char *k, const char *d) {
    J *c = jget(o, k);
    return c && c->t == JSTR ? c->s : d;
}
static int jbool(const J *o, const char *k, int d) {
    J *c = jget(o, k);
    if (!c) return d;
    if (c->t == JTRUE || c->t == JFALSE) return c->t == JTRUE;
    if (c->t == JSTR) return !strcmp(c->s, "true") ? 1 : !strcmp(c->s, "false") ? 0 : d;
    return d;
}
/* JSON string literal; non-ASCII becomes \uXXXX so the result is valid modified UTF-8. */
static void bjstr(Buf *b, const char *s) {
    const unsigned char *p = (const unsigned char *)s;
    bstr(b, "\"");
    while (*p) {
        unsigned cp = *p++;
        int more = cp >= 0xF0 ? 3 : cp >= 0xE0 ? 2 : cp >= 0xC0 ? 1 : 0;
        if (cp >= 0x80) cp &= 0x3F >> more;
        while (more-- > 0 && (*p & 0xC0) == 0x80) cp = cp << 6 | (*p++ & 63);
        char t[16];
        if (cp == '"' || cp == '\\') { t[0] = '\\'; t[1] = (char)cp; bput(b, t, 2); }
        else if (cp >= 0x20 && cp < 0x7F) { t[0] = (char)cp; bput(b, t, 1); }
        else if (cp >= 0x10000) {
            cp -= 0x10000;
            snprintf(t, sizeof t, "\\u%04x\\u%04x", 0xD800 + (cp >> 10), 0xDC00 + (cp & 0x3FF));
            bstr(b, t);
        } else { snprintf(t, sizeof t, "\\u%04x", cp); bstr(b, t); }
    }
    bstr(b, "\"");
}

/* ------------------------------------------------------------------ .cube LUTs */
typedef struct { int n; float *d; double lo[3], hi[3]; } Lut;

static int isws(char c) { return c == ' ' || c == '\t' || c == '\r' || c == '\f' || c == '\v'; }

/* Parses .cube text (LUT_3D_SIZE, DOMAIN_MIN/MAX, LUT_3D_INPUT_RANGE, TITLE and other keywords
 * skipped, '#' comments). A file without a size line is accepted when its row count is a cube.
 * Integer-only data above 1.5 (10/12/16-bit style, e.g. .vlt) is scaled to 0..1.
 * Returns 0 on success, 1 when the text is not a usable 3D LUT. */
static int cube_parse(const char *s, size_t len, Lut *L) {
    const char *e = s + len;
    size_t cnt = 0, cap = 0;
    float *d = NULL;
    int n = 0, allint = 1;
    double mx = 0;
    memset(L, 0, sizeof *L);
    for (int c = 0; c < 3; c++) L->hi[c] = 1;
    while (s < e) {
        const char *le = memchr(s, '\n', (size_t)(e - s));
        if (!le) le = e;
        const char *p = s;
        s = le + 1;
        while (p < le && isws(*p)) p++;
        if (p >= le || *p == '#') continue;
        if ((*p >= 'A' && *p <= 'Z') || (*p >= 'a' && *p <= 'z')) {
            const char *k = p;
            while (p < le && !isws(*p)) p++;
            size_t kl = (size_t)(p - k);
            double v[3];
            int got = 0;
            while (got < 3) {
                while (p < le && isws(*p)) p++;
                if (!pnum(&p, le, &v[got])) break;
                got++;
            }
            if (kl == 11 && !memcmp(k, "LUT_3D_SIZE", 11)) {
                if (got < 1 || n || v[0] < 2 || v[0] > 256 || v[0] != floor(v[0])) goto bad;
                n = (int)v[0];
            } else if (kl == 11 && !memcmp(k, "LUT_1D_SIZE", 11)) goto bad;
            else if (kl == 10 && !memcmp(k, "DOMAIN_MIN", 10) && got == 3) memcpy(L->lo, v, sizeof v);
            else if (kl == 10 && !memcmp(k, "DOMAIN_MAX", 10) && got == 3) memcpy(L->hi, v, sizeof v);
            else if (kl == 18 && !memcmp(k, "LUT_3D_INPUT_RANGE", 18) && got >= 2)
                for (int c = 0; c < 3; c++) { L->lo[c] = v[0]; L->hi[c] = v[1]; }
            continue;
        }
        double v[3];
        for (int c = 0; c < 3; c++) {
            while (p < le && isws(*p)) p++;
            if (!pnum(&p, le, &v[c]) || !isfinite(v[c])) goto bad;
        }
        if (cnt + 3 > cap) {
            cap = cap ? cap * 2 : 3 * 4096;
            float *q = realloc(d, cap * sizeof(float));
            if (!q) goto bad;
            d = q;
        }
        for (int c = 0; c < 3; c++) {
            d[cnt++] = (float)v[c];
            if (v[c] != floor(v[c])) allint = 0;
            if (v[c] > mx) mx = v[c];
        }
    }
    if (!n) {
        n = (int)floor(cbrt((double)(cnt / 3)) + 0.5);
        if (n < 2) goto bad;
    }
    if (cnt != (size_t)n * n * n * 3) goto bad;
    for (int c = 0; c < 3; c++) if (!(L->hi[c] > L->lo[c])) goto bad;
    if (allint && mx > 1.5) {
        double full = 1;
        while (full < mx) full = full * 2 + 1;
        for (size_t i = 0; i < cnt; i++) d[i] = (float)(d[i] / full);
    }
    L->n = n; L->d = d;
    return 0;
bad:
    free(d);
    L->d = NULL;
    return 1;
}

/* Trilinear lookup; the input is in domain units and is clamped to the domain. */
static void lut_eval(const Lut *L, const double *in, double *out) {
    int n = L->n, i0[3];
    double t[3];
    for (int c = 0; c < 3; c++) {
        double v = (in[c] - L->lo[c]) / (L->hi[c] - L->lo[c]);
        if (!(v > 0)) v = 0;
        if (v > 1) v = 1;
        v *= n - 1;
        int i = (int)v;
        if (i > n - 2) i = n - 2;
        i0[c] = i; t[c] = v - i;
    }
    out[0] = out[1] = out[2] = 0;
    for (int k = 0; k < 8; k++) {
        int dr = k & 1, dg = k >> 1 & 1, db = k >> 2 & 1;
        double w = (dr ? t[0] : 1 - t[0]) * (dg ? t[1] : 1 - t[1]) * (db ? t[2] : 1 - t[2]);
        if (w == 0) continue;
        const float *q = L->d + 3 * (((size_t)(i0[2] + db) * n + i0[1] + dg) * n + i0[0] + dr);
        for (int c = 0; c < 3; c++) out[c] += w * q[c];
    }
}

/* Writes a cube with n nodes per axis from node values v (red fastest). */
static char *cube_write(int n, const double *v, const double *lo, const double *hi) {
    Buf b = {0};
    char t[64];
    snprintf(t, sizeof t, "LUT_3D_SIZE %d\n", n);
    bstr(&b, t);
    if (lo && hi && (lo[0] || lo[1] || lo[2] || hi[0] != 1 || hi[1] != 1 || hi[2] != 1)) {
        for (int m = 0; m < 2; m++) {
            bstr(&b, m ? "DOMAIN_MAX" : "DOMAIN_MIN");
            for (int c = 0; c < 3; c++) { bstr(&b, " "); bnum(&b, m ? hi[c] : lo[c], 6); }
            bstr(&b, "\n");
        }
    }
    size_t N = (size_t)n * n * n;
    for (size_t i = 0; i < N; i++) {
        for (int c = 0; c < 3; c++) { if (c) bstr(&b, " "); bnum(&b, v[i * 3 + c], 6); }
        bstr(&b, "\n");
    }
    if (b.bad) { free(b.p); return NULL; }
    return b.p;
}

/* ------------------------------------------------------------------ colour science */
static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
static double s2lin(double c) {
    double a = fabs(c), l = a <= 0.04045 ? a / 12.92 : pow((a + 0.055) / 1.055, 2.4);
    return c < 0 ? -l : l;
}
static double lin2s(double c) {
    double a = fabs(c), s = a <= 0.0031308 ? a * 12.92 : 1.055 * pow(a, 1 / 2.4) - 0.055;
    return c < 0 ? -s : s;
}
static const double WX = 0.95047, WZ = 1.08883; /* D65 white */
static double labf(double t) { return t > 216.0 / 24389 ? cbrt(t) : (24389.0 / 27 * t + 16) / 116; }
static double labfi(double f) { return f * f * f > 216.0 / 24389 ? f * f * f : (116 * f - 16) * 27 / 24389; }

static void rgb2lab(const double *rgb, double *lab) {
    double r = s2lin(rgb[0]), g = s2lin(rgb[1]), b = s2lin(rgb[2]);
    double X = 0.4124564 * r + 0.3575761 * g + 0.1804375 * b;
    double Y = 0.2126729 * r + 0.7151522 * g + 0.0721750 * b;
    double Z = 0.0193339 * r + 0.1191920 * g + 0.9503041 * b;
    double fx = labf(X / WX), fy = labf(Y), fz = labf(Z / WZ);
    lab[0] = 116 * fy - 16; lab[1] = 500 * (fx - fy); lab[2] = 200 * (fy - fz);
}
/* rgb2lab of the colour clamped to 0..1; lab may be rgb. */
static void srgb2lab(const double *rgb, double *lab) {
    double t[3] = {clamp01(rgb[0]), clamp01(rgb[1]), clamp01(rgb[2])};
    rgb2lab(t, lab);
}
static void lab2rgb(const double *lab, double *rgb) {
    double fy = (lab[0] + 16) / 116, fx = fy + lab[1] / 500, fz = fy - lab[2] / 200;
    double X = WX * labfi(fx), Y = labfi(fy), Z = WZ * labfi(fz);
    rgb[0] = clamp01(lin2s(3.2404542 * X - 1.5371385 * Y - 0.4985314 * Z));
    rgb[1] = clamp01(lin2s(-0.9692660 * X + 1.8760108 * Y + 0.0415560 * Z));
    rgb[2] = clamp01(lin2s(0.0556434 * X - 0.2040259 * Y + 1.0572252 * Z));
}

/* CIEDE2000 (kL = kC = kH = 1). */
static double de2000(const double *x, const double *y) {
    const double D = M_PI / 180, P7 = 6103515625.0; /* 25^7 */
    double C1 = hypot(x[1], x[2]), C2 = hypot(y[1], y[2]), Cb = (C1 + C2) / 2, Cb7 = pow(Cb, 7);
    double G = 0.5 * (1 - sqrt(Cb7 / (Cb7 + P7)));
    double a1 = (1 + G) * x[1], a2 = (1 + G) * y[1];
    double C1p = hypot(a1, x[2]), C2p = hypot(a2, y[2]);
    double h1 = (a1 == 0 && x[2] == 0) ? 0 : atan2(x[2], a1) / D;
    double h2 = (a2 == 0 && y[2] == 0) ? 0 : atan2(y[2], a2) / D;
    if (h1 < 0) h1 += 360;
    if (h2 < 0) h2 += 360;
    double dL = y[0] - x[0], dC = C2p - C1p, dh = 0, hb;
    if (C1p * C2p != 0) {
        dh = h2 - h1;
        if (dh > 180) dh -= 360; else if (dh < -180) dh += 360;
    }
    double dH = 2 * sqrt(C1p * C2p) * sin(dh * D / 2);
    double Lb = (x[0] + y[0]) / 2, Cbp = (C1p + C2p) / 2;
    if (C1p * C2p == 0) hb = h1 + h2;
    else if (fabs(h1 - h2) <= 180) hb = (h1 + h2) / 2;
    else hb = (h1 + h2 < 360) ? (h1 + h2 + 360) / 2 : (h1 + h2 - 360) / 2;
    double T = 1 - 0.17 * cos((hb - 30) * D) + 0.24 * cos(2 * hb * D) + 0.32 * cos((3 * hb + 6) * D)
               - 0.20 * cos((4 * hb - 63) * D);
    double dT = 30 * exp(-((hb - 275) / 25) * ((hb - 275) / 25));
    double Cp7 = pow(Cbp, 7), RC = 2 * sqrt(Cp7 / (Cp7 + P7));
    double l50 = (Lb - 50) * (Lb - 50);
    double SL = 1 + 0.015 * l50 / sqrt(20 + l50), SC = 1 + 0.045 * Cbp, SH = 1 + 0.015 * Cbp * T;
    double RT = -sin(2 * dT * D) * RC;
    double a = dL / SL, b = dC / SC, c = dH / SH;
    return sqrt(a * a + b * b + c * c + RT * b * c);
}

/* ------------------------------------------------------------------ LUT fitting */
/* Fits node residuals R (T = identity + R) by minimising
 *   mean_i |R(x_i) - (y_i - x_i)|^2 + smooth * k * mean_nodes sum_axes (2nd difference of R)^2
 *   + prior * mean_nodes |R|^2,   k = ((n-1)/16)^4
 * with conjugate gradients (matrix-free normal equations), coarse-to-fine for large cubes. */
typedef struct { int n, cnt; const int *idx; const double *w; double ls, lp; } Fit;

static void fit_weights(int n, const double *x, int i, int *idx, double *w) {
    int i0[3]; double t[3];
    for (int c = 0; c < 3; c++) {
        double v = clamp01(x[i * 3 + c]) * (n - 1);
        int k = (int)v;
        if (k > n - 2) k = n - 2;
        i0[c] = k; t[c] = v - k;
    }
    for (int k = 0; k < 8; k++) {
        int dr = k & 1, dg = k >> 1 & 1, db = k >> 2 & 1;
        idx[k] = ((i0[2] + db) * n + i0[1] + dg) * n + i0[0] + dr;
        w[k] = (dr ? t[0] : 1 - t[0]) * (dg ? t[1] : 1 - t[1]) * (db ? t[2] : 1 - t[2]);
    }
}
static void fit_apply(const Fit *F, const double *v, double *out) {
    int n = F->n, M = n * n * n;
    for (int j = 0; j < M; j++) out[j] = F->lp * v[j];
    for (int i = 0; i < F->cnt; i++) {
        const int *id = F->idx + i * 8; const double *w = F->w + i * 8;
        double s = 0;
        for (int k = 0; k < 8; k++) s += w[k] * v[id[k]];
        s /= F->cnt;
        for (int k = 0; k < 8; k++) out[id[k]] += s * w[k];
    }
    int st[3] = {1, n, n * n};
    for (int a = 0; a < 3; a++)
        for (int j = 0; j < M; j++) {
            int q = j / st[a] % n;
            if (q == 0 || q == n - 1) continue;
            double d = F->ls * (v[j - st[a]] - 2 * v[j] + v[j + st[a]]);
            out[j - st[a]] += d; out[j] -= 2 * d; out[j + st[a]] += d;
        }
}
static void cg(const Fit *F, const double *b, double *x, int iters) {
    int M = F->n * F->n * F->n;
    double *r = malloc(sizeof(double) * M * 3), *p = r + M, *q = p + M;
    if (!r) return;
    fit_apply(F, x, q);
    double rr = 0, bb = 0;
    for (int j = 0; j < M; j++) { r[j] = b[j] - q[j]; p[j] = r[j]; rr += r[j] * r[j]; bb += b[j] * b[j]; }
    for (int it = 0; it < iters && rr > 1e-26 * (bb + 1e-30); it++) {
        fit_apply(F, p, q);
        double pq = 0;
        for (int j = 0; j < M; j++) pq += p[j] * q[j];
        if (!(pq > 0)) break;
        double al = rr / pq, rn = 0;
        for (int j = 0; j < M; j++) { x[j] += al * p[j]; r[j] -= al * q[j]; rn += r[j] * r[j]; }
        for (int j = 0; j < M; j++) p[j] = r[j] + rn / rr * p[j];
        rr = rn;
    }
    free(r);
}
/* Returns node residuals (n^3 * 3), solving coarser grids first to seed the finer ones. */
static double *fit_solve(const double *x, const double *res, int cnt, int n, double smooth, double prior) {
    int M = n * n * n;
    double *R = calloc((size_t)M * 3, sizeof(double));
    int *idx = malloc(sizeof(int) * 8 * (size_t)cnt);
    double *w = malloc(sizeof(double) * 8 * (size_t)cnt), *b = malloc(sizeof(double) * M), *xc = malloc(sizeof(double) * M);
    if (!R || !idx || !w || !b || !xc) goto out;
    if (n > 9) {
        double *C = fit_solve(x, res, cnt, (n + 1) / 2, smooth, prior);
        if (C) {
            Lut L = {(n + 1) / 2, malloc(sizeof(float) * 3 * (size_t)((n + 1) / 2) * ((n + 1) / 2) * ((n + 1) / 2)), {0, 0, 0}, {1, 1, 1}};
            if (L.d) {
                int Mc = L.n * L.n * L.n;
                for (int j = 0; j < Mc * 3; j++) L.d[j] = (float)C[j];
                for (int j = 0; j < M; j++) {
                    double p[3] = {(double)(j % n) / (n - 1), (double)(j / n % n) / (n - 1), (double)(j / n / n) / (n - 1)};
                    lut_eval(&L, p, R + j * 3);
                }
                free(L.d);
            }
            free(C);
        }
    }
    for (int i = 0; i < cnt; i++) fit_weights(n, x, i, idx + i * 8, w + i * 8);
    double g = (n - 1) / 16.0;
    Fit F = {n, cnt, idx, w, smooth * g * g * g * g / M, prior / M + 1e-12};
    for (int c = 0; c < 3; c++) {
        memset(b, 0, sizeof(double) * M);
        for (int i = 0; i < cnt; i++)
            for (int k = 0; k < 8; k++) b[idx[i * 8 + k]] += w[i * 8 + k] * res[i * 3 + c] / cnt;
        for (int j = 0; j < M; j++) xc[j] = R[j * 3 + c];
        cg(&F, b, xc, n <= 9 ? 4000 : n <= 33 ? 400 : 150);
        for (int j = 0; j < M; j++) R[j * 3 + c] = xc[j];
    }
out:
    free(idx); free(w); free(b); free(xc);
    return R;
}
/* Targets are taken as sRGB 0..1 (what LutLab.sampleTargets produces); a target set with any
 * component beyond 1.5 in magnitude is read as CIELAB instead. */
static int targets_are_lab(const double *t, int cnt) {
    for (int i = 0; i < cnt * 3; i++) if (fabs(t[i]) > 1.5) return 1;
    return 0;
}

/* ------------------------------------------------------------------ tone curves */
/* Monotone cubic (Fritsch-Carlson) through {x0,y0,x1,y1,...}, same rules as LutLab.curveEval. */
typedef struct { int n; double *x, *y, *m; } Curve;

static double end_slope(double h0, double h1, double d0, double d1) {
    double s = ((2 * h0 + h1) * d0 - h0 * d1) / (h0 + h1);
    if (s * d0 < 0) return 0;
    if (d0 * d1 < 0 && fabs(s) > 3 * fabs(d0)) return 3 * d0;
    return s;
}
static void curve_init(Curve *C, const double *pts, int len) {
    int n = pts ? len / 2 : 0;
    C->n = n;
    C->x = n ? malloc(sizeof(double) * 3 * n) : NULL;
    if (!C->x) { C->n = 0; return; }
    C->y = C->x + n; C->m = C->y + n;
    for (int i = 0; i < n; i++) {
        double kx = pts[i * 2], ky = pts[i * 2 + 1];
        int j = i - 1;
        while (j >= 0 && C->x[j] > kx) { C->x[j + 1] = C->x[j]; C->y[j + 1] = C->y[j]; j--; }
        C->x[j + 1] = kx; C->y[j + 1] = ky;
    }
    if (n < 2) return;
    double *h = malloc(sizeof(double) * 2 * n), *d = h ? h + n : NULL;
    if (!h) { C->n = 0; return; }
    for (int i = 0; i < n - 1; i++) {
        h[i] = fmax(1e-12, C->x[i + 1] - C->x[i]);
        d[i] = (C->y[i + 1] - C->y[i]) / h[i];
    }
    if (n == 2) C->m[0] = C->m[1] = d[0];
    else {
        for (int i = 1; i < n - 1; i++) {
            if (d[i - 1] * d[i] <= 0) { C->m[i] = 0; continue; }
            double w1 = 2 * h[i] + h[i - 1], w2 = h[i] + 2 * h[i - 1];
            C->m[i] = (w1 + w2) / (w1 / d[i - 1] + w2 / d[i]);
        }
        C->m[0] = end_slope(h[0], h[1], d[0], d[1]);
        C->m[n - 1] = end_slope(h[n - 2], h[n - 3], d[n - 2], d[n - 3]);
    }
    free(h);
}
static double curve_eval(const Curve *C, double x) {
    int n = C->n;
    if (n < 1) return clamp01(x);
    if (n == 1) return clamp01(C->y[0]);
    x = clamp01(x);
    if (x <= C->x[0]) return clamp01(C->y[0]);
    if (x >= C->x[n - 1]) return clamp01(C->y[n - 1]);
    int i = 0;
    while (i < n - 2 && x > C->x[i + 1]) i++;
    double h = fmax(1e-12, C->x[i + 1] - C->x[i]), t = (x - C->x[i]) / h, t2 = t * t, t3 = t2 * t;
    return clamp01(C->y[i] * (2 * t3 - 3 * t2 + 1) + h * C->m[i] * (t3 - 2 * t2 + t)
                   + C->y[i + 1] * (-2 * t3 + 3 * t2) + h * C->m[i + 1] * (t3 - t2));
}

/* ------------------------------------------------------------------ document renderer */
static int blend_mode(const char *s) {
    static const char *names[] = {"normal", "multiply", "screen", "overlay", "darken", "lighten", "add",
                                  "difference", "softlight", "hardlight", "colordodge", "colorburn",
                                  "exclusion", "subtract", "plus", "lighter", "lineardodge", "sourceover", "srcover"};
    static const int modes[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 6, 6, 6, 0, 0};
    char t[32]; int k = 0;
    for (; s && *s && k < 31; s++)
        if ((*s >= 'a' && *s <= 'z') || (*s >= 'A' && *s <= 'Z')) t[k++] = (char)(*s | 32);
    t[k] = 0;
    for (size_t i = 0; i < sizeof modes / sizeof *modes; i++) if (!strcmp(t, names[i])) return modes[i];
    return 0;
}
static double blendf(int m, double b, double s) {
    switch (m) {
    case 1: return b * s;
    case 2: return b + s - b * s;
    case 3: return b <= 0.5 ? 2 * b * s : 1 - 2 * (1 - b) * (1 - s);
    case 4: return fmin(b, s);
    case 5: return fmax(b, s);
    case 6: return fmin(1, b + s);
    case 7: return fabs(b - s);
    case 8: {
        double d = b <= 0.25 ? ((16 * b - 12) * b + 4) * b : sqrt(b);
        return s <= 0.5 ? b - (1 - 2 * s) * b * (1 - b) : b + (2 * s - 1) * (d - b);
    }
    case 9: return s <= 0.5 ? 2 * b * s : 1 - 2 * (1 - b) * (1 - s);
    case 10: return b <= 0 ? 0 : s >= 1 ? 1 : fmin(1, b / (1 - s));
    case 11: return b >= 1 ? 1 : s <= 0 ? 0 : 1 - fmin(1, (1 - b) / s);
    case 12: return b + s - 2 * b * s;
    case 13: return fmax(0, b - s);
    default: return s;
    }
}
/* Porter-Duff source-over with a separable blend; dst is premultiplied RGBA. */
static void comp(float *d, const double *s, double as, int mode) {
    if (!(as > 0)) return;
    double da = d[3];
    for (int c = 0; c < 3; c++) {
        double cd = da > 0 ? d[c] / da : 0, cs = clamp01(s[c]);
        double mix = (1 - da) * cs + da * clamp01(blendf(mode, cd, cs));
        d[c] = (float)(as * mix + (1 - as) * d[c]);
    }
    d[3] = (float)(as + da * (1 - as));
}
static int parse_color(const char *s, double *rgba) {
    rgba[0] = rgba[1] = rgba[2] = 0; rgba[3] = 1;
    if (!s || !strcmp(s, "transparent") || !strcmp(s, "none")) { rgba[3] = !s; return 0; }
    if (*s != '#') return -1;
    unsigned v[8]; size_t n = strlen(++s);
    if (n != 3 && n != 6 && n != 8) return -1;
    for (size_t i = 0; i < n; i++) {
        int h = hex4((char[]){'0', '0', '0', s[i]});
        if (h < 0) return -1;
        v[i] = (unsigned)h;
    }
    if (n == 3) for (int c = 0; c < 3; c++) rgba[c] = v[c] * 17 / 255.0;
    else {
        int o = n == 8 ? 2 : 0; /* #AARRGGBB as Android Color.parseColor reads it */
        for (int c = 0; c < 3; c++) rgba[c] = (v[o + 2 * c] * 16 + v[o + 2 * c + 1]) / 255.0;
        if (n == 8) rgba[3] = (v[0] * 16 + v[1]) / 255.0;
    }
    return 0;
}
/* 0..1 amount; values above 1 are read as percent. */
static double amount(const J *o, const char *k, double d) {
    double v = jnum(o, k, d);
    if (v > 1) v /= 100;
    return isfinite(v) ? clamp01(v) : d;
}

typedef struct { double cx, cy, sx, sy, rot; int fh, fv; } Geo;
typedef struct {
    int W, H, nA, cur, nL, sigIdx;
    float *px;
    JNIEnv *env;
    const jint *ids, *aw, *ah;
    jobjectArray rgba;
    char **lutId; Lut *luts; int *lutOk;
} Ctx;

/* Draws one RGBA8 buffer through the inverse transform with premultiplied bilinear sampling
 * (k x k supersampling when minifying), applies an optional LUT, then composites. */
static void draw(Ctx *X, const uint8_t *src, int w, int h, const Geo *g, const Lut *lut, double lutAmt,
                 double opacity, int mode) {
    double cs = cos(g->rot * M_PI / 180), sn = sin(g->rot * M_PI / 180);
    double mn = fmin(fabs(g->sx), fabs(g->sy));
    int k = mn <= 0 ? 1 : (int)ceil(1 / mn - 1e-9);
    if (k < 1) k = 1;
    if (k > 8) k = 8;
    for (int Y = 0; Y < X->H; Y++)
        for (int Xp = 0; Xp < X->W; Xp++) {
            double acc[4] = {0, 0, 0, 0};
            for (int sy = 0; sy < k; sy++)
                for (int sx = 0; sx < k; sx++) {
                    double dx = Xp + (sx + 0.5) / k - g->cx, dy = Y + (sy + 0.5) / k - g->cy;
                    double u = (cs * dx + sn * dy) / g->sx + w / 2.0, v = (-sn * dx + cs * dy) / g->sy + h / 2.0;
                    if (g->fh) u = w - u;
                    if (g->fv) v = h - v;
                    if (!(u >= 0 && v >= 0 && u < w && v < h)) continue; /* outside the image rect */
                    u -= 0.5; v -= 0.5;
                    int x0 = (int)floor(u), y0 = (int)floor(v);
                    double fx = u - x0, fy = v - y0;
                    for (int t = 0; t < 4; t++) { /* taps clamp to the edge pixels */
                        int xx = x0 + (t & 1), yy = y0 + (t >> 1);
                        xx = xx < 0 ? 0 : xx >= w ? w - 1 : xx;
                        yy = yy < 0 ? 0 : yy >= h ? h - 1 : yy;
                        double wt = ((t & 1) ? fx : 1 - fx) * ((t >> 1) ? fy : 1 - fy);
                        if (wt <= 0) continue;
                        const uint8_t *p = src + ((size_t)yy * w + xx) * 4;
                        double a = wt * p[3] / 255.0;
                        for (int c = 0; c < 3; c++) acc[c] += a * p[c] / 255.0;
                        acc[3] += a;
                    }
                }
            if (acc[3] <= 0) continue;
            double col[3] = {acc[0] / acc[3], acc[1] / acc[3], acc[2] / acc[3]};
            if (lut) {
                double o[3];
                lut_eval(lut, col, o);
                for (int c = 0; c < 3; c++) col[c] += lutAmt * (o[c] - col[c]);
            }
            comp(X->px + ((size_t)Y * X->W + Xp) * 4, col, opacity * acc[3] / (k * k), mode);
        }
}
/* Draws asset i (explicit geometry g0, or the node's layer geometry) with its pixels pinned;
 * returns 3 when the buffer is missing or too short. */
static int with_asset(Ctx *X, int i, const Geo *g0, const J *node, const Lut *lut, double lutAmt,
                      double opacity, int mode) {
    int w = X->aw[i], h = X->ah[i];
    jbyteArray arr = (jbyteArray)(*X->env)->GetObjectArrayElement(X->env, X->rgba, i);
    if (!arr || w <= 0 || h <= 0 || (*X->env)->GetArrayLength(X->env, arr) < (jsize)((size_t)w * h * 4)) return 3;
    jbyte *p = (*X->env)->GetByteArrayElements(X->env, arr, NULL);
    if (!p) return 3;
    Geo g = g0 ? *g0 : (Geo){0};
    if (!g0) { /* layer geometry: fit (cover by default), scale, flips, x/y in -1..1, rot degrees */
        const char *fit = jstr(node, "fit", "cover");
        double fx = (double)X->W / w, fy = (double)X->H / h, s = jnum(node, "scale", 1);
        if (!strcmp(fit, "stretch") || !strcmp(fit, "fill")) { g.sx = fx; g.sy = fy; }
        else g.sx = g.sy = !strcmp(fit, "none") ? 1 : !strcmp(fit, "contain") ? fmin(fx, fy) : fmax(fx, fy);
        if (!(s > 0)) s = 1;
        g.sx *= s; g.sy *= s;
        g.cx = X->W / 2.0 * (1 + jnum(node, "x", 0));
        g.cy = X->H / 2.0 * (1 + jnum(node, "y", 0));
        g.rot = jnum(node, "rot", jnum(node, "rotation", 0));
        g.fh = jbool(node, "flipH", 0); g.fv = jbool(node, "flipV", 0);
    }
    draw(X, (const uint8_t *)p, w, h, &g, lut, lutAmt, opacity, mode);
    (*X->env)->ReleaseByteArrayElements(X->env, arr, p, JNI_ABORT);
    (*X->env)->DeleteLocalRef(X->env, arr);
    return 0;
}
static int find_lut(Ctx *X, const char *id, const Lut **out) {
    *out = NULL;
    if (!id || !*id || !strcmp(id, "none")) return 0;
    for (int i = 0; i < X->nL; i++)
        if (X->lutId[i] && !strcmp(X->lutId[i], id)) {
            if (!X->lutOk[i]) return 1;
            *out = &X->luts[i];
            return 0;
        }
    return 3;
}
/* Pre-order walk mirroring ProjectRender.walk: a node owns the next asset buffer when it is a
 * text layer without imgSrc, or has imgSrc. Invisible nodes (visible:false) are skipped but still
 * consume their buffers. A node without a buffer but with a LUT grades the composite below it. */
static int walk(Ctx *X, const J *node, int hidden) {
    if (!node || node->t != JOBJ) return 1;
    const char *kind = jstr(node, "kind", "image");
    J *src = jget(node, "imgSrc");
    int has = (!strcmp(kind, "text") && (!src || src->t == JNULL)) || (src && src->t != JNULL);
    hidden = hidden || !jbool(node, "visible", 1);
    const Lut *lut;
    int rc = find_lut(X, jstr(node, "lut", "none"), &lut);
    if (rc) return rc;
    double op = amount(node, "opacity", 1);
    double la = amount(node, "lutAmount", amount(node, "lutStrength", 1));
    int mode = blend_mode(jstr(node, "blend", "normal"));
    if (has) {
        int i = X->cur++;
        if (i >= X->nA || i == X->sigIdx) return 3;
        if (!hidden && (rc = with_asset(X, i, NULL, node, lut, la, op, mode))) return rc;
    } else if (lut && !hidden) {
        for (size_t j = 0; j < (size_t)X->W * X->H; j++) {
            float *d = X->px + j * 4;
            if (d[3] <= 0) continue;
            double c[3] = {d[0] / d[3], d[1] / d[3], d[2] / d[3]}, o[3];
            lut_eval(lut, c, o);
            for (int k = 0; k < 3; k++) d[k] = (float)(d[3] * (c[k] + op * la * (o[k] - c[k])));
        }
    }
    J *kids = jget(node, "children");
    if (kids && kids->t == JARR)
        for (J *c = kids->kid; c; c = c->next) if ((rc = walk(X, c, hidden))) return rc;
    return 0;
}
static uint32_t hash32(uint32_t x) {
    x ^= x >> 16; x *= 0x7feb352dU; x ^= x >> 15; x *= 0x846ca68bU; x ^= x >> 16;
    return x;
}
/* Global grading after the layers: vignette darkens toward the corners, grain adds
 * deterministic per-pixel luminance noise. */
static void global_fx(Ctx *X, const J *gl) {
    double vig = amount(gl, "vignette", 0), gr = amount(gl, "grain", 0);
    if (vig <= 0 && gr <= 0) return;
    double hx = X->W / 2.0, hy = X->H / 2.0, rmax = hypot(hx, hy);
    for (int y = 0; y < X->H; y++)
        for (int x = 0; x < X->W; x++) {
            float *d = X->px + ((size_t)y * X->W + x) * 4;
            double r = hypot(x + 0.5 - hx, y + 0.5 - hy) / rmax, t = clamp01((r - 0.35) / 0.65);
            double f = 1 - vig * 0.8 * t * t * (3 - 2 * t);
            double n = gr * 0.12 * ((hash32((uint32_t)y * 0x9E3779B1U ^ (uint32_t)x) >> 8) / 16777216.0 - 0.5);
            for (int c = 0; c < 3; c++) d[c] = (float)fmin(d[3], fmax(0, d[c] * f + n * d[3]));
        }
}
/* Signature mark = the last buffer with id 0. Explicit anchor: signX/signY (top-left, 0..1) and
 * signScale (px per mark px). Otherwise signPlacement (t/m/b + l/c/r, default "br") and signSize
 * (s/m/l: mark height 5/8/12% of the short side) with a 4% margin. */
static int draw_signature(Ctx *X, const J *gl) {
    if (X->sigIdx < 0) return 3;
    int w = X->aw[X->sigIdx], h = X->ah[X->sigIdx];
    if (w <= 0 || h <= 0) return 3;
    Geo g = {0};
    double sc, tx, ty, m = 0.04 * fmin(X->W, X->H);
    if (jget(gl, "signX") && jget(gl, "signY")) {
        sc = jnum(gl, "signScale", 1);
        if (!(sc > 0)) sc = 1;
        tx = jnum(gl, "signX", 0) * X->W; ty = jnum(gl, "signY", 0) * X->H;
    } else {
        const char *sz = jstr(gl, "signSize", "m"), *pl = jstr(gl, "signPlacement", "br");
        double f = *sz == 's' ? 0.05 : *sz == 'l' ? 0.12 : 0.08;
        sc = f * fmin(X->W, X->H) / h;
        char v = pl[0] ? pl[0] : 'b', hz = pl[0] && pl[1] ? pl[1] : 'r';
        if (!strcmp(pl, "center") || !strcmp(pl, "c")) v = hz = 'c';
        tx = hz == 'l' ? m : hz == 'c' ? (X->W - w * sc) / 2 : X->W - m - w * sc;
        ty = v == 't' ? m : (v == 'm' || v == 'c') ? (X->H - h * sc) / 2 : X->H - m - h * sc;
    }
    g.sx = g.sy = sc;
    g.cx = tx + w * sc / 2; g.cy = ty + h * sc / 2;
    return with_asset(X, X->sigIdx, &g, NULL, NULL, 0, amount(gl, "signOpacity", 1), 0);
}

/* ------------------------------------------------------------------ JNI helpers */
static char *jbytes(JNIEnv *env, jbyteArray a, size_t *n) {
    if (!a) return NULL;
    jsize k = (*env)->GetArrayLength(env, a);
    char *p = malloc((size_t)k + 1);
    if (!p) return NULL;
    (*env)->GetByteArrayRegion(env, a, 0, k, (jbyte *)p);
    p[k] = 0;
    if (n) *n = (size_t)k;
    return p;
}
static double *jdoubles(JNIEnv *env, jdoubleArray a, int *n) {
    *n = 0;
    if (!a) return NULL;
    jsize k = (*env)->GetArrayLength(env, a);
    double *p = malloc(sizeof(double) * ((size_t)k + 1));
    if (!p) return NULL;
    (*env)->GetDoubleArrayRegion(env, a, 0, k, p);
    *n = k;
    return p;
}
static int jlen(JNIEnv *env, jarray a) { return a ? (*env)->GetArrayLength(env, a) : -1; }
static int load_lut(JNIEnv *env, jbyteArray a, Lut *L) {
    size_t n;
    char *s = jbytes(env, a, &n);
    if (!s) return 1;
    int rc = cube_parse(s, n, L);
    free(s);
    return rc;
}
static jstring jstr_take(JNIEnv *env, char *s) {
    jstring r = s ? (*env)->NewStringUTF(env, s) : NULL;
    free(s);
    return r;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_local_kage_field_KageCore_native##name
#define ENVC JNIEnv *env, jclass cls

FN(jstring, Version)(ENVC) { (void)cls; return (*env)->NewStringUTF(env, "kage_jni stand-in 1.0"); }
FN(jdouble, Luma)(ENVC, jdouble r, jdouble g, jdouble b) { (void)env; (void)cls; return 0.2126 * r + 0.7152 * g + 0.0722 * b; }
FN(jdouble, Luminance)(ENVC, jdouble r, jdouble g, jdouble b) {
    (void)env; (void)cls;
    return 0.2126 * s2lin(r) + 0.7152 * s2lin(g) + 0.0722 * s2lin(b);
}

/* rc 0 ok (argb rewritten, alpha kept, sizeOut[0] = N); 2 empty/binary text; 1 parse failure;
 * -1 no pixel array. */
FN(jint, LutApply)(ENVC, jbyteArray cube, jintArray argb, jintArray sizeOut) {
    (void)cls;
    size_t n;
    char *s = jbytes(env, cube, &n);
    if (!s || !n || strlen(s) != n) { free(s); return 2; }
    Lut L;
    int rc = cube_parse(s, n, &L);
    free(s);
    if (rc) return 1;
    if (!argb) { free(L.d); return -1; }
    jsize np = (*env)->GetArrayLength(env, argb);
    jint *px = (*env)->GetIntArrayElements(env, argb, NULL);
    if (!px) { free(L.d); return -1; }
    for (jsize i = 0; i < np; i++) {
        uint32_t c = (uint32_t)px[i];
        double in[3] = {(c >> 16 & 255) / 255.0, (c >> 8 & 255) / 255.0, (c & 255) / 255.0}, o[3];
        lut_eval(&L, in, o);
        uint32_t q = c & 0xFF000000u;
        for (int k = 0; k < 3; k++) q |= (uint32_t)floor(clamp01(o[k]) * 255 + 0.5) << (16 - 8 * k);
        px[i] = (jint)q;
    }
    (*env)->ReleaseIntArrayElements(env, argb, px, 0);
    if (sizeOut && (*env)->GetArrayLength(env, sizeOut) > 0) (*env)->SetIntArrayRegion(env, sizeOut, 0, 1, &L.n);
    free(L.d);
    return 0;
}

/* Mean Euclidean RGB distance of the two LUTs over a 5x5x5 grid of their (normalised) domains. */
static double lut_distance(const Lut *a, const Lut *b) {
    double sum = 0;
    for (int i = 0; i < 125; i++) {
        double t[3] = {(i % 5) / 4.0, (i / 5 % 5) / 4.0, (i / 25) / 4.0}, pa[3], pb[3], oa[3], ob[3];
        for (int c = 0; c < 3; c++) { pa[c] = a->lo[c] + t[c] * (a->hi[c] - a->lo[c]); pb[c] = b->lo[c] + t[c] * (b->hi[c] - b->lo[c]); }
        lut_eval(a, pa, oa); lut_eval(b, pb, ob);
        sum += sqrt((oa[0] - ob[0]) * (oa[0] - ob[0]) + (oa[1] - ob[1]) * (oa[1] - ob[1]) + (oa[2] - ob[2]) * (oa[2] - ob[2]));
    }
    return sum / 125;
}
typedef struct { double d; int i; const char *name; } Match;
static int match_cmp(const void *a, const void *b) {
    const Match *x = a, *y = b;
    return x->d < y->d ? -1 : x->d > y->d ? 1 : x->i - y->i;
}
/* Library: JSON array of {"name","cube"}; rows whose cube does not parse are skipped.
 * Returns [{"name":..,"distance":..}] nearest first, at most limit rows (limit <= 0: all);
 * null when the query cube or the library is unusable. */
FN(jstring, DnaMatchCube)(ENVC, jbyteArray cube, jbyteArray library, jint limit) {
    (void)cls;
    Lut q;
    if (load_lut(env, cube, &q)) return NULL;
    size_t n;
    char *s = jbytes(env, library, &n);
    J *lib = s ? jparse(s, n) : NULL;
    free(s);
    if (!lib || lib->t != JARR) { jfree(lib); free(q.d); return NULL; }
    int cnt = 0, m = 0;
    for (J *c = lib->kid; c; c = c->next) cnt++;
    Match *mt = malloc(sizeof(Match) * (size_t)(cnt + 1));
    for (J *c = lib->kid; c && mt; c = c->next) {
        const char *t = jstr(c, "cube", NULL);
        Lut L;
        if (!t || cube_parse(t, strlen(t), &L)) continue;
        mt[m].d = lut_distance(&q, &L); mt[m].i = m; mt[m].name = jstr(c, "name", "");
        m++;
        free(L.d);
    }
    Buf b = {0};
    if (mt) {
        qsort(mt, (size_t)m, sizeof(Match), match_cmp);
        if (limit > 0 && m > limit) m = limit;
        bstr(&b, "[");
        for (int i = 0; i < m; i++) {
            bstr(&b, i ? ",{\"name\":" : "{\"name\":");
            bjstr(&b, mt[i].name);
            bstr(&b, ",\"distance\":");
            bnum(&b, mt[i].d, 6);
            bstr(&b, "}");
        }
        bstr(&b, "]");
    }
    free(mt); jfree(lib); free(q.d);
    return jstr_take(env, b.bad ? (free(b.p), NULL) : b.p);
}

/* The 24 ColorChecker patches in chart order as sRGB 0..1 (X-Rite published 8-bit sRGB values),
 * which LutLab uses directly as probe inputs. Returns 24, or -1 when out72 is too short. */
FN(jint, Colorchecker24)(ENVC, jdoubleArray out) {
    (void)cls;
    static const unsigned char cc[72] = {
        115, 82, 68, 194, 150, 130, 98, 122, 157, 87, 108, 67, 133, 128, 177, 103, 189, 170,
        214, 126, 44, 80, 91, 166, 193, 90, 99, 94, 60, 108, 157, 188, 64, 224, 163, 46,
        56, 61, 150, 70, 148, 73, 175, 54, 60, 231, 199, 31, 187, 86, 149, 8, 133, 161,
        243, 243, 242, 200, 200, 200, 160, 160, 160, 122, 122, 121, 85, 85, 85, 52, 52, 52};
    if (jlen(env, out) < 72) return -1;
    double v[72];
    for (int i = 0; i < 72; i++) v[i] = cc[i] / 255.0;
    (*env)->SetDoubleArrayRegion(env, out, 0, 72, v);
    return 24;
}

/* CIEDE2000 between two colours taken as sRGB 0..1 (what LutLab.report passes), or as CIELAB when a
 * value exceeds 1.5, like the targets of LutEvalFit; NaN when either array is shorter than 3. */
FN(jdouble, DeltaE2000)(ENVC, jdoubleArray a, jdoubleArray b) {
    (void)cls;
    if (jlen(env, a) < 3 || jlen(env, b) < 3) return NAN;
    double x[3], y[3];
    (*env)->GetDoubleArrayRegion(env, a, 0, 3, x);
    (*env)->GetDoubleArrayRegion(env, b, 0, 3, y);
    if (!targets_are_lab(x, 1)) srgb2lab(x, x);
    if (!targets_are_lab(y, 1)) srgb2lab(y, y);
    return de2000(x, y);
}

/* Fits a size^3 cube mapping measCam (RGB 0..1) onto targetLab (sRGB 0..1 as LutLab passes,
 * or CIELAB when values exceed 1.5). Returns .cube text starting "LUT_3D_SIZE <size>", or null. */
FN(jstring, LutFitCube)(ENVC, jdoubleArray meas, jdoubleArray target, jint count, jint size, jdouble smooth, jdouble prior) {
    (void)cls;
    if (count <= 0 || size < 2 || size > 129 || jlen(env, meas) < count * 3 || jlen(env, target) < count * 3) return NULL;
    int k;
    double *x = jdoubles(env, meas, &k), *y = jdoubles(env, target, &k), *res = malloc(sizeof(double) * 3 * count);
    char *txt = NULL;
    if (x && y && res) {
        int lab = targets_are_lab(y, count);
        for (int i = 0; i < count; i++) {
            double t[3];
            if (lab) lab2rgb(y + i * 3, t);
            else for (int c = 0; c < 3; c++) t[c] = clamp01(y[i * 3 + c]);
            for (int c = 0; c < 3; c++) res[i * 3 + c] = t[c] - clamp01(x[i * 3 + c]);
        }
        double *R = fit_solve(x, res, count, size, isfinite(smooth) && smooth > 1e-6 ? smooth : 1e-6,
                              isfinite(prior) && prior > 0 ? prior : 0);
        if (R) {
            int M = size * size * size;
            for (int j = 0; j < M; j++) {
                double p[3] = {(double)(j % size), (double)(j / size % size), (double)(j / size / size)};
                for (int c = 0; c < 3; c++) R[j * 3 + c] = clamp01(p[c] / (size - 1) + R[j * 3 + c]);
            }
            txt = cube_write(size, R, NULL, NULL);
            free(R);
        }
    }
    free(x); free(y); free(res);
    return jstr_take(env, txt);
}

/* out4 = {mean DE2000, max DE2000, mean DE76, max DE76} of cube(meas) against the targets, both
 * compared in CIELAB. rc 0 ok, 1 cube unusable, -1 bad arguments. */
FN(jint, LutEvalFit)(ENVC, jbyteArray cube, jdoubleArray meas, jdoubleArray target, jint count, jdoubleArray out4) {
    (void)cls;
    if (count <= 0 || jlen(env, meas) < count * 3 || jlen(env, target) < count * 3 || jlen(env, out4) < 4) return -1;
    Lut L;
    if (load_lut(env, cube, &L)) return 1;
    int k;
    double *x = jdoubles(env, meas, &k), *y = jdoubles(env, target, &k), st[4] = {0, 0, 0, 0};
    if (!x || !y) { free(x); free(y); free(L.d); return -1; }
    int lab = targets_are_lab(y, count);
    for (int i = 0; i < count; i++) {
        double o[3], l1[3], l2[3];
        lut_eval(&L, x + i * 3, o);
        srgb2lab(o, l1);
        if (lab) memcpy(l2, y + i * 3, sizeof l2);
        else srgb2lab(y + i * 3, l2);
        double d0 = de2000(l1, l2), d1 = sqrt((l1[0] - l2[0]) * (l1[0] - l2[0]) + (l1[1] - l2[1]) * (l1[1] - l2[1]) + (l1[2] - l2[2]) * (l1[2] - l2[2]));
        st[0] += d0; st[2] += d1;
        if (d0 > st[1]) st[1] = d0;
        if (d1 > st[3]) st[3] = d1;
    }
    st[0] /= count; st[2] /= count;
    (*env)->SetDoubleArrayRegion(env, out4, 0, 4, st);
    free(x); free(y); free(L.d);
    return 0;
}

/* out = cube(rgb_i) as RGB triples. rc 0 ok, 1 cube unusable, -1 bad arguments. */
FN(jint, LutSamplePoints)(ENVC, jbyteArray cube, jdoubleArray rgb, jint count, jdoubleArray out) {
    (void)cls;
    if (count < 0 || jlen(env, rgb) < count * 3 || jlen(env, out) < count * 3) return -1;
    Lut L;
    if (load_lut(env, cube, &L)) return 1;
    int k;
    double *x = jdoubles(env, rgb, &k), *o = malloc(sizeof(double) * (3 * (size_t)count + 1));
    if (x && o) {
        for (int i = 0; i < count; i++) lut_eval(&L, x + i * 3, o + i * 3);
        (*env)->SetDoubleArrayRegion(env, out, 0, count * 3, o);
    }
    int rc = x && o ? 0 : -1;
    free(x); free(o); free(L.d);
    return rc;
}

/* Re-evaluates every node of the source cube through fn; keeps size and domain. */
typedef void (*NodeFn)(const void *ctx, double *rgb);
static char *cube_map(JNIEnv *env, jbyteArray src, NodeFn fn, const void *ctx) {
    Lut L;
    if (load_lut(env, src, &L)) return NULL;
    size_t M = (size_t)L.n * L.n * L.n;
    double *v = malloc(sizeof(double) * 3 * M);
    char *txt = NULL;
    if (v) {
        for (size_t j = 0; j < M * 3; j += 3) {
            for (int c = 0; c < 3; c++) v[j + c] = L.d[j + c];
            fn(ctx, v + j);
        }
        txt = cube_write(L.n, v, L.lo, L.hi);
    }
    free(v); free(L.d);
    return txt;
}
typedef struct { double m[9], g; } MatCtx;
static void mat_node(const void *p, double *c) {
    const MatCtx *M = p;
    double o[3];
    for (int r = 0; r < 3; r++) o[r] = pow(clamp01(M->m[r * 3] * c[0] + M->m[r * 3 + 1] * c[1] + M->m[r * 3 + 2] * c[2]), M->g);
    memcpy(c, o, sizeof o);
}
/* Node' = clamp(matrix9 (row-major) x node)^gamma; gamma <= 0 or NaN counts as 1. */
FN(jstring, LutMatrixCube)(ENVC, jbyteArray src, jdoubleArray m9, jdouble gamma) {
    (void)cls;
    if (jlen(env, m9) < 9) return NULL;
    MatCtx M;
    (*env)->GetDoubleArrayRegion(env, m9, 0, 9, M.m);
    M.g = isfinite(gamma) && gamma > 0 ? gamma : 1;
    return jstr_take(env, cube_map(env, src, mat_node, &M));
}
static void curve_node(const void *p, double *c) {
    const Curve *C = p;
    for (int k = 0; k < 3; k++) c[k] = curve_eval(&C[k + 1], curve_eval(&C[0], c[k]));
}
/* Node' = channelCurve(masterCurve(node)); null curves are identity. */
FN(jstring, LutCurveCube)(ENVC, jbyteArray src, jdoubleArray master, jdoubleArray red, jdoubleArray green, jdoubleArray blue) {
    (void)cls;
    jdoubleArray a[4] = {master, red, green, blue};
    Curve C[4];
    for (int i = 0; i < 4; i++) {
        int n;
        double *p = jdoubles(env, a[i], &n);
        curve_init(&C[i], p, n);
        free(p);
    }
    char *txt = cube_map(env, src, curve_node, C);
    for (int i = 0; i < 4; i++) free(C[i].x);
    return jstr_take(env, txt);
}

/* out = {margin, w + 2 margin, h + 2 margin}; margin = px (>= 0) or round(pct% of the short side). */
FN(jint, FrameBorder)(ENVC, jint w, jint h, jint pct, jint px, jint usePx, jintArray out) {
    (void)cls;
    if (w <= 0 || h <= 0 || jlen(env, out) < 1) return -1;
    jint m = usePx ? (px > 0 ? px : 0) : (jint)floor(pct / 100.0 * (w < h ? w : h) + 0.5);
    jint v[3] = {m, w + 2 * m, h + 2 * m};
    int n = jlen(env, out);
    (*env)->SetIntArrayRegion(env, out, 0, n < 3 ? n : 3, v);
    return 0;
}
/* out = {width, height} of the ratio box keeping the source's longest side. */
FN(jint, FrameRatio)(ENVC, jint w, jint h, jint rw, jint rh, jintArray out) {
    (void)cls;
    if (w <= 0 || h <= 0 || rw <= 0 || rh <= 0 || jlen(env, out) < 2) return -1;
    double L = w > h ? w : h;
    jint o = (jint)floor(L * (rw >= rh ? (double)rh / rw : (double)rw / rh) + 0.5);
    if (o < 1) o = 1;
    jint v[2] = {rw >= rh ? (jint)L : o, rw >= rh ? o : (jint)L};
    (*env)->SetIntArrayRegion(env, out, 0, 2, v);
    return 0;
}
/* out = pan offsets (fractions of the box) clamped so the zoomed cover-fit source still covers it. */
FN(jint, FrameClamp)(ENVC, jdouble zoom, jint bw, jint bh, jint sw, jint sh, jdouble ox, jdouble oy, jdoubleArray out) {
    (void)cls;
    if (bw <= 0 || bh <= 0 || sw <= 0 || sh <= 0 || !(zoom > 0) || jlen(env, out) < 2) return -1;
    double bs = fmin((double)bw / sw, (double)bh / sh) * zoom;
    double mx = fmax(0, (sw * bs - bw) / 2) / bw, my = fmax(0, (sh * bs - bh) / 2) / bh;
    double v[2] = {fmax(-mx, fmin(mx, ox)), fmax(-my, fmin(my, oy))};
    (*env)->SetDoubleArrayRegion(env, out, 0, 2, v);
    return 0;
}

/* Composites the project document into maxW x maxH RGBA16 (straight alpha).
 * rc 0 ok, 1 invalid document or LUT text, 3 missing image buffer or LUT, -1 bad arguments. */
FN(jint, RenderDocument)(ENVC, jbyteArray docJson, jint W, jint H, jintArray assetIds, jobjectArray assetRgba,
                         jintArray assetW, jintArray assetH, jobjectArray lutIds, jobjectArray lutTexts, jshortArray out) {
    (void)cls;
    if (W <= 0 || H <= 0 || (size_t)W * H > (1u << 26) || jlen(env, out) < W * H * 4) return -1;
    int nA = assetIds ? jlen(env, assetIds) : 0, nL = lutIds ? jlen(env, lutIds) : 0;
    if (nA > 0 && (jlen(env, assetRgba) < nA || jlen(env, assetW) < nA || jlen(env, assetH) < nA)) return -1;
    if (nL > 0 && jlen(env, lutTexts) < nL) return -1;
    size_t n;
    char *s = jbytes(env, docJson, &n);
    J *doc = s ? jparse(s, n) : NULL;
    free(s);
    if (!doc || doc->t != JOBJ) { jfree(doc); return 1; }
    Ctx X = {W, H, nA, 0, nL, -1, calloc((size_t)W * H * 4, sizeof(float)), env, NULL, NULL, NULL, assetRgba,
             calloc((size_t)nL + 1, sizeof(char *)), calloc((size_t)nL + 1, sizeof(Lut)), calloc((size_t)nL + 1, sizeof(int))};
    int rc = (X.px && X.lutId && X.luts && X.lutOk) ? 0 : -1;
    if (nA > 0) {
        X.ids = (*env)->GetIntArrayElements(env, assetIds, NULL);
        X.aw = (*env)->GetIntArrayElements(env, assetW, NULL);
        X.ah = (*env)->GetIntArrayElements(env, assetH, NULL);
        if (!X.ids || !X.aw || !X.ah) rc = -1;
    }
    for (int i = 0; !rc && i < nL; i++) {
        jbyteArray id = (jbyteArray)(*env)->GetObjectArrayElement(env, lutIds, i);
        jbyteArray tx = (jbyteArray)(*env)->GetObjectArrayElement(env, lutTexts, i);
        X.lutId[i] = jbytes(env, id, NULL);
        X.lutOk[i] = tx && !load_lut(env, tx, &X.luts[i]);
        (*env)->DeleteLocalRef(env, id); (*env)->DeleteLocalRef(env, tx);
    }
    J *gl = jget(doc, "global");
    const char *sign = jstr(gl, "sign", "none");
    int signOn = *sign && strcmp(sign, "none");
    if (!rc && signOn) {
        for (int i = nA - 1; i >= 0 && X.sigIdx < 0; i--) if (X.ids[i] == 0) X.sigIdx = i;
        if (X.sigIdx < 0) rc = 3;
    }
    if (!rc) {
        double bg[4];
        if (parse_color(jstr(gl, "bg", "#000000"), bg)) parse_color("#000000", bg);
        for (size_t j = 0; j < (size_t)W * H; j++)
            for (int c = 0; c < 4; c++) X.px[j * 4 + c] = (float)(c < 3 ? bg[c] * bg[3] : bg[3]);
        J *layers = jget(doc, "layers");
        if (layers && layers->t == JARR)
            for (J *l = layers->kid; l && !rc; l = l->next) rc = walk(&X, l, 0);
    }
    if (!rc) global_fx(&X, gl);
    if (!rc && signOn) rc = draw_signature(&X, gl);
    if (!rc) {
        jshort *o = (*env)->GetShortArrayElements(env, out, NULL);
        if (!o) rc = -1;
        for (size_t j = 0; o && j < (size_t)W * H; j++) {
            float *p = X.px + j * 4;
            double a = clamp01(p[3]);
            for (int c = 0; c < 4; c++) {
                double v = c == 3 ? a : a > 0 ? clamp01(p[c] / a) : 0;
                o[j * 4 + c] = (jshort)(uint16_t)floor(v * 65535 + 0.5);
            }
        }
        if (o) (*env)->ReleaseShortArrayElements(env, out, o, 0);
    }
    if (X.ids) (*env)->ReleaseIntArrayElements(env, assetIds, (jint *)X.ids, JNI_ABORT);
    if (X.aw) (*env)->ReleaseIntArrayElements(env, assetW, (jint *)X.aw, JNI_ABORT);
    if (X.ah) (*env)->ReleaseIntArrayElements(env, assetH, (jint *)X.ah, JNI_ABORT);
    for (int i = 0; i < nL && X.lutId; i++) { free(X.lutId[i]); if (X.luts) free(X.luts[i].d); }
    free(X.lutId); free(X.luts); free(X.lutOk); free(X.px);
    jfree(doc);
    return rc;
}

/* ------------------------------------------------------------------ PNG (16-bit RGBA) */
static void be32(unsigned char *p, uint32_t v) { p[0] = (unsigned char)(v >> 24); p[1] = (unsigned char)(v >> 16); p[2] = (unsigned char)(v >> 8); p[3] = (unsigned char)v; }
static size_t chunk(unsigned char *o, const char *type, const unsigned char *data, uint32_t len) {
    be32(o, len);
    memcpy(o + 4, type, 4);
    if (len) memcpy(o + 8, data, len);
    be32(o + 8 + len, (uint32_t)crc32(crc32(0, NULL, 0), o + 4, len + 4));
    return 12 + (size_t)len;
}
/* Colour type 6, bit depth 16, Sub filter on every row, zlib level 6. null on bad input. */
FN(jbyteArray, Png16Encode)(ENVC, jshortArray px, jint w, jint h) {
    (void)cls;
    if (w <= 0 || h <= 0 || w > (1 << 24) || (size_t)w * h > (1u << 28) || jlen(env, px) < w * h * 4) return NULL;
    size_t row = (size_t)w * 8 + 1, rawn = row * h;
    unsigned char *raw = malloc(rawn);
    uLongf zn = compressBound((uLong)rawn);
    unsigned char *z = malloc(zn), *png = malloc(zn + 64);
    jshort *s = (*env)->GetShortArrayElements(env, px, NULL);
    jbyteArray res = NULL;
    if (raw && z && png && s) {
        for (int y = 0; y < h; y++) {
            unsigned char *r = raw + row * y;
            r[0] = 1;
            for (size_t i = 0; i < (size_t)w * 4; i++) {
                uint16_t v = (uint16_t)s[(size_t)y * w * 4 + i];
                r[1 + i * 2] = (unsigned char)(v >> 8); r[2 + i * 2] = (unsigned char)v;
            }
            for (size_t i = row - 1; i >= 9; i--) r[i] = (unsigned char)(r[i] - r[i - 8]);
        }
        if (compress2(z, &zn, raw, (uLong)rawn, 6) == Z_OK) {
            unsigned char ihdr[13] = {0};
            be32(ihdr, (uint32_t)w); be32(ihdr + 4, (uint32_t)h);
            ihdr[8] = 16; ihdr[9] = 6;
            size_t k = 8;
            memcpy(png, "\x89PNG\r\n\x1a\n", 8);
            k += chunk(png + k, "IHDR", ihdr, 13);
            k += chunk(png + k, "IDAT", z, (uint32_t)zn);
            k += chunk(png + k, "IEND", NULL, 0);
            res = (*env)->NewByteArray(env, (jsize)k);
            if (res) (*env)->SetByteArrayRegion(env, res, 0, (jsize)k, (const jbyte *)png);
        }
    }
    if (s) (*env)->ReleaseShortArrayElements(env, px, s, JNI_ABORT);
    free(raw); free(z); free(png);
    return res;
}

/* ------------------------------------------------------------------ passports */
/* {"version":1,"id","name","look","band":[lo,hi]}: rc 0 valid (outBand = lo, hi), -1 bad JSON,
 * -2 version != 1, -4 id or name empty/missing, -5 band invalid (need 0 <= lo <= hi <= 100). */
FN(jint, PassportValidate)(ENVC, jbyteArray json, jdoubleArray outBand) {
    (void)cls;
    size_t n;
    char *s = jbytes(env, json, &n);
    J *d = s ? jparse(s, n) : NULL;
    free(s);
    int rc = 0;
    J *v = jget(d, "version"), *band = jget(d, "band");
    const char *id = jstr(d, "id", ""), *name = jstr(d, "name", "");
    double b[2] = {NAN, NAN};
    if (!d || d->t != JOBJ) rc = -1;
    else if (!v || v->t != JNUM || v->n != 1) rc = -2;
    else if (!*id || !*name) rc = -4;
    else {
        int k = 0;
        for (J *c = band && band->t == JARR ? band->kid : NULL; c; c = c->next, k++)
            if (k < 2) b[k] = c->t == JNUM ? c->n : NAN;
        if (k != 2 || !(b[0] >= 0 && b[0] <= b[1] && b[1] <= 100)) rc = -5;
    }
    if (!rc && jlen(env, outBand) >= 2) (*env)->SetDoubleArrayRegion(env, outBand, 0, 2, b);
    jfree(d);
    return rc;
}
