package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeLockTime: FfiConverterRustBuffer<LockTime> {
    override fun read(buf: ByteBuffer): LockTime {
        // Tag 1 holds a block height, tag 2 a consensus time; both carry one UInt after the 4-byte
        // tag.
        return  when(buf.getInt()) {
            1 -> LockTime.Blocks(FfiConverterUInt.read_OGnWXxg(buf))
            2 -> LockTime.Seconds(FfiConverterUInt.read_OGnWXxg(buf))
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each variant costs the 4-byte tag plus its UInt.
     */
    override fun allocationSize_I7RO_PI(value: LockTime): ULong = when(value) {
        is LockTime.Blocks -> 4u + FfiConverterUInt.allocationSize_j8A87jM(value.height)
        is LockTime.Seconds -> 4u + FfiConverterUInt.allocationSize_j8A87jM(value.consensusTime)
    }

    /**
     * Tags written here must stay in step with read.
     */
    override fun write(value: LockTime, buf: ByteBuffer) {
        when(value) {
            is LockTime.Blocks -> {
                buf.putInt(1)
                FfiConverterUInt.write_qim9Vi0(value.height, buf)
                Unit
            }
            is LockTime.Seconds -> {
                buf.putInt(2)
                FfiConverterUInt.write_qim9Vi0(value.consensusTime, buf)
                Unit
            }
        }
    }
}
