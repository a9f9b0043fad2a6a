/*
 * Encodes LockTime as a 4-byte tag, 1 for Blocks and 2 for Seconds, followed by an unsigned int
 * payload holding either the block height or the consensus time.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeLockTime: FfiConverterRustBuffer<LockTime> {
    override fun read(buf: ByteBuffer): LockTime {
        // Any other tag throws, since only these two variants exist.
        return  when(buf.getInt()) {
            1 -> LockTime.Blocks(FfiConverterUInt.read(buf))
            2 -> LockTime.Seconds(FfiConverterUInt.read(buf))
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each variant costs 4 tag bytes plus the size of its UInt payload.
     */
    override fun allocationSize(value: LockTime): ULong = when(value) {
        is LockTime.Blocks -> 4u + FfiConverterUInt.allocationSize(value.height)
        is LockTime.Seconds -> 4u + FfiConverterUInt.allocationSize(value.consensusTime)
    }

    override fun write(value: LockTime, buf: ByteBuffer) {
        when(value) {
            is LockTime.Blocks -> {
                buf.putInt(1)
                FfiConverterUInt.write(value.height, buf)
            }
            is LockTime.Seconds -> {
                buf.putInt(2)
                FfiConverterUInt.write(value.consensusTime, buf)
            }
        }
    }
}
