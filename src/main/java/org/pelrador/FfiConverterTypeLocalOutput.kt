/*
 * Serializes a LocalOutput as its outpoint, transaction output, keychain and spent flag, in that
 * order, each through its own converter.
 */
package org.pelrador

import java.nio.ByteBuffer
import org.rustbitcoin.bitcoin.FfiConverterTypeOutPoint

public object FfiConverterTypeLocalOutput: FfiConverterRustBuffer<LocalOutput> {
    /**
     * Named arguments fix which value goes to which field, but the buffer is still consumed in the
     * order write fills it, so both must list the fields alike.
     */
    override fun read(buf: ByteBuffer): LocalOutput {
        return LocalOutput(
            outpoint = FfiConverterTypeOutPoint.read(buf),
            txout = FfiConverterTypeTxOut.read(buf),
            keychain = FfiConverterTypeKeychainKind.read(buf),
            isSpent = FfiConverterBoolean.read(buf)
        )
    }

    /**
     * Fields are written back to back with no separators, so the total is the sum of the four
     * field sizes.
     */
    override fun allocationSize(value: LocalOutput) = (
            FfiConverterTypeOutPoint.allocationSize(value.outpoint) +
                    FfiConverterTypeTxOut.allocationSize(value.txout) +
                    FfiConverterTypeKeychainKind.allocationSize(value.keychain) +
                    FfiConverterBoolean.allocationSize(value.isSpent)
            )

    override fun write(value: LocalOutput, buf: ByteBuffer) {
        FfiConverterTypeOutPoint.write(value.outpoint, buf)
        FfiConverterTypeTxOut.write(value.txout, buf)
        FfiConverterTypeKeychainKind.write(value.keychain, buf)
        FfiConverterBoolean.write(value.isSpent, buf)
    }
}
