/*
 * Runs each native call with a fresh status struct and turns a non-success status into a Kotlin
 * exception after the call returns. A CALL_ERROR is lifted by the given error handler, and the
 * null handler used by uniffiRustCall maps it to InternalException. An unexpected error carries a
 * message buffer, or stands for a panic when that buffer is empty. uniffiTraitInterfaceCall uses
 * the same status in the other direction, while UniffiHandleMap and UniffiCleaner manage the
 * lifetimes of objects that cross the boundary.
 */
package org.pelrador

import com.sun.jna.Structure
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    /**
     * Starts at success, so a call that never writes the status counts as successful.
     */
    @JvmField var code: Byte = UNIFFI_CALL_SUCCESS
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    companion object {
        const val UNIFFI_CALL_SUCCESS: Byte = 0
        const val UNIFFI_CALL_ERROR: Byte = 1
        const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2
    }
}

class InternalException(message: String) : kotlin.Exception(message)

/**
 * Lifts the error that a call reported with UNIFFI_CALL_ERROR.
 */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        // Frees the error buffer without reading it, since these calls declare no error type.
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

internal inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    // The result is taken before the status is checked; on failure it is dropped and the exception
    // is thrown instead.
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

internal fun <E : kotlin.Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
) {
    when (status.code) {
        UniffiRustCallStatus.UNIFFI_CALL_SUCCESS -> return
        UniffiRustCallStatus.UNIFFI_CALL_ERROR -> throw errorHandler.lift(status.error_buf)
        UniffiRustCallStatus.UNIFFI_CALL_UNEXPECTED_ERROR -> throw InternalException(
            if (status.error_buf.len > 0) FfiConverterString.lift(status.error_buf) else "Rust panic"
        )
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/**
 * Runs a call of the native side into a Kotlin object; what it throws is handed back in the
 * call status as an unexpected error carrying its text.
 */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        callStatus.code = UniffiRustCallStatus.UNIFFI_CALL_UNEXPECTED_ERROR
        // Stores e.toString(), so an IllegalStateException with the message "full scan refused"
        // arrives as "java.lang.IllegalStateException: full scan refused".
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Kotlin objects handed to the native side, under handles that start at 1, so that no handle is
 * a null pointer.
 */
internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    /**
     * Starts at 0, and incrementAndGet runs before each use, so the first handle is 1.
     */
    private val counter = AtomicLong(0)

    fun insert(obj: T): Long = counter.incrementAndGet().also { map[it] = obj }

    /**
     * Fails for a handle that was never issued or has been removed.
     */
    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap: invalid handle")

    fun remove(handle: Long) {
        map.remove(handle)
    }
}

class UniffiCleaner {
    fun interface Cleanable {
        fun clean()
    }

    private val cleaner = java.lang.ref.Cleaner.create()

    /**
     * Wraps the JDK Cleaner's Cleanable, whose clean runs the task at most once.
     */
    fun register(value: Any, cleanUpTask: Runnable): Cleanable = Cleanable(cleaner.register(value, cleanUpTask)::clean)
}

interface Disposable {
    fun destroy()
}

object NoPointer
