/*
 * Serializes a KeychainAndIndex as its keychain followed by its index, each through its own
 * converter. read must consume the fields in the same order that write appends them.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeKeychainAndIndex: FfiConverterRustBuffer<KeychainAndIndex> {
    override fun read(buf: ByteBuffer): KeychainAndIndex {
        return KeychainAndIndex(
            keychain = FfiConverterTypeKeychainKind.read(buf),
            index = FfiConverterUInt.read(buf),
        )
    }

    /**
     * Fields sit back to back with no separators, so the total is the plain sum of both field
     * sizes.
     */
    override fun allocationSize(value: KeychainAndIndex) = (
            FfiConverterTypeKeychainKind.allocationSize(value.keychain) +
                    FfiConverterUInt.allocationSize(value.index)
            )

    override fun write(value: KeychainAndIndex, buf: ByteBuffer) {
        FfiConverterTypeKeychainKind.write(value.keychain, buf)
        FfiConverterUInt.write(value.index, buf)
    }
}
