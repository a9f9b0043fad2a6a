/*
 * Wraps a native transaction-builder handle so Kotlin code can configure it through chained calls
 * and then turn it into a Psbt with finish. Each configuring method runs inside callWithPointer,
 * which raises a reference count and passes a freshly cloned pointer to a native function. The
 * pointer that function returns is lifted into a new TxBuilder, so each chained step yields
 * another wrapper. The count starts at 1 for the object itself; destroy or close drops that share,
 * and whichever decrement reaches zero runs the registered clean action. FfiConverterTypeTxBuilder
 * moves these wrappers across the boundary as 8-byte pointer values.
 */
package org.pelrador

import com.sun.jna.Pointer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.rustbitcoin.bitcoin.Amount
import org.rustbitcoin.bitcoin.FeeRate
import org.rustbitcoin.bitcoin.FfiConverterTypeAmount
import org.rustbitcoin.bitcoin.FfiConverterTypeFeeRate
import org.rustbitcoin.bitcoin.FfiConverterTypeOutPoint
import org.rustbitcoin.bitcoin.FfiConverterTypeScript
import org.rustbitcoin.bitcoin.OutPoint
import org.rustbitcoin.bitcoin.Script

open class TxBuilder: Disposable, AutoCloseable, TxBuilderInterface
{

    // Stores the pointer and registers a UniffiCleanAction for it; destroy and callWithPointer
    // call cleanable.clean() once callCounter drops to zero.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With a null pointer, the clean action registered below has nothing to free, because
        // UniffiCleanAction skips null.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Asks the native side for a new builder and hands the returned pointer to the primary
    // constructor, so it is registered for cleanup like any other.
    constructor() :
        this(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_constructor_txbuilder_new(
        _status)
}
    )

    // Null only for objects made through the NoPointer constructor; it is never reassigned after
    // construction.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Makes sure the object's own share of callCounter is dropped at most once, even if destroy
    // and close are both called, or are called from several threads.
    private val wasDestroyed = AtomicBoolean(false)
    // Counts live holders of the pointer: 1 for the object itself plus one for each call running
    // inside callWithPointer. Zero means clean has already been triggered.
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no call is running; otherwise the last running call's finally
                // block does the cleaning. Example: count 1, a call enters (2), destroy runs (1),
                // the call returns (0) and cleans.
                cleanable.clean()
            }
        }
    }

    // Synchronized only serializes close calls with each other; destroy itself relies on the
    // atomic flag to run its body once.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Runs the block while holding a share of callCounter, so a concurrent destroy cannot trigger
    // clean mid-call. An exception from the block still releases the share in finally.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero is final: once clean has been triggered, no call may start, since the native
            // object may already be freed.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping to a negative count, which would break the zero test.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // Each call receives a new pointer from uniffiClonePointer rather than the stored
            // field.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // True only if destroy ran while this call was in flight, which makes this call
                // the last holder.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Frees the handle through the native free function. A null pointer, from a NoPointer
         * object, leads to no native call at all.
         */
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_bdkffi_fn_free_txbuilder(ptr, status)
                }
            }
        }
    }
    
    // Asks the native clone function for a new pointer based on the stored one. The !! throws
    // NullPointerException for an object created with NoPointer. Used by callWithPointer and by
    // FfiConverterTypeTxBuilder.lower.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_bdkffi_fn_clone_txbuilder(pointer!!, status)
        }
    }

    
    // Lowers the byte list with FfiConverterSequenceUByte. Like every setter below, it returns a
    // new TxBuilder wrapping the pointer the native call returns, while this instance still needs
    // its own destroy or close.
    override fun `addData`(`data`: List<UByte>): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_add_data(
        it,
         FfiConverterSequenceUByte.lower(`data`),
         _status)
}
        }.let {
            // The new wrapper registers its own clean action, so every chained step adds one more
            // object to release.
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // Takes no arguments; only the receiver pointer crosses the boundary.
    override fun `addGlobalXpubs`(): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_add_global_xpubs(
        it,
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // Script and Amount are lowered separately and passed as two arguments in that order.
    override fun `addRecipient`(`script`: Script, `amount`: Amount): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_add_recipient(
        it,
         FfiConverterTypeScript.lower(`script`),FfiConverterTypeAmount.lower(`amount`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // Lowers a single OutPoint, whereas unspendable lowers a whole list in one call.
    override fun `addUnspendable`(`unspendable`: OutPoint): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_add_unspendable(
        it,
         FfiConverterTypeOutPoint.lower(`unspendable`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // The outpoint is lowered with FfiConverterTypeOutPoint before the native call.
    override fun `addUtxo`(`outpoint`: OutPoint): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_add_utxo(
        it,
         FfiConverterTypeOutPoint.lower(`outpoint`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // The Kotlin Boolean goes through FfiConverterBoolean before the native call.
    override fun `allowDust`(`allowDust`: kotlin.Boolean): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_allow_dust(
        it,
         FfiConverterBoolean.lower(`allowDust`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    override fun `changePolicy`(`changePolicy`: ChangeSpendPolicy): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_change_policy(
        it,
         FfiConverterTypeChangeSpendPolicy.lower(`changePolicy`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // The height is an unsigned 32-bit value, lowered by FfiConverterUInt.
    override fun `currentHeight`(`height`: kotlin.UInt): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_current_height(
        it,
         FfiConverterUInt.lower(`height`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    override fun `doNotSpendChange`(): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_do_not_spend_change(
        it,
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // Only the lowered Script is passed besides the receiver.
    override fun `drainTo`(`script`: Script): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_drain_to(
        it,
         FfiConverterTypeScript.lower(`script`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // Takes no arguments, just like doNotSpendChange and onlySpendChange.
    override fun `drainWallet`(): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_drain_wallet(
        it,
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // The fee is lowered with the same Amount converter that addRecipient uses.
    override fun `feeAbsolute`(`fee`: Amount): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_fee_absolute(
        it,
         FfiConverterTypeAmount.lower(`fee`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    override fun `feeRate`(`feeRate`: FeeRate): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_fee_rate(
        it,
         FfiConverterTypeFeeRate.lower(`feeRate`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // Unlike the setters, this method returns a Psbt and goes through uniffiRustCallWithError with
    // CreateTxException, so a native failure surfaces as that exception rather than as a new
    // builder. The wallet is lowered alongside the receiver pointer.
    @Throws(CreateTxException::class)override fun `finish`(`wallet`: Wallet): Psbt {
        return FfiConverterTypePsbt.lift(
    callWithPointer {
    uniffiRustCallWithError(CreateTxException) { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_finish(
        it,
         FfiConverterTypeWallet.lower(`wallet`),
         _status)
}
        })
    }
    
    override fun `manuallySelectedOnly`(): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_manually_selected_only(
        it,
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // The LockTime value is lowered by FfiConverterTypeLockTime.
    override fun `nlocktime`(`locktime`: LockTime): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_nlocktime(
        it,
         FfiConverterTypeLockTime.lower(`locktime`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    override fun `onlySpendChange`(): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_only_spend_change(
        it,
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // The map from String to lists of ULong is lowered in a single converter call, then passed
    // together with the lowered keychain kind.
    override fun `policyPath`(`policyPath`: Map<String, List<ULong>>, `keychain`: KeychainKind): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_policy_path(
        it,
         FfiConverterMapStringSequenceULong.lower(`policyPath`),FfiConverterTypeKeychainKind.lower(`keychain`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // Like currentHeight, this takes an unsigned 32-bit value, lowered by FfiConverterUInt.
    override fun `setExactSequence`(`nsequence`: kotlin.UInt): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_set_exact_sequence(
        it,
         FfiConverterUInt.lower(`nsequence`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // The whole recipient list is lowered at once as a sequence of ScriptAmount.
    override fun `setRecipients`(`recipients`: List<ScriptAmount>): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_set_recipients(
        it,
         FfiConverterSequenceTypeScriptAmount.lower(`recipients`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // List form of addUnspendable: every OutPoint is lowered together in one call.
    override fun `unspendable`(`unspendable`: List<OutPoint>): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_unspendable(
        it,
         FfiConverterSequenceTypeOutPoint.lower(`unspendable`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    
    // A signed Int, lowered by FfiConverterInt.
    override fun `version`(`version`: kotlin.Int): TxBuilder {
        return callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_bdkffi_fn_method_txbuilder_version(
        it,
         FfiConverterInt.lower(`version`),
         _status)
}
        }.let {
            FfiConverterTypeTxBuilder.lift(it)
        }
    }
    

    

    companion object
}

/**
 * Converts between TxBuilder wrappers and raw pointers for the native calls. lift and read create
 * new wrappers, while lower and write hand out cloned pointers.
 */
public object FfiConverterTypeTxBuilder: FfiConverter<TxBuilder, Pointer> {
    /**
     * Clones the pointer instead of returning the stored one, so the receiving native call gets
     * its own pointer and this wrapper's field is untouched.
     */
    override fun lower(value: TxBuilder): Pointer = value.uniffiClonePointer()

    /**
     * Every lift creates a new wrapper with its own count of 1 and its own clean action.
     */
    override fun lift(value: Pointer): TxBuilder {
        return TxBuilder(value)
    }

    /**
     * Reads the pointer as a long in the buffer's current byte order, then wraps it through lift.
     */
    override fun read(buf: ByteBuffer): TxBuilder {
        // Pointers are read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Fixed at 8 bytes, matching the single putLong in write.
     */
    override fun allocationSize(value: TxBuilder) = 8UL

    /**
     * Writes the numeric address of a fresh clone obtained from lower.
     */
    override fun write(value: TxBuilder, buf: ByteBuffer) {
        // Pointers are written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
