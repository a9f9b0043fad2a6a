/*
 * Lets Rust call a Kotlin full-scan script inspector through a handle. inspect looks the handle up
 * in FfiConverterTypeFullScanScriptInspector.handleMap and lifts the keychain, index and script to
 * Kotlin values. It then runs the call through uniffiTraitInterfaceCall with the given status
 * struct. uniffiFree removes the handle from that same map. register must hand vtable to the
 * library before Rust can reach either function.
 */
package org.pelrador

import com.sun.jna.Pointer

import org.rustbitcoin.bitcoin.FfiConverterTypeScript

internal object uniffiCallbackInterfaceFullScanScriptInspector {
    internal object inspect: UniffiCallbackInterfaceFullScanScriptInspectorMethod0 {
        override fun callback(
                uniffiHandle: Long,
                `keychain`: RustBuffer.ByValue,
                `index`: Int,
                `script`: Pointer,
                uniffiOutReturn: Pointer,
                uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeFullScanScriptInspector.handleMap.get(uniffiHandle)
            // The arguments are lifted inside this lambda, so lifting happens within
            // uniffiTraitInterfaceCall rather than before it.
            val makeCall = { ->
                uniffiObj.inspect(
                    FfiConverterTypeKeychainKind.lift(`keychain`),
                    FfiConverterUInt.lift(`index`),
                    FfiConverterTypeScript.lift(`script`),
                )
            }
            // The inspector returns Unit, so nothing is written to uniffiOutReturn.
            val writeReturn = { _: Unit -> }
            uniffiTraitInterfaceCall(
                uniffiCallStatus,
                makeCall,
                writeReturn,
            )
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removes the entry from the same map that inspect reads from.
            FfiConverterTypeFullScanScriptInspector.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceFullScanScriptInspector.UniffiByValue(
        inspect,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_bdkffi_fn_init_callback_vtable_fullscanscriptinspector(vtable)
    }
}
