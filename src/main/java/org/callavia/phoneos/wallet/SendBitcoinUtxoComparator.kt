package org.callavia.phoneos.wallet

// Orders UTXOs by value, largest first.
class SendBitcoinUtxoComparator<T> : Comparator<BitcoinTransactionSigner.Utxo> {

    /**
     * Passing o2 before o1 reverses the natural order, so the largest valueSat comes first.
     */
    override fun compare(o1: BitcoinTransactionSigner.Utxo, o2: BitcoinTransactionSigner.Utxo) = compareValues(
        o2.valueSat,
        o1.valueSat,
    )

}
