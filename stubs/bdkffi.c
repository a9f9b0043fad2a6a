/* Stand-in for the native wallet library bdkffi, built for the tests and the example. It is no
 * wallet: a TxBuilder keeps one text line for each option called on it, finish hands the lines to
 * a Psbt, and serialize returns them. Objects are reference-counted; inspector pointers are the
 * handles that the Kotlin side lowered, and their calls go to the vtables that it registered.
 * RustBuffer contents are big-endian. */
#define _GNU_SOURCE
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } Status;

RustBuffer ffi_bdkffi_rustbuffer_alloc(uint64_t size, Status *s) {
    RustBuffer b = {size, size, calloc(size + 1, 1)};
    return b;
}

void ffi_bdkffi_rustbuffer_free(RustBuffer b, Status *s) { free(b.data); }

typedef struct { long refs; int recipients, drain; char *text; size_t size; } Obj;

static Obj *object(const char *text) {
    Obj *o = calloc(1, sizeof *o);
    o->refs = 1;
    o->text = strdup(text);
    return o;
}

static void drop(Obj *o) {
    if (__atomic_sub_fetch(&o->refs, 1, __ATOMIC_SEQ_CST) == 0) {
        free(o->text);
        free(o);
    }
}

#define OBJECT(name) \
    Obj *uniffi_bdkffi_fn_clone_##name(Obj *o, Status *s) { __atomic_add_fetch(&o->refs, 1, __ATOMIC_SEQ_CST); return o; } \
    void uniffi_bdkffi_fn_free_##name(Obj *o, Status *s) { drop(o); }
OBJECT(txbuilder)
OBJECT(wallet)
OBJECT(psbt)
OBJECT(fullscanrequestbuilder)

Obj *uniffi_bdkffi_fn_constructor_txbuilder_new(Status *s) { return object(""); }

Obj *uniffi_bdkffi_fn_constructor_wallet_new(Status *s) { return object(""); }

Obj *uniffi_bdkffi_fn_method_wallet_start_full_scan(Obj *wallet, Status *s) {
    drop(wallet);
    return object("");
}

RustBuffer uniffi_bdkffi_fn_method_psbt_serialize(Obj *psbt, Status *s) {
    size_t n = strlen(psbt->text);
    RustBuffer b = ffi_bdkffi_rustbuffer_alloc(n, s);
    memcpy(b.data, psbt->text, n);
    drop(psbt);
    return b;
}

Obj *uniffi_bdkffi_fn_method_txbuilder_finish(Obj *builder, Obj *wallet, Status *s) {
    Obj *psbt = NULL;
    if (builder->recipients || builder->drain) {
        psbt = object(builder->text);
    } else {
        s->code = 1;
        s->error_buf = ffi_bdkffi_rustbuffer_alloc(4, s);
        s->error_buf.data[3] = 1; /* CreateTxException.NoRecipients */
    }
    drop(builder);
    drop(wallet);
    return psbt;
}

/* Readers of what the Kotlin side lowered; each writes one argument, after a space. */
static uint64_t get(uint8_t **p, int n) {
    uint64_t v = 0;
    while (n--) v = v << 8 | *(*p)++;
    return v;
}

static uint8_t *pointer(uint8_t **p) { return (uint8_t *) (uintptr_t) get(p, 8); }

static void script(FILE *f, uint8_t *script) {
    int32_t n;
    memcpy(&n, script, 4);
    fputc(' ', f);
    for (int i = 0; i < n; i++) fprintf(f, "%02x", script[4 + i]);
}

static void amount(FILE *f, uint8_t *amount) {
    uint64_t v;
    memcpy(&v, amount, 8);
    fprintf(f, " %llu", (unsigned long long) v);
}

static void outpoint(FILE *f, uint8_t **p) {
    int n = get(p, 4);
    fprintf(f, " %.*s", n, *p);
    *p += n;
    fprintf(f, ":%u", (unsigned) get(p, 4));
}

static const char *KEYCHAINS[] = {"EXTERNAL", "INTERNAL"};
static const char *POLICIES[] = {"CHANGE_ALLOWED", "ONLY_CHANGE", "CHANGE_FORBIDDEN"};

/* Each option method returns a new builder: the receiver's lines, then one for this call. */
static Obj *step(Obj *o, const char *name, FILE **f) {
    Obj *r = malloc(sizeof *r);
    *r = *o;
    r->refs = 1;
    *f = open_memstream(&r->text, &r->size);
    fprintf(*f, "%s%s", o->text, name);
    return r;
}

#define BEGIN(name, ...) \
    Obj *uniffi_bdkffi_fn_method_txbuilder_##name(Obj *o, ##__VA_ARGS__, Status *s) { \
        FILE *f; \
        Obj *r = step(o, #name, &f);
#define END \
        fputc('\n', f); \
        fclose(f); \
        drop(o); \
        return r; \
    }

BEGIN(add_data, RustBuffer b)
    uint8_t *p = b.data;
    fputc(' ', f);
    for (int n = get(&p, 4); n--;) fprintf(f, "%02x", *p++);
    free(b.data);
END

BEGIN(add_global_xpubs) END

BEGIN(add_recipient, uint8_t *sc, uint8_t *am)
    script(f, sc);
    amount(f, am);
    r->recipients++;
END

BEGIN(add_unspendable, RustBuffer b)
    uint8_t *p = b.data;
    outpoint(f, &p);
    free(b.data);
END

BEGIN(add_utxo, RustBuffer b)
    uint8_t *p = b.data;
    outpoint(f, &p);
    free(b.data);
END

BEGIN(allow_dust, int8_t v) fprintf(f, " %s", v ? "true" : "false"); END

BEGIN(change_policy, RustBuffer b)
    uint8_t *p = b.data;
    fprintf(f, " %s", POLICIES[get(&p, 4) - 1]);
    free(b.data);
END

BEGIN(current_height, uint32_t v) fprintf(f, " %u", v); END

BEGIN(do_not_spend_change) END

BEGIN(drain_to, uint8_t *sc)
    script(f, sc);
    r->drain = 1;
END

BEGIN(drain_wallet) END

BEGIN(fee_absolute, uint8_t *am) amount(f, am); END

BEGIN(fee_rate, uint8_t *rate) amount(f, rate); END

BEGIN(manually_selected_only) END

BEGIN(nlocktime, RustBuffer b)
    uint8_t *p = b.data;
    const char *unit = get(&p, 4) == 1 ? "blocks" : "seconds";
    fprintf(f, " %s %u", unit, (unsigned) get(&p, 4));
    free(b.data);
END

BEGIN(only_spend_change) END

BEGIN(policy_path, RustBuffer map, RustBuffer keychain)
    uint8_t *p = map.data;
    for (int n = get(&p, 4); n--;) {
        int k = get(&p, 4);
        fprintf(f, " %.*s=", k, p);
        p += k;
        for (int i = 0, c = get(&p, 4); i < c; i++) fprintf(f, i ? ",%llu" : "%llu", (unsigned long long) get(&p, 8));
    }
    p = keychain.data;
    fprintf(f, " %s", KEYCHAINS[get(&p, 4) - 1]);
    free(map.data);
    free(keychain.data);
END

BEGIN(set_exact_sequence, uint32_t v) fprintf(f, " %u", v); END

BEGIN(set_recipients, RustBuffer b)
    uint8_t *p = b.data;
    r->recipients = get(&p, 4);
    for (int i = 0; i < r->recipients; i++) {
        if (i) fputc(',', f);
        script(f, pointer(&p));
        amount(f, pointer(&p));
    }
    free(b.data);
END

BEGIN(unspendable, RustBuffer b)
    uint8_t *p = b.data;
    for (int i = 0, n = get(&p, 4); i < n; i++) {
        if (i) fputc(',', f);
        outpoint(f, &p);
    }
    free(b.data);
END

BEGIN(version, int32_t v) fprintf(f, " %d", v); END

/* Inspectors: the pointer is the Kotlin handle, so clone returns it as it is. */
typedef struct {
    void (*inspect)(uint64_t handle, RustBuffer keychain, uint32_t index, uint8_t *script, void *out, Status *s);
    void (*free)(uint64_t handle);
} FullScanVTable;

typedef struct {
    void (*inspect)(uint64_t handle, uint8_t *script, uint64_t total, void *out, Status *s);
    void (*free)(uint64_t handle);
} SyncVTable;

static FullScanVTable *full_scan;
static SyncVTable *sync_scan;

void uniffi_bdkffi_fn_init_callback_vtable_fullscanscriptinspector(FullScanVTable *v) { full_scan = v; }

void uniffi_bdkffi_fn_init_callback_vtable_syncscriptinspector(SyncVTable *v) { sync_scan = v; }

void *uniffi_bdkffi_fn_clone_fullscanscriptinspector(void *handle, Status *s) { return handle; }

void *uniffi_bdkffi_fn_clone_syncscriptinspector(void *handle, Status *s) { return handle; }

void uniffi_bdkffi_fn_free_fullscanscriptinspector(void *handle, Status *s) { full_scan->free((uintptr_t) handle); }

void uniffi_bdkffi_fn_free_syncscriptinspector(void *handle, Status *s) { sync_scan->free((uintptr_t) handle); }

void uniffi_bdkffi_fn_method_fullscanscriptinspector_inspect(
        void *handle, RustBuffer keychain, uint32_t index, uint8_t *script, Status *s) {
    char out;
    full_scan->inspect((uintptr_t) handle, keychain, index, script, &out, s);
}

void uniffi_bdkffi_fn_method_syncscriptinspector_inspect(void *handle, uint8_t *script, uint64_t total, Status *s) {
    char out;
    sync_scan->inspect((uintptr_t) handle, script, total, &out, s);
}
