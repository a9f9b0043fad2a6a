/*
 * Round-trips two Kotlin inspectors through their converters and calls the resulting Impl objects,
 * whose calls reach the Kotlin code by way of the native library. The tests expect three things:
 * arguments arrive unchanged, an exception thrown inside an inspector comes back as an
 * InternalException containing its message, and closing an Impl removes its handle from the map.
 */
package org.pelrador

import com.sun.jna.Pointer
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.rustbitcoin.bitcoin.Script

class ScriptInspectorTest {
    /**
     * Shared by both inspectors, so one list records the order of every call across them.
     */
    private val seen = mutableListOf<Any>()

    private val fullScan = object : FullScanScriptInspector {
        override fun inspect(keychain: KeychainKind, index: UInt, script: Script) {
            seen.addAll(listOf(keychain, index, script))
            if (index == 0u) throw IllegalStateException("full scan refused")
        }
    }

    private val sync = object : SyncScriptInspector {
        override fun inspect(script: Script, total: ULong) {
            seen.addAll(listOf(script, total))
            if (total == 0UL) throw IllegalStateException("sync refused")
        }
    }

    /**
     * lower stores fullScan under a new handle and lift wraps that handle in an Impl, so inspect
     * on the result goes through native code.
     */
    private fun fullScanImpl() = FfiConverterTypeFullScanScriptInspector.run { lift(lower(fullScan)) as FullScanScriptInspectorImpl }

    private fun syncImpl() = FfiConverterTypeSyncScriptInspector.run { lift(lower(sync)) as SyncScriptInspectorImpl }

    @Test
    fun nativeCallsReachTheKotlinInspectors() {
        // 4_000_000_000u is above Int.MAX_VALUE, and ULong.MAX_VALUE crosses as -1. Both check
        // that unsigned values survive the signed FFI forms.
        fullScanImpl().inspect(KeychainKind.INTERNAL, 4_000_000_000u, Script(byteArrayOf(1, 2, 3)))
        syncImpl().inspect(Script(byteArrayOf(9)), ULong.MAX_VALUE)
        assertEquals(listOf(KeychainKind.INTERNAL, 4_000_000_000u, Script(byteArrayOf(1, 2, 3)), Script(byteArrayOf(9)), ULong.MAX_VALUE), seen)
    }

    @Test
    fun throwingInspectorFailsTheCallWithItsMessage() {
        // Index 0 makes the inspector throw after it has recorded its arguments.
        val fullScanError = assertFailsWith<InternalException> { fullScanImpl().inspect(KeychainKind.EXTERNAL, 0u, Script(byteArrayOf())) }
        assertContains(fullScanError.message!!, "full scan refused")
        val syncError = assertFailsWith<InternalException> { syncImpl().inspect(Script(byteArrayOf()), 0UL) }
        assertContains(syncError.message!!, "sync refused")
    }

    @Test
    fun closingTheImplRemovesTheHandle() {
        // The raw handle numbers are kept so the maps can be checked for them after close.
        val fullScanHandle = Pointer.nativeValue(FfiConverterTypeFullScanScriptInspector.lower(fullScan))
        val syncHandle = Pointer.nativeValue(FfiConverterTypeSyncScriptInspector.lower(sync))
        (FfiConverterTypeFullScanScriptInspector.lift(Pointer(fullScanHandle)) as FullScanScriptInspectorImpl).close()
        (FfiConverterTypeSyncScriptInspector.lift(Pointer(syncHandle)) as SyncScriptInspectorImpl).close()
        assertFailsWith<InternalException> { FfiConverterTypeFullScanScriptInspector.handleMap.get(fullScanHandle) }
        assertFailsWith<InternalException> { FfiConverterTypeSyncScriptInspector.handleMap.get(syncHandle) }
    }
}
