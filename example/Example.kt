/*
 * Builds a transaction from a new wallet with two recipients, a fee rate of 4 and drainWallet,
 * then prints the serialized Psbt. It then shows finish failing with a CreateTxException when no
 * recipient was added.
 */
package example

import org.pelrador.CreateTxException
import org.pelrador.TxBuilder
import org.pelrador.Wallet
import org.rustbitcoin.bitcoin.Amount
import org.rustbitcoin.bitcoin.FeeRate
import org.rustbitcoin.bitcoin.Script

fun main() {
    val wallet = Wallet()
    // Each builder call returns a TxBuilder, so the chain passes one result to the next call, and
    // only finish yields the Psbt.
    val psbt = TxBuilder()
        .addRecipient(Script(byteArrayOf(0x00, 0x14, 0x0a)), Amount(5_000UL))
        .addRecipient(Script(byteArrayOf(0x51)), Amount(12_000UL))
        .feeRate(FeeRate(4UL))
        .drainWallet()
        .finish(wallet)
    print(psbt.serialize())
    try {
        TxBuilder().feeRate(FeeRate(4UL)).finish(wallet)
    } catch (e: CreateTxException) {
        println("finish without a recipient: ${e::class.simpleName}")
    }
}
