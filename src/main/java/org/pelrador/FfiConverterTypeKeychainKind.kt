/*
 * Maps each KeychainKind to a 4-byte tag equal to its ordinal plus one, so the first constant is
 * written as 1.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeKeychainKind: FfiConverterRustBuffer<KeychainKind> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0 or one past the last constant indexes out of range and is rethrown below.
        KeychainKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: KeychainKind) = 4UL

    override fun write(value: KeychainKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
