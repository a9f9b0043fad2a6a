/*
 * Wraps native objects in Kotlin classes, each holding one native reference and releasing it
 * through a Cleaner. Every method call hands the native side a fresh clone from
 * uniffiClonePointer. The wrapper's own reference therefore stays valid until destroy, close or
 * garbage collection frees it, once. The object converters pass wrappers as raw pointers, written
 * into buffers as 8-byte longs. The inspector converter works differently: lowering stores a
 * Kotlin implementation in a handle map and sends its handle, while lifting wraps a pointer in an
 * Impl whose calls go back through the native library.
 */
package org.pelrador

import com.sun.jna.Pointer
import java.nio.ByteBuffer
import org.rustbitcoin.bitcoin.FfiConverterTypeScript
import org.rustbitcoin.bitcoin.Script

/**
 * Owns one reference to a native object, as TxBuilder does: the cleaner registered here drops it
 * through `free` once the wrapper is unreachable, unless destroy or close did so first.
 */
abstract class UniffiObject internal constructor(
    protected val pointer: Pointer,
    free: (Pointer, UniffiRustCallStatus) -> Unit,
    private val clone: (Pointer, UniffiRustCallStatus) -> Pointer,
) : Disposable, AutoCloseable {
    /**
     * Registered in the constructor, so every wrapper is tracked from the moment it exists; the
     * action holds only the pointer and the free function.
     */
    protected val cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer, free))

    /**
     * The Cleaner runs the action at most once. Calling destroy, then close, then letting the
     * wrapper be collected still frees the native reference only once.
     */
    override fun destroy() = cleanable.clean()

    override fun close() = destroy()

    /**
     * Each call gets its own clone, which leaves the wrapper's own reference for the clean action.
     */
    fun uniffiClonePointer(): Pointer = uniffiRustCall { clone(pointer, it) }

    // A class rather than a closure, so that the action does not capture this wrapper.
    private class UniffiCleanAction(
        private val pointer: Pointer,
        private val free: (Pointer, UniffiRustCallStatus) -> Unit,
    ) : Runnable {
        override fun run() = uniffiRustCall { free(pointer, it) }
    }
}

open class Wallet(pointer: Pointer) :
    UniffiObject(pointer, UniffiLib.INSTANCE::uniffi_bdkffi_fn_free_wallet, UniffiLib.INSTANCE::uniffi_bdkffi_fn_clone_wallet) {
    /**
     * The pointer returned by the native constructor becomes the reference this wrapper owns.
     */
    constructor() : this(uniffiRustCall { _status -> UniffiLib.INSTANCE.uniffi_bdkffi_fn_constructor_wallet_new(_status) })

    fun `startFullScan`(): FullScanRequestBuilder = FfiConverterTypeFullScanRequestBuilder.lift(uniffiRustCall { _status ->
        UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_wallet_start_full_scan(uniffiClonePointer(), _status)
    })

    companion object
}

public object FfiConverterTypeWallet : FfiConverter<Wallet, Pointer> {
    /**
     * Hands out a clone, so lowering a wallet leaves the Kotlin wrapper's reference untouched.
     */
    override fun lower(value: Wallet): Pointer = value.uniffiClonePointer()

    /**
     * The lifted pointer is taken as owned: the new wrapper registers it with the cleaner and
     * frees it later.
     */
    override fun lift(value: Pointer) = Wallet(value)

    /**
     * Inside a buffer the pointer travels as its 8-byte address, matching allocationSize.
     */
    override fun read(buf: ByteBuffer) = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: Wallet) = 8UL

    override fun write(value: Wallet, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}

open class Psbt(pointer: Pointer) :
    UniffiObject(pointer, UniffiLib.INSTANCE::uniffi_bdkffi_fn_free_psbt, UniffiLib.INSTANCE::uniffi_bdkffi_fn_clone_psbt) {
    /**
     * The returned buffer is decoded as a UTF-8 string and freed by FfiConverterString.lift.
     */
    fun `serialize`(): String = FfiConverterString.lift(uniffiRustCall { _status ->
        UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_psbt_serialize(uniffiClonePointer(), _status)
    })

    companion object
}

public object FfiConverterTypePsbt : FfiConverter<Psbt, Pointer> {
    override fun lower(value: Psbt): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer) = Psbt(value)

    override fun read(buf: ByteBuffer) = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: Psbt) = 8UL

    override fun write(value: Psbt, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}

open class FullScanRequestBuilder(pointer: Pointer) : UniffiObject(
    pointer,
    UniffiLib.INSTANCE::uniffi_bdkffi_fn_free_fullscanrequestbuilder,
    UniffiLib.INSTANCE::uniffi_bdkffi_fn_clone_fullscanrequestbuilder,
) {
    companion object
}

/**
 * An inspector that lives on the native side; its pointer is the handle it was lowered under.
 */
open class FullScanScriptInspectorImpl(pointer: Pointer) : FullScanScriptInspector, UniffiObject(
    pointer,
    UniffiLib.INSTANCE::uniffi_bdkffi_fn_free_fullscanscriptinspector,
    UniffiLib.INSTANCE::uniffi_bdkffi_fn_clone_fullscanscriptinspector,
) {
    /**
     * Each argument is lowered to the FFI form the native inspect function declares: the keychain
     * as a buffer, the index as a signed Int and the script as a pointer.
     */
    override fun `inspect`(`keychain`: KeychainKind, `index`: kotlin.UInt, `script`: Script) = uniffiRustCall { _status ->
        UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_fullscanscriptinspector_inspect(
            uniffiClonePointer(),
            FfiConverterTypeKeychainKind.lower(`keychain`),
            FfiConverterUInt.lower(`index`),
            FfiConverterTypeScript.lower(`script`),
            _status,
        )
    }

    companion object
}

open class SyncScriptInspectorImpl(pointer: Pointer) : SyncScriptInspector, UniffiObject(
    pointer,
    UniffiLib.INSTANCE::uniffi_bdkffi_fn_free_syncscriptinspector,
    UniffiLib.INSTANCE::uniffi_bdkffi_fn_clone_syncscriptinspector,
) {
    override fun `inspect`(`script`: Script, `total`: kotlin.ULong) = uniffiRustCall { _status ->
        UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_syncscriptinspector_inspect(
            uniffiClonePointer(),
            FfiConverterTypeScript.lower(`script`),
            FfiConverterULong.lower(`total`),
            _status,
        )
    }

    companion object
}

public object FfiConverterTypeSyncScriptInspector : FfiConverter<SyncScriptInspector, Pointer> {
    internal val handleMap = UniffiHandleMap<SyncScriptInspector>()

    /**
     * Each lower adds a new entry, even for the same object, so lowering one inspector twice
     * yields two handles, such as 1 and 2.
     */
    override fun lower(value: SyncScriptInspector) = Pointer(handleMap.insert(value))

    /**
     * Lifting does not return the Kotlin object from the map. It wraps the pointer in a
     * SyncScriptInspectorImpl, so lift(lower(x)) is an Impl, not x.
     */
    override fun lift(value: Pointer): SyncScriptInspector = SyncScriptInspectorImpl(value)

    override fun read(buf: ByteBuffer) = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: SyncScriptInspector) = 8UL

    override fun write(value: SyncScriptInspector, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
