/*
 * Converts FullScanRequestBuilder objects to and from native pointers. lower clones the held
 * pointer, lift wraps a pointer in a new builder, and read and write carry that pointer through a
 * buffer as one 8-byte long.
 */
package org.pelrador

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeFullScanRequestBuilder:
    FfiConverter<FullScanRequestBuilder, Pointer> {
        override fun lower(value: FullScanRequestBuilder): Pointer = value.uniffiClonePointer()

        override fun lift(value: Pointer): FullScanRequestBuilder = FullScanRequestBuilder(value)

        override fun read(buf: ByteBuffer): FullScanRequestBuilder {
            // Pointers are always read as 8 bytes.
            return lift(Pointer(buf.getLong()))
        }

        /**
         * Matches the single long that read consumes and write produces.
         */
        override fun allocationSize(value: FullScanRequestBuilder) = 8UL

        override fun write(value: FullScanRequestBuilder, buf: ByteBuffer) {
            // Pointers are always written as 8 bytes.
            buf.putLong(Pointer.nativeValue(lower(value)))
        }
    }
