/*
 * Checks that a full scan request builder written to a buffer and read back is a separate wrapper,
 * and that it still works after the first is closed.
 */
package org.pelrador

import com.sun.jna.Pointer
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame

class FullScanRequestBuilderTest {
    @Test
    fun builderReadBackIsSeparatelyOwned() {
        val first = Wallet().startFullScan()
        val buf = ByteBuffer.allocate(8)
        FfiConverterTypeFullScanRequestBuilder.write(first, buf)
        // flip sets the limit to the 8 written bytes and rewinds to 0, so read sees the pointer.
        val second = FfiConverterTypeFullScanRequestBuilder.read(buf.flip())
        assertNotSame(first, second)
        first.close()
        val again = ByteBuffer.allocate(8)
        FfiConverterTypeFullScanRequestBuilder.write(second, again)
        // getLong(0) reads at an absolute index, so again needs no flip.
        assertEquals(Pointer.nativeValue(second.uniffiClonePointer()), again.getLong(0))
    }
}
