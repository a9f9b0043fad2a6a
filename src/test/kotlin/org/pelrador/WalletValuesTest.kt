/*
 * Checks the FFI converters for wallet values. Lowering a value to a RustBuffer and lifting it
 * back must give an equal value, or the same variant and message for errors. Enums and sealed
 * types must write a leading 4-byte tag starting at 1. A buffer whose tag matches no variant must
 * make read throw.
 */
package org.pelrador

import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import org.rustbitcoin.bitcoin.Amount
import org.rustbitcoin.bitcoin.OutPoint
import org.rustbitcoin.bitcoin.Script

class WalletValuesTest {
    private fun <T> roundTrip(converter: FfiConverterRustBuffer<T>, value: T) = converter.lift(converter.lower(value))

    /**
     * Reads the first four bytes as an int, in ByteBuffer's default big-endian order. It then
     * frees the buffer, because nothing lifts it.
     */
    private fun tag(buf: RustBuffer.ByValue) = buf.asByteBuffer().getInt().also { RustBuffer.free(buf) }

    @Test
    fun valuesReadBackEqual() {
        val output = LocalOutput(
            OutPoint("ab".repeat(32), 3u),
            TxOut(Amount(5_000UL), Script(byteArrayOf(0x00, 0x14, 0x7f))),
            KeychainKind.INTERNAL,
            true,
        )
        assertEquals(output, roundTrip(FfiConverterTypeLocalOutput, output))
        // 4_000_000_000 is above Int.MAX_VALUE, so this checks that the full unsigned 32-bit range
        // survives.
        val index = KeychainAndIndex(KeychainKind.EXTERNAL, 4_000_000_000u)
        assertEquals(index, roundTrip(FfiConverterTypeKeychainAndIndex, index))
        for (lockTime in listOf(LockTime.Blocks(840_000u), LockTime.Seconds(1_700_000_000u))) {
            assertEquals(lockTime, roundTrip(FfiConverterTypeLockTime, lockTime))
        }
        // The error variants are compared by type and errorMessage, not with assertEquals.
        val persist = roundTrip(FfiConverterTypeLoadWithPersistError, LoadWithPersistException.Persist("disk full"))
        assertEquals("disk full", assertIs<LoadWithPersistException.Persist>(persist).errorMessage)
        val invalid = roundTrip(FfiConverterTypeLoadWithPersistError, LoadWithPersistException.InvalidChangeSet("bad"))
        assertEquals("bad", assertIs<LoadWithPersistException.InvalidChangeSet>(invalid).errorMessage)
        // CouldNotLoad carries no message, so only its variant is checked.
        assertIs<LoadWithPersistException.CouldNotLoad>(
            roundTrip(FfiConverterTypeLoadWithPersistError, LoadWithPersistException.CouldNotLoad())
        )
    }

    @Test
    fun tagsAsTheConvertersWriteThem() {
        assertEquals(1, tag(FfiConverterTypeKeychainKind.lower(KeychainKind.EXTERNAL)))
        assertEquals(2, tag(FfiConverterTypeKeychainKind.lower(KeychainKind.INTERNAL)))
        assertEquals(1, tag(FfiConverterTypeLockTime.lower(LockTime.Blocks(1u))))
        assertEquals(2, tag(FfiConverterTypeLockTime.lower(LockTime.Seconds(1u))))
    }

    @Test
    fun unknownTagThrows() {
        for (converter in listOf(FfiConverterTypeKeychainKind, FfiConverterTypeLockTime, FfiConverterTypeLoadWithPersistError)) {
            // A fresh 8-byte buffer is all zeros, so each converter reads tag 0. For KeychainKind
            // and LockTime, tags start at 1, as the test above shows.
            assertFailsWith<RuntimeException> { converter.read(ByteBuffer.allocate(8)) }
        }
    }
}
