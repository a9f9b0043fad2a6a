/*
 * Declares the records, enums, errors and interfaces of the wallet API, along with the buffer
 * converters some of them need. Each record converter reads and writes its fields in one fixed
 * order, and that order is the byte layout, so read and write must stay in step. Enums and error
 * variants cross as 4-byte tags starting at 1. TxBuilderInterface lists the builder's chained
 * calls, each returning a TxBuilder, with finish turning the configuration into a Psbt for a given
 * wallet.
 */
package org.pelrador

import java.nio.ByteBuffer
import org.rustbitcoin.bitcoin.Amount
import org.rustbitcoin.bitcoin.FeeRate
import org.rustbitcoin.bitcoin.FfiConverterTypeAmount
import org.rustbitcoin.bitcoin.FfiConverterTypeScript
import org.rustbitcoin.bitcoin.OutPoint
import org.rustbitcoin.bitcoin.Script

enum class KeychainKind {
    EXTERNAL,
    INTERNAL;

    companion object
}

data class KeychainAndIndex(
    var `keychain`: KeychainKind,
    var `index`: kotlin.UInt,
) {
    companion object
}

data class LocalOutput(
    var `outpoint`: OutPoint,
    var `txout`: TxOut,
    var `keychain`: KeychainKind,
    var `isSpent`: kotlin.Boolean,
) {
    companion object
}

data class TxOut(
    var `value`: Amount,
    var `scriptPubkey`: Script,
) {
    companion object
}

public object FfiConverterTypeTxOut : FfiConverterRustBuffer<TxOut> {
    /**
     * The amount comes before the script. Swapping the order in write alone would make read
     * misinterpret every TxOut.
     */
    override fun read(buf: ByteBuffer) = TxOut(FfiConverterTypeAmount.read(buf), FfiConverterTypeScript.read(buf))

    /**
     * The size is just the sum of the two field sizes, with no prefix of its own.
     */
    override fun allocationSize(value: TxOut) =
        FfiConverterTypeAmount.allocationSize(value.value) + FfiConverterTypeScript.allocationSize(value.scriptPubkey)

    override fun write(value: TxOut, buf: ByteBuffer) {
        FfiConverterTypeAmount.write(value.value, buf)
        FfiConverterTypeScript.write(value.scriptPubkey, buf)
    }
}

sealed class LockTime {
    data class Blocks(val `height`: kotlin.UInt) : LockTime()

    data class Seconds(val `consensusTime`: kotlin.UInt) : LockTime()

    companion object
}

/**
 * Each variant puts its field into the message as "errorMessage=..."; CouldNotLoad has an empty
 * message.
 */
sealed class LoadWithPersistException(message: String) : kotlin.Exception(message) {
    class Persist(val `errorMessage`: String) : LoadWithPersistException("errorMessage=$errorMessage")

    class InvalidChangeSet(val `errorMessage`: String) : LoadWithPersistException("errorMessage=$errorMessage")

    class CouldNotLoad : LoadWithPersistException("")
}

enum class ChangeSpendPolicy {
    CHANGE_ALLOWED,
    ONLY_CHANGE,
    CHANGE_FORBIDDEN;

    companion object
}

public object FfiConverterTypeChangeSpendPolicy : FfiConverterRustBuffer<ChangeSpendPolicy> {
    override fun read(buf: ByteBuffer) = try {
        // Tags are ordinal + 1: CHANGE_ALLOWED is 1, ONLY_CHANGE is 2 and CHANGE_FORBIDDEN is 3. A
        // tag of 0 or 4 indexes out of range and becomes a RuntimeException.
        ChangeSpendPolicy.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ChangeSpendPolicy) = 4UL

    override fun write(value: ChangeSpendPolicy, buf: ByteBuffer) {
        // Reordering or inserting constants changes the tags written here, so the declaration
        // order is part of the byte layout.
        buf.putInt(value.ordinal + 1)
    }
}

data class ScriptAmount(
    var `script`: Script,
    var `amount`: Amount,
) {
    companion object
}

public object FfiConverterTypeScriptAmount : FfiConverterRustBuffer<ScriptAmount> {
    /**
     * The script comes first here, the reverse of TxOut's order.
     */
    override fun read(buf: ByteBuffer) = ScriptAmount(FfiConverterTypeScript.read(buf), FfiConverterTypeAmount.read(buf))

    override fun allocationSize(value: ScriptAmount) =
        FfiConverterTypeScript.allocationSize(value.script) + FfiConverterTypeAmount.allocationSize(value.amount)

    override fun write(value: ScriptAmount, buf: ByteBuffer) {
        FfiConverterTypeScript.write(value.script, buf)
        FfiConverterTypeAmount.write(value.amount, buf)
    }
}

sealed class CreateTxException(message: String) : kotlin.Exception(message) {
    class NoRecipients : CreateTxException("")

    /**
     * Serves as the error handler for calls that can report CreateTxException: a CALL_ERROR buffer
     * is lifted into the matching variant.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CreateTxException> {
        override fun lift(error_buf: RustBuffer.ByValue): CreateTxException = FfiConverterTypeCreateTxError.lift(error_buf)
    }
}

public object FfiConverterTypeCreateTxError : FfiConverterRustBuffer<CreateTxException> {
    /**
     * Only tag 1 is known; any other tag fails instead of producing an exception.
     */
    override fun read(buf: ByteBuffer): CreateTxException = when (buf.getInt()) {
        1 -> CreateTxException.NoRecipients()
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    override fun allocationSize(value: CreateTxException) = 4UL

    override fun write(value: CreateTxException, buf: ByteBuffer) {
        // NoRecipients is the only variant, so its tag, 1, is always written.
        buf.putInt(1)
    }
}

/**
 * Implemented in Kotlin. inspect returns nothing, so an implementation can signal failure only by
 * throwing.
 */
interface FullScanScriptInspector {
    fun `inspect`(`keychain`: KeychainKind, `index`: kotlin.UInt, `script`: Script)

    companion object
}

interface SyncScriptInspector {
    fun `inspect`(`script`: Script, `total`: kotlin.ULong)

    companion object
}

/**
 * Every method except finish returns a TxBuilder, so calls chain as in the example; finish takes
 * the wallet and returns a Psbt.
 */
interface TxBuilderInterface {
    fun `addData`(`data`: List<UByte>): TxBuilder

    fun `addGlobalXpubs`(): TxBuilder

    fun `addRecipient`(`script`: Script, `amount`: Amount): TxBuilder

    fun `addUnspendable`(`unspendable`: OutPoint): TxBuilder

    fun `addUtxo`(`outpoint`: OutPoint): TxBuilder

    fun `allowDust`(`allowDust`: kotlin.Boolean): TxBuilder

    fun `changePolicy`(`changePolicy`: ChangeSpendPolicy): TxBuilder

    fun `currentHeight`(`height`: kotlin.UInt): TxBuilder

    fun `doNotSpendChange`(): TxBuilder

    fun `drainTo`(`script`: Script): TxBuilder

    fun `drainWallet`(): TxBuilder

    fun `feeAbsolute`(`fee`: Amount): TxBuilder

    fun `feeRate`(`feeRate`: FeeRate): TxBuilder

    fun `finish`(`wallet`: Wallet): Psbt

    fun `manuallySelectedOnly`(): TxBuilder

    fun `nlocktime`(`locktime`: LockTime): TxBuilder

    fun `onlySpendChange`(): TxBuilder

    fun `policyPath`(`policyPath`: Map<String, List<ULong>>, `keychain`: KeychainKind): TxBuilder

    fun `setExactSequence`(`nsequence`: kotlin.UInt): TxBuilder

    fun `setRecipients`(`recipients`: List<ScriptAmount>): TxBuilder

    fun `unspendable`(`unspendable`: List<OutPoint>): TxBuilder

    fun `version`(`version`: kotlin.Int): TxBuilder

    companion object
}
