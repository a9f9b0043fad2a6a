/*
 * Moves values between Kotlin and the native library. RustBuffer mirrors the native buffer struct,
 * and each FfiConverter maps one Kotlin type two ways: lift and lower give the form passed in a
 * call, while read, write and allocationSize give its bytes inside a buffer. Compound converters
 * call the primitive ones' read and write in a fixed order, so a record or list becomes one
 * contiguous big-endian byte run. lowerIntoRustBuffer sizes a native buffer with allocationSize
 * before write fills it. liftFromRustBuffer reads the buffer back and frees it, so a lifted buffer
 * must not be used again.
 */
package org.pelrador

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The field order must match the native struct layout, because JNA lays the fields out in exactly
 * this order.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    /**
     * The ByValue subclass makes JNA pass and return the struct by value rather than through a
     * pointer, which is how the native alloc and free functions declare it.
     */
    class ByValue : RustBuffer(), Structure.ByValue

    // Contents cross big-endian; JNA hands out buffers in native order.
    fun asByteBuffer(): ByteBuffer = data!!.getByteBuffer(0, len).order(ByteOrder.BIG_ENDIAN)

    companion object {
        // Allocation goes through the native library so that the matching native free can release
        // the buffer; a failing call is turned into an exception by uniffiRustCall.
        internal fun alloc(size: ULong): ByValue = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_bdkffi_rustbuffer_alloc(size.toLong(), status)
        }

        internal fun free(buf: ByValue) = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_bdkffi_rustbuffer_free(buf, status)
        }
    }
}

public interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    /**
     * Must be at least the number of bytes that write puts into the buffer, because
     * lowerIntoRustBuffer allocates exactly this size before writing.
     */
    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)

    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        val bbuf = rbuf.asByteBuffer()
        write(value, bbuf)
        // Records the bytes actually written, which may be fewer than were allocated. For example,
        // a two-item list of ULong is sized 4 + 8 + 8 = 20, and write leaves the position, and
        // hence len, at 20.
        rbuf.len = bbuf.position().toLong()
        return rbuf
    }

    /**
     * The buffer is freed in finally whether read succeeds or throws, so the caller must not touch
     * it afterwards.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        try {
            val bbuf = rbuf.asByteBuffer()
            return read(bbuf).also {
                // Every byte must be consumed. Leftover bytes mean that read and the writer
                // disagree on the layout, so lifting fails rather than returning a partial value.
                if (bbuf.hasRemaining()) throw RuntimeException("junk remaining in buffer after lifting")
            }
        } finally {
            RustBuffer.free(rbuf)
        }
    }
}

public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)

    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

/**
 * A UInt crosses as the same 32 bits in a signed Int: 4_000_000_000u lowers to -294967296 and
 * lifts back to 4_000_000_000u.
 */
public object FfiConverterUInt : FfiConverter<UInt, Int> {
    override fun lift(value: Int) = value.toUInt()

    override fun lower(value: UInt) = value.toInt()

    override fun read(buf: ByteBuffer) = lift(buf.getInt())

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(lower(value))
    }
}

public object FfiConverterInt : FfiConverter<Int, Int> {
    override fun lift(value: Int) = value

    override fun lower(value: Int) = value

    override fun read(buf: ByteBuffer) = buf.getInt()

    override fun allocationSize(value: Int) = 4UL

    override fun write(value: Int, buf: ByteBuffer) {
        buf.putInt(value)
    }
}

/**
 * ULong.MAX_VALUE lowers to -1L and lifts back unchanged, since toLong and toULong keep the bits.
 */
public object FfiConverterULong : FfiConverter<ULong, Long> {
    override fun lift(value: Long) = value.toULong()

    override fun lower(value: ULong) = value.toLong()

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * Any nonzero byte lifts to true, while lower only ever produces 0 or 1.
     */
    override fun lift(value: Byte) = value.toInt() != 0

    override fun lower(value: Boolean): Byte = if (value) 1 else 0

    override fun read(buf: ByteBuffer) = lift(buf.get())

    override fun allocationSize(value: Boolean) = 1UL

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

/**
 * A string on its own crosses as the buffer of its UTF-8 bytes; inside a buffer it is written
 * as a 4-byte length, then those bytes.
 */
public object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            // Decodes the whole buffer up to its len; unlike read, there is no length prefix here.
            return value.asByteBuffer().let { Charsets.UTF_8.decode(it).toString() }
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The allocation is sized to the UTF-8 byte count, not the character count.
        return RustBuffer.alloc(bytes.size.toULong()).also { it.asByteBuffer().put(bytes) }
    }

    override fun read(buf: ByteBuffer): String {
        // The 4-byte length prefix sizes the array, and then exactly that many bytes are read.
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * Counts UTF-8 bytes rather than characters: "é" needs 2 bytes, so its size is 4 + 2 = 6.
     */
    override fun allocationSize(value: String) = 4UL + value.toByteArray(Charsets.UTF_8).size.toULong()

    override fun write(value: String, buf: ByteBuffer) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        buf.putInt(bytes.size)
        buf.put(bytes)
    }
}

/**
 * A list crosses as a 4-byte count, then each item as its own converter writes it.
 */
public open class FfiConverterSequence<T>(private val item: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    /**
     * Reads the count first, then calls the item converter that many times in order; an empty list
     * is just a 4-byte 0.
     */
    override fun read(buf: ByteBuffer) = List(buf.getInt()) { item.read(buf) }

    /**
     * For three ULong items this gives 4 + 3 × 8 = 28.
     */
    override fun allocationSize(value: List<T>) = 4UL + value.sumOf { item.allocationSize(it) }

    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { item.write(it, buf) }
    }
}

public object FfiConverterSequenceUByte : FfiConverterSequence<UByte>(FfiConverterUByte)

public object FfiConverterSequenceULong : FfiConverterSequence<ULong>(FfiConverterULong)

public object FfiConverterSequenceTypeScriptAmount : FfiConverterSequence<ScriptAmount>(FfiConverterTypeScriptAmount)

public object FfiConverterSequenceTypeOutPoint :
    FfiConverterSequence<org.rustbitcoin.bitcoin.OutPoint>(org.rustbitcoin.bitcoin.FfiConverterTypeOutPoint)

/**
 * 255u lowers to the byte -1 and lifts back to 255u.
 */
public object FfiConverterUByte : FfiConverter<UByte, Byte> {
    override fun lift(value: Byte) = value.toUByte()

    override fun lower(value: UByte) = value.toByte()

    override fun read(buf: ByteBuffer) = lift(buf.get())

    override fun allocationSize(value: UByte) = 1UL

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

/**
 * A map crosses as a 4-byte count, then each key followed by its value.
 */
public object FfiConverterMapStringSequenceULong : FfiConverterRustBuffer<Map<String, List<ULong>>> {
    /**
     * Pairs are read in buffer order, and toMap keeps the last value for a repeated key.
     */
    override fun read(buf: ByteBuffer) = List(buf.getInt()) {
        FfiConverterString.read(buf) to FfiConverterSequenceULong.read(buf)
    }.toMap()

    /**
     * For example, one entry "a" to [1, 2] needs 4 + (4 + 1) + (4 + 16) = 29 bytes.
     */
    override fun allocationSize(value: Map<String, List<ULong>>) = 4UL + value.entries.sumOf {
        FfiConverterString.allocationSize(it.key) + FfiConverterSequenceULong.allocationSize(it.value)
    }

    override fun write(value: Map<String, List<ULong>>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (key, list) ->
            FfiConverterString.write(key, buf)
            FfiConverterSequenceULong.write(list, buf)
        }
    }
}
