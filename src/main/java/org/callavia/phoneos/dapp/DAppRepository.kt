/*
 * Wraps DAppDao for the dApp browser. Favorites and visit history are exposed as Flows from the
 * DAO. Writes and one-off checks are suspend functions that switch to Dispatchers.IO, so
 * main-thread callers can await them. No state is kept here; every call goes straight to the DAO.
 */
package org.callavia.phoneos.dapp

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import org.callavia.phoneos.db.dao.DAppDao
import org.callavia.phoneos.db.entity.DAppFavoriteEntity
import org.callavia.phoneos.db.entity.DAppHistoryEntity

@Singleton
class DAppRepository @Inject constructor(private val dao: DAppDao) {

    fun favorites(): Flow<List<DAppFavoriteEntity>> = dao.observeFavorites()
    fun history(limit: Int = 50): Flow<List<DAppHistoryEntity>> = dao.observeHistory(limit)

    suspend fun isFavorite(url: String): Boolean = withContext(Dispatchers.IO) {
        dao.isFavorite(url) > 0
    }

    /**
     * Uses the same isFavorite count as the check above to decide whether this call deletes the
     * favorite or inserts a new row from the discovery entry.
     */
    suspend fun toggleFavorite(entry: DAppDiscoveryEntry): Unit = withContext(Dispatchers.IO) {
        val exists = dao.isFavorite(entry.url) > 0
        if (exists) {
            dao.removeFavorite(entry.url)
        } else {
            dao.addFavorite(
                DAppFavoriteEntity(
                    url = entry.url,
                    name = entry.name,
                    emoji = entry.emoji,
                    category = entry.category,
                    description = entry.description,
                )
            )
        }
    }

    suspend fun recordVisit(url: String, title: String, iconUrl: String? = null) = withContext(Dispatchers.IO) {
        dao.addHistory(DAppHistoryEntity(url = url, title = title, iconUrl = iconUrl))
        // Keep last 30 days
        val cutoff = System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L
        // The cutoff is now minus 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. Trimming runs right
        // after the insert, so the row just added is never older than the cutoff.
        dao.trimHistory(cutoff)
    }

    suspend fun clearHistory(): Unit = withContext(Dispatchers.IO) { dao.clearHistory() }
}
