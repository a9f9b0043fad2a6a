// Stand-in for the bitcoin types that the bindings import from another library: only the members
// that the bindings call. Script, Amount and FeeRate cross as pointers to memory the object owns
// (Script: a 4-byte length, then its bytes; Amount and FeeRate: 8 bytes); OutPoint crosses as a
// record in a RustBuffer.
package org.rustbitcoin.bitcoin

import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.nio.ByteBuffer
import org.pelrador.FfiConverter
import org.pelrador.FfiConverterRustBuffer
import org.pelrador.FfiConverterString
import org.pelrador.FfiConverterUInt

/**
 * Equal when the memory they own holds the same bytes.
 */
abstract class PointerValue(internal val memory: Memory) {
    override fun equals(other: Any?) = other is PointerValue && other.javaClass == javaClass &&
        memory.getByteArray(0, memory.size().toInt()).contentEquals(other.memory.getByteArray(0, other.memory.size().toInt()))

    override fun hashCode() = memory.getByteArray(0, memory.size().toInt()).contentHashCode()
}

class Script(bytes: ByteArray) : PointerValue(Memory(4L + bytes.size).apply {
    setInt(0, bytes.size)
    write(4, bytes, 0, bytes.size)
})

class Amount(sat: ULong) : PointerValue(Memory(8).apply { setLong(0, sat.toLong()) })

class FeeRate(satPerVb: ULong) : PointerValue(Memory(8).apply { setLong(0, satPerVb.toLong()) })

data class OutPoint(val txid: String, val vout: UInt)

/**
 * Lowers to the value's own memory; lifts a copy of the memory a pointer shows.
 */
abstract class FfiConverterPointerValue<T : PointerValue>(private val copy: (Pointer) -> T) : FfiConverter<T, Pointer> {
    override fun lift(value: Pointer) = copy(value)

    override fun lower(value: T): Pointer = value.memory

    override fun read(buf: ByteBuffer) = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: T) = 8UL

    override fun write(value: T, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}

object FfiConverterTypeScript : FfiConverterPointerValue<Script>({ Script(it.getByteArray(4, it.getInt(0))) })

object FfiConverterTypeAmount : FfiConverterPointerValue<Amount>({ Amount(it.getLong(0).toULong()) })

object FfiConverterTypeFeeRate : FfiConverterPointerValue<FeeRate>({ FeeRate(it.getLong(0).toULong()) })

object FfiConverterTypeOutPoint : FfiConverterRustBuffer<OutPoint> {
    override fun read(buf: ByteBuffer) = OutPoint(FfiConverterString.read(buf), FfiConverterUInt.read(buf))

    override fun allocationSize(value: OutPoint) = FfiConverterString.allocationSize(value.txid) + FfiConverterUInt.allocationSize(value.vout)

    override fun write(value: OutPoint, buf: ByteBuffer) {
        FfiConverterString.write(value.txid, buf)
        FfiConverterUInt.write(value.vout, buf)
    }
}
