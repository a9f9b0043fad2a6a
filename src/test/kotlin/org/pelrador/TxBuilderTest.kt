/*
 * Checks that every TxBuilder setter is recorded by finish, and that finishing without recipients
 * fails. Each call's effect shows as one line in the serialized Psbt, in call order. Finishing
 * with no recipients throws CreateTxException.NoRecipients.
 */
package org.pelrador

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.rustbitcoin.bitcoin.Amount
import org.rustbitcoin.bitcoin.FeeRate
import org.rustbitcoin.bitcoin.OutPoint
import org.rustbitcoin.bitcoin.Script

class TxBuilderTest {
    private val script = Script(byteArrayOf(0x00, 0x14, 0xab.toByte()))

    @Test
    fun finishesIntoPsbtShowingEachArgument() {
        val receiver = TxBuilder().addRecipient(script, Amount(5_000UL))
        val builder = receiver
            .setRecipients(listOf(ScriptAmount(Script(byteArrayOf(0x51)), Amount(700UL)), ScriptAmount(script, Amount(800UL))))
            .policyPath(mapOf("ab" to listOf(1UL, ULong.MAX_VALUE)), KeychainKind.INTERNAL)
            .nlocktime(LockTime.Seconds(1_700_000_000u))
            .addUtxo(OutPoint("cd", 2u))
            .unspendable(listOf(OutPoint("ef", 0u), OutPoint("01", 7u)))
            .allowDust(true)
            .changePolicy(ChangeSpendPolicy.CHANGE_FORBIDDEN)
            .addData(listOf(0xffu, 0x00u))
            .feeRate(FeeRate(3UL))
            .version(-1)
            .setExactSequence(0xfffffffeu)
        // Scripts and add_data bytes print as lowercase hex, and outpoints print as txid:vout.
        // Unsigned numbers print in decimal, so ULong.MAX_VALUE gives 18446744073709551615 and
        // 0xfffffffe gives 4294967294.
        val lines = """
            add_recipient 0014ab 5000
            set_recipients 51 700, 0014ab 800
            policy_path ab=1,18446744073709551615 INTERNAL
            nlocktime seconds 1700000000
            add_utxo cd:2
            unspendable ef:0, 01:7
            allow_dust true
            change_policy CHANGE_FORBIDDEN
            add_data ff00
            fee_rate 3
            version -1
            set_exact_sequence 4294967294
            """.trimIndent()
        // trimIndent drops the final newline, but serialize ends every line with one, so it is
        // added back here.
        assertEquals(lines + "\n", builder.finish(Wallet()).serialize())
        assertEquals("add_recipient 0014ab 5000\n", receiver.finish(Wallet()).serialize())
    }

    @Test
    fun finishWithoutRecipientThrowsNoRecipients() {
        assertFailsWith<CreateTxException.NoRecipients> { TxBuilder().feeRate(FeeRate(2UL)).finish(Wallet()) }
        assertFailsWith<CreateTxException.NoRecipients> {
            // setRecipients with an empty list leaves no recipients, even though addRecipient ran
            // before it.
            TxBuilder().addRecipient(script, Amount(1UL)).setRecipients(emptyList()).finish(Wallet())
        }
    }
}
