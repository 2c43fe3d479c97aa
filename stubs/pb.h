/*
 * Stand-in support: the few protobuf wire-format routines that the native solver and simulator
 * stand-ins need to exchange serialized MeaResult and MLResult messages with the Java side.
 */
#ifndef PB_H
#define PB_H

#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    uint8_t *data;
    size_t len, cap;
} pb_buf;

static void pb_put(pb_buf *b, const void *p, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 64;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
}

static void pb_varint(pb_buf *b, uint64_t v) {
    uint8_t c;
    do {
        c = v & 0x7F;
        v >>= 7;
        if (v) c |= 0x80;
        pb_put(b, &c, 1);
    } while (v);
}

/* A double field: tag with wire type 1, then 8 little-endian bytes. */
static void pb_double(pb_buf *b, int field, double v) {
    pb_varint(b, (uint64_t) field << 3 | 1);
    pb_put(b, &v, 8);
}

/* A length-delimited field holding the bytes of another buffer. */
static void pb_message(pb_buf *b, int field, const pb_buf *m) {
    pb_varint(b, (uint64_t) field << 3 | 2);
    pb_varint(b, m->len);
    pb_put(b, m->data, m->len);
}

typedef struct {
    const uint8_t *p, *end;
} pb_reader;

static int pb_read_varint(pb_reader *r, uint64_t *v) {
    *v = 0;
    for (int shift = 0; r->p < r->end && shift < 64; shift += 7) {
        uint8_t c = *r->p++;
        *v |= (uint64_t) (c & 0x7F) << shift;
        if (!(c & 0x80)) return 1;
    }
    return 0;
}

/*
 * Reads the next field: its number and wire type, and for wire type 1 the double, for wire type
 * 0 the varint, for wire type 2 a reader over its bytes. Returns 0 at the end or on bad input.
 */
static int pb_next(pb_reader *r, int *field, int *type, uint64_t *varint, double *dbl, pb_reader *sub) {
    uint64_t key, n;
    if (r->p >= r->end || !pb_read_varint(r, &key)) return 0;
    *field = (int) (key >> 3);
    *type = (int) (key & 7);
    switch (*type) {
        case 0:
            return pb_read_varint(r, varint);
        case 1:
            if (r->end - r->p < 8) return 0;
            memcpy(dbl, r->p, 8);
            r->p += 8;
            return 1;
        case 2:
            if (!pb_read_varint(r, &n) || (uint64_t) (r->end - r->p) < n) return 0;
            sub->p = r->p;
            sub->end = r->p + n;
            r->p += n;
            return 1;
        case 5:
            if (r->end - r->p < 4) return 0;
            r->p += 4;
            return 1;
        default:
            return 0;
    }
}

#endif
