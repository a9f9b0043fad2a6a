/*
 * Lets Rust call a Kotlin sync script inspector through a handle. inspect resolves the handle in
 * FfiConverterTypeSyncScriptInspector.handleMap, lifts the script and the unsigned total, and runs
 * the call through uniffiTraitInterfaceCall with the given status. uniffiFree removes that handle
 * from the same map. vtable pairs both functions, and register must pass it to the library first.
 */
package org.pelrador

import com.sun.jna.Pointer

import org.rustbitcoin.bitcoin.FfiConverterTypeScript

internal object uniffiCallbackInterfaceSyncScriptInspector {
    internal object inspect: UniffiCallbackInterfaceSyncScriptInspectorMethod0 {
        override fun callback(
                uniffiHandle: Long,
                `script`: Pointer,
                `total`: Long,
                uniffiOutReturn: Pointer,
                uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSyncScriptInspector.handleMap.get(uniffiHandle)
            // Lifting happens inside the lambda, so it runs within uniffiTraitInterfaceCall.
            val makeCall = { ->
                uniffiObj.inspect(
                    FfiConverterTypeScript.lift(`script`),
                    FfiConverterULong.lift(`total`),
                )
            }
            // There is no return value, so uniffiOutReturn stays untouched.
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
            // Removes the entry from the map that inspect reads from.
            FfiConverterTypeSyncScriptInspector.handleMap.remove(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceSyncScriptInspector.UniffiByValue(
        inspect,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_bdkffi_fn_init_callback_vtable_syncscriptinspector(vtable)
    }
}
