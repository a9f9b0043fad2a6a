package org.pelrador

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeFullScanScriptInspector: FfiConverter<FullScanScriptInspector, Pointer> {
    /**
     * Holds each lowered inspector so its handle can be resolved later; every lower call inserts
     * again.
     */
    internal val handleMap = UniffiHandleMap<FullScanScriptInspector>()

    // The callback object is registered in the handle map and its handle is passed as the pointer.
    override fun lower(value: FullScanScriptInspector): Pointer {
        return Pointer(handleMap.insert(value))
    }

    override fun lift(value: Pointer): FullScanScriptInspector {
        // An incoming pointer is wrapped in FullScanScriptInspectorImpl, not looked up in
        // handleMap.
        return FullScanScriptInspectorImpl(value)
    }

    override fun read(buf: ByteBuffer): FullScanScriptInspector {
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: FullScanScriptInspector) = 8UL

    override fun write(value: FullScanScriptInspector, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
