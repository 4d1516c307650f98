/*
 * Checks DAO queries against a real Room database built by AppModule over the Robolectric
 * application context. Covered are transaction listing, reward sums and status updates,
 * behaviour-log totals and LIKE filtering, friend and profile rows keyed by the OpenIM id, and the
 * order of DApp favourites. Each test inserts its own rows inside runBlocking and reads Flow
 * queries through first(). Every table is emptied after each test.
 */
package org.callavia.phoneos.db

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.db.entity.BehaviorLogEntity
import org.callavia.phoneos.db.entity.DAppFavoriteEntity
import org.callavia.phoneos.db.entity.FriendEntity
import org.callavia.phoneos.db.entity.TransactionEntity
import org.callavia.phoneos.db.entity.UserProfileEntity
import org.callavia.phoneos.di.AppModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = AppModule.provideAppDatabase(context)

    @After
    fun clear() = Thread { db.clearAllTables() }.run { start(); join() }

    /**
     * Fills only what these queries use; the id is 0L, and the other columns get empty strings,
     * "0", zero or null.
     */
    private fun tx(hash: String, from: String, to: String, amount: String, type: String, status: String, ts: Long) =
        TransactionEntity(0L, hash, from, to, "", amount, "0", null, "0", null, ts, status, 0L, null, null, type, null)

    @Test
    fun transactionsListForSenderOrRecipientAndRewardsAddUp() = runBlocking {
        val dao = AppModule.provideTransactionDao(db)
        // Rows 0x1, 0x2 and 0x3 involve 0xme as sender or recipient; 0x4 does not.
        dao.insert(tx("0x1", "0xme", "0xyou", "1.5", "reward_claim", "confirmed", 1))
        dao.insert(tx("0x2", "0xyou", "0xme", "2", "transfer", "pending", 2))
        dao.insert(tx("0x3", "0xme", "0xyou", "4", "reward_claim", "confirmed", 3))
        dao.insert(tx("0x4", "0xother", "0xyou", "9", "reward_claim", "confirmed", 4))

        // Listed newest first by timestamp: 3, 2, 1, with 0x2 included because 0xme is its
        // recipient.
        assertEquals(listOf("0x3", "0x2", "0x1"), dao.getTransactionsForAddress("0xme").first().map { it.hash })
        // Only 0xme's reward claims add up: 1.5 + 4 = 5.5; the transfer 0x2 and 0x4, which does
        // not involve 0xme, are left out.
        assertEquals(5.5, dao.getTotalRewardsClaimed("0xme")!!, 1e-9)

        // Sets status, block number 77 and gas used 21000 on the row found by hash.
        dao.updateTransactionStatus("0x2", "confirmed", 77L, "21000")
        val updated = dao.getTransactionByHash("0x2")!!
        assertEquals(77L, updated.blockNumber)
        assertEquals("21000", updated.gasUsed)

        val logs = AppModule.provideBehaviorLogDao(db)
        logs.insert(BehaviorLogEntity(timestamp = 1, behaviorType = "heartbeat", description = "", scoreImpact = 1.5,
            blockNumber = 1, transactionHash = null, walletAddress = "0xme", epoch = 3))
        logs.insert(BehaviorLogEntity(timestamp = 2, behaviorType = "validation", description = "", scoreImpact = 2.0,
            blockNumber = 2, transactionHash = null, walletAddress = "0xme", epoch = 3))
        // Both logs are 0xme's in epoch 3: 1.5 + 2.0 = 3.5.
        assertEquals(3.5, logs.getTotalScoreForEpoch("0xme", 3)!!, 1e-9)
        // The type argument is used as a LIKE pattern, so "heart%" matches heartbeat but not
        // validation.
        assertEquals(listOf("heartbeat"), logs.getLogsByType("0xme", "heart%").first().map { it.behaviorType })
    }

    @Test
    fun friendsAndProfilesKeyOnTheOpenImIdAndFavouritesKeepTheirOrder() = runBlocking {
        // FriendManager writes rows with the OpenIM id only and later addresses them by it.
        val friends = db.friendDao()
        // A pending_sent row becomes accepted by its OpenIM id and then shows among accepted
        // friends.
        friends.insert(FriendEntity("pgold_1", "pgold_1", null, null, null, "pending_sent", null, 0, addedAt = 5))
        friends.updateStatus("pgold_1", "accepted")
        assertEquals(listOf("pgold_1"), friends.getAcceptedFriends().first().map { it.address })

        val profiles = db.profileDao()
        // The profile is keyed by the OpenIM id, and getByAddress finds it by that id.
        profiles.insert(UserProfileEntity(openimId = "pgold_2", did = "2", null, null, 0, null, 0, null, 9L))
        // Updates the score and its refresh time; the grade argument is not checked here.
        profiles.updatePobScore("pgold_2", 88, "A", updatedAt = 10L)
        val profile = profiles.getByAddress("pgold_2")!!
        assertEquals(88, profile.pobScore)
        assertEquals(10L, profile.pobScoreRefreshedAt)

        val dapps = AppModule.provideDAppDao(db)
        dapps.addFavorite(DAppFavoriteEntity("https://b", "B", "", "", "", addedAt = 1, sortOrder = 2))
        dapps.addFavorite(DAppFavoriteEntity("https://a", "A", "", "", "", addedAt = 2, sortOrder = 1))
        // Favourites come back by sortOrder ascending, not by insertion order or addedAt.
        assertEquals(listOf("https://a", "https://b"), dapps.observeFavorites().first().map { it.url })
    }
}
