/*
 * Encodes LoadWithPersistException as a 4-byte variant tag: 1 for Persist, 2 for InvalidChangeSet
 * and 3 for CouldNotLoad. For the first two, the error message string follows the tag. read,
 * allocationSize and write must keep these tags and layouts in step.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeLoadWithPersistError: FfiConverterRustBuffer<LoadWithPersistException> {
    override fun read(buf: ByteBuffer): LoadWithPersistException {
        // Any tag outside 1 to 3 throws instead of returning an error value.
        return when(buf.getInt()) {
            1 -> LoadWithPersistException.Persist(FfiConverterString.read(buf))
            2 -> LoadWithPersistException.InvalidChangeSet(FfiConverterString.read(buf))
            3 -> LoadWithPersistException.CouldNotLoad()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * CouldNotLoad needs only its 4 tag bytes, while the other two variants add the encoded size
     * of their message.
     */
    override fun allocationSize(value: LoadWithPersistException): ULong = when(value) {
        is LoadWithPersistException.Persist -> 4u + FfiConverterString.allocationSize(value.errorMessage)
        is LoadWithPersistException.InvalidChangeSet -> 4u + FfiConverterString.allocationSize(value.errorMessage)
        is LoadWithPersistException.CouldNotLoad -> 4u
    }

    override fun write(value: LoadWithPersistException, buf: ByteBuffer) {
        when(value) {
            is LoadWithPersistException.Persist -> {
                buf.putInt(1)
                FfiConverterString.write(value.errorMessage, buf)
            }
            is LoadWithPersistException.InvalidChangeSet -> {
                buf.putInt(2)
                FfiConverterString.write(value.errorMessage, buf)
            }
            is LoadWithPersistException.CouldNotLoad -> {
                buf.putInt(3)
            }
        }
    }
}
