package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeKeychainAndIndex: FfiConverterRustBuffer<KeychainAndIndex> {
    override fun read(buf: ByteBuffer): KeychainAndIndex {
        return KeychainAndIndex(
            keychain = FfiConverterTypeKeychainKind.read(buf),
            index = FfiConverterUInt.read_OGnWXxg(buf),
        )
    }

    /**
     * Sum of both fields' sizes, in the same layout that write produces.
     */
    override fun allocationSize_I7RO_PI(value: KeychainAndIndex) = (
            FfiConverterTypeKeychainKind.allocationSize_I7RO_PI(value.keychain) +
                    FfiConverterUInt.allocationSize_j8A87jM(value.index)
            )

    /**
     * Order must match read, keychain then index, or the other side misreads the buffer.
     */
    override fun write(value: KeychainAndIndex, buf: ByteBuffer) {
        FfiConverterTypeKeychainKind.write(value.keychain, buf)
        FfiConverterUInt.write_qim9Vi0(value.index, buf)
    }
}
