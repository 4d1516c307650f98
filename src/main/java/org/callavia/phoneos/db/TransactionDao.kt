/*
 * Stores transaction rows keyed by hash and by sending address, with status strings that the
 * queries compare against, such as 'pending', 'confirmed' and 'failed'. Flow queries feed lists
 * that refresh on any table change. updateTransactionStatus rewrites status, block and gas fields
 * for a known hash. Pruning removes only old failed rows.
 */
package org.callavia.phoneos.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import org.callavia.phoneos.db.entity.TransactionEntity

@Dao
interface TransactionDao {

    @Insert
    suspend fun insert(transaction: TransactionEntity): Long

    @Insert
    suspend fun insertAll(transactions: List<TransactionEntity>)

    @Update
    suspend fun update(transaction: TransactionEntity)

    /**
     * A row matches when the address is either the sender or the recipient. A transfer to oneself
     * is a single row and appears once.
     */
    @Query("SELECT * FROM transactions WHERE address = :address OR recipient = :address ORDER BY timestamp DESC LIMIT :limit")
    fun getTransactionsForAddress(address: String, limit: Int = 50): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM transactions WHERE status = :status ORDER BY timestamp DESC")
    fun getTransactionsByStatus(status: String): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM transactions WHERE hash = :hash LIMIT 1")
    suspend fun getTransactionByHash(hash: String): TransactionEntity?

    @Query("SELECT * FROM transactions WHERE address = :address AND type = :type ORDER BY timestamp DESC LIMIT :limit")
    fun getTransactionsByType(address: String, type: String, limit: Int = 50): Flow<List<TransactionEntity>>

    /**
     * Changes every row with this hash, or none if the hash is unknown. A missing hash raises no
     * error. blockNumber may be written as NULL.
     */
    @Query("UPDATE transactions SET status = :status, blockNumber = :blockNumber, gasUsed = :gasUsed WHERE hash = :hash")
    suspend fun updateTransactionStatus(hash: String, status: String, blockNumber: Long?, gasUsed: String)

    /**
     * Counts only rows sent from the address, so the result can be smaller than what
     * getTransactionsForAddress lists.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE address = :address")
    suspend fun getTransactionCount(address: String): Int

    @Query("SELECT * FROM transactions WHERE status = 'pending' ORDER BY timestamp ASC")
    fun getPendingTransactions(): Flow<List<TransactionEntity>>

    /**
     * amount is cast to REAL before summing. For example, confirmed claims of "1.5" and "2" give
     * 3.5. Text that is not numeric casts to 0, and no matching rows gives null.
     */
    @Query("SELECT SUM(CAST(amount AS REAL)) FROM transactions WHERE address = :address AND type = 'reward_claim' AND status = 'confirmed'")
    suspend fun getTotalRewardsClaimed(address: String): Double?

    @Query("DELETE FROM transactions WHERE address = :address")
    suspend fun deleteAllForAddress(address: String)

    /**
     * Pending and confirmed rows are kept whatever their age. The result is the number of rows
     * deleted.
     */
    @Query("DELETE FROM transactions WHERE timestamp < :beforeTimestamp AND status = 'failed'")
    suspend fun deleteOldTransactions(beforeTimestamp: Long): Int
}
