package org.callavia.phoneos.wallet

// Orders UTXOs by value, largest first.
class SendBitcoinStandardUtxoComparator<T> : Comparator<BitcoinTransactionSigner.Utxo> {

    /**
     * Equal valueSat compares as zero, so a stable sort keeps those UTXOs in input order.
     */
    override fun compare(o1: BitcoinTransactionSigner.Utxo, o2: BitcoinTransactionSigner.Utxo) = compareValues(
        o2.valueSat,
        o1.valueSat,
    )

}
