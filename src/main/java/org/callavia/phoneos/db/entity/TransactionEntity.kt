/*
 * Describes one row of a Room table of transactions, indexed for lookup by hash, sender,
 * recipient, time and block. Wei values, gas figures and the amount are stored as strings rather
 * than numbers.
 */
package org.callavia.phoneos.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Index entries name columns, not properties, so "address" and "recipient" index fromAddress and
 * toAddress. The unique hash index allows at most one row per hash.
 */
@Entity(
    tableName = "transactions",
    indices = [
        Index(value = ["hash"], unique = true),
        Index(value = ["address"]),
        Index(value = ["recipient"]),
        Index(value = ["timestamp"]),
        Index(value = ["blockNumber"])
    ]
)
/**
 * id defaults to 0 so Room generates it on insert. blockNumber and gasUsed may be null.
 */
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val hash: String,
    @ColumnInfo(name = "address")
    val fromAddress: String,
    @ColumnInfo(name = "recipient")
    val toAddress: String,
    @ColumnInfo(name = "value_wei")
    val valueWei: String,
    @ColumnInfo(name = "amount")
    val valueProbe: String,
    @ColumnInfo(name = "gas_price")
    val gasPrice: String,
    @ColumnInfo(name = "gasUsed")
    val gasUsed: String?,
    @ColumnInfo(name = "gas_limit")
    val gasLimit: String,
    @ColumnInfo(name = "blockNumber")
    val blockNumber: Long?,
    val timestamp: Long,
    val status: String,
    val nonce: Long,
    @ColumnInfo(name = "input_data")
    val inputData: String?,
    @ColumnInfo(name = "contract_address")
    val contractAddress: String?,
    @ColumnInfo(name = "type")
    val txType: String,
    val notes: String? = null
)
