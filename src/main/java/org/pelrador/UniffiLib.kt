/*
 * Declares the native entry points that JNA binds by name from the bdkffi library, plus the
 * callback types and vtable structs through which that library calls Kotlin inspectors. Every
 * function takes a UniffiRustCallStatus as its last argument; the native side fills it in, and
 * uniffiRustCall checks it after the call. Objects cross as Pointer; lists, maps, records, enums
 * and strings cross as RustBuffer.ByValue; scalars cross as the signed types their converters
 * lower to. Each object type has a clone and free pair that UniffiObject receives.
 */
package org.pelrador

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure

internal interface UniffiLib : Library {
    companion object {
        /**
         * The library is loaded on first use of INSTANCE. Both inspector vtables are registered
         * with it inside the same initializer, before INSTANCE is returned.
         */
        internal val INSTANCE: UniffiLib by lazy {
            Native.load("bdkffi", UniffiLib::class.java).also { lib ->
                uniffiCallbackInterfaceFullScanScriptInspector.register(lib)
                uniffiCallbackInterfaceSyncScriptInspector.register(lib)
            }
        }

        /**
         * One cleaner is shared by every UniffiObject wrapper.
         */
        internal val CLEANER = UniffiCleaner()
    }

    /**
     * size is the ULong from allocationSize, passed as a signed Long.
     */
    fun ffi_bdkffi_rustbuffer_alloc(size: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    fun ffi_bdkffi_rustbuffer_free(buf: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)

    /**
     * Each object type has a clone and free pair taking its pointer; UniffiObject receives one
     * such pair per type as its clone and free functions.
     */
    fun uniffi_bdkffi_fn_clone_txbuilder(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_free_txbuilder(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus)

    fun uniffi_bdkffi_fn_clone_wallet(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_free_wallet(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus)

    fun uniffi_bdkffi_fn_clone_psbt(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_free_psbt(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus)

    fun uniffi_bdkffi_fn_clone_fullscanrequestbuilder(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_free_fullscanrequestbuilder(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus)

    fun uniffi_bdkffi_fn_clone_fullscanscriptinspector(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_free_fullscanscriptinspector(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus)

    fun uniffi_bdkffi_fn_clone_syncscriptinspector(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_free_syncscriptinspector(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus)

    /**
     * Constructors return a pointer that the new Kotlin wrapper takes as its own.
     */
    fun uniffi_bdkffi_fn_constructor_txbuilder_new(uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_constructor_wallet_new(uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_wallet_start_full_scan(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    /**
     * Returns a buffer that the caller must free; FfiConverterString.lift does so.
     */
    fun uniffi_bdkffi_fn_method_psbt_serialize(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * Takes the builder and wallet pointers and returns a pointer to the new Psbt.
     */
    fun uniffi_bdkffi_fn_method_txbuilder_finish(ptr: Pointer, wallet: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_add_data(ptr: Pointer, data: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_add_global_xpubs(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    /**
     * Script and Amount travel as pointers, while OutPoint, list and enum arguments travel as
     * buffers.
     */
    fun uniffi_bdkffi_fn_method_txbuilder_add_recipient(ptr: Pointer, script: Pointer, amount: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_add_unspendable(ptr: Pointer, unspendable: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_add_utxo(ptr: Pointer, outpoint: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Pointer

    /**
     * A Boolean crosses as the 0 or 1 byte produced by FfiConverterBoolean.
     */
    fun uniffi_bdkffi_fn_method_txbuilder_allow_dust(ptr: Pointer, allowDust: Byte, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_change_policy(ptr: Pointer, changePolicy: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Pointer

    /**
     * UInt values such as height cross as an Int holding the same 32 bits.
     */
    fun uniffi_bdkffi_fn_method_txbuilder_current_height(ptr: Pointer, height: Int, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_do_not_spend_change(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_drain_to(ptr: Pointer, script: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_drain_wallet(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_fee_absolute(ptr: Pointer, fee: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_fee_rate(ptr: Pointer, feeRate: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_manually_selected_only(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_nlocktime(ptr: Pointer, locktime: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_only_spend_change(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer

    /**
     * The map is a buffer laid out by FfiConverterMapStringSequenceULong, and the keychain also
     * crosses as a buffer.
     */
    fun uniffi_bdkffi_fn_method_txbuilder_policy_path(ptr: Pointer, policyPath: RustBuffer.ByValue, keychain: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_set_exact_sequence(ptr: Pointer, nsequence: Int, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_set_recipients(ptr: Pointer, recipients: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_unspendable(ptr: Pointer, unspendable: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Pointer

    fun uniffi_bdkffi_fn_method_txbuilder_version(ptr: Pointer, version: Int, uniffi_out_err: UniffiRustCallStatus): Pointer

    /**
     * Returns nothing, so a failure shows only through the call status.
     */
    fun uniffi_bdkffi_fn_method_fullscanscriptinspector_inspect(
        ptr: Pointer, keychain: RustBuffer.ByValue, index: Int, script: Pointer, uniffi_out_err: UniffiRustCallStatus,
    )

    /**
     * total crosses as the Long bits of a ULong, so ULong.MAX_VALUE arrives as -1.
     */
    fun uniffi_bdkffi_fn_method_syncscriptinspector_inspect(
        ptr: Pointer, script: Pointer, total: Long, uniffi_out_err: UniffiRustCallStatus,
    )

    /**
     * Called from INSTANCE's initializer, once per library load.
     */
    fun uniffi_bdkffi_fn_init_callback_vtable_fullscanscriptinspector(vtable: UniffiVTableCallbackInterfaceFullScanScriptInspector)

    fun uniffi_bdkffi_fn_init_callback_vtable_syncscriptinspector(vtable: UniffiVTableCallbackInterfaceSyncScriptInspector)
}

/**
 * Takes the handle of a Kotlin object; it fills the vtable's uniffiFree slot.
 */
internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}

/**
 * Receives the inspector's handle, the arguments in their FFI forms, a pointer for a return value
 * and the status to fill in if the call fails.
 */
internal interface UniffiCallbackInterfaceFullScanScriptInspectorMethod0 : Callback {
    fun callback(
        uniffiHandle: Long,
        `keychain`: RustBuffer.ByValue,
        `index`: Int,
        `script`: Pointer,
        uniffiOutReturn: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}

internal interface UniffiCallbackInterfaceSyncScriptInspectorMethod0 : Callback {
    fun callback(
        uniffiHandle: Long,
        `script`: Pointer,
        `total`: Long,
        uniffiOutReturn: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}

/**
 * The field order must match the native vtable layout: inspect first, then uniffiFree.
 */
@Structure.FieldOrder("inspect", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceFullScanScriptInspector(
    @JvmField internal var `inspect`: UniffiCallbackInterfaceFullScanScriptInspectorMethod0? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    class UniffiByValue(
        `inspect`: UniffiCallbackInterfaceFullScanScriptInspectorMethod0? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceFullScanScriptInspector(`inspect`, `uniffiFree`), Structure.ByValue
}

@Structure.FieldOrder("inspect", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceSyncScriptInspector(
    @JvmField internal var `inspect`: UniffiCallbackInterfaceSyncScriptInspectorMethod0? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    class UniffiByValue(
        `inspect`: UniffiCallbackInterfaceSyncScriptInspectorMethod0? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceSyncScriptInspector(`inspect`, `uniffiFree`), Structure.ByValue
}
