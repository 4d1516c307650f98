/*
 * Checks that APIKeyManager keeps exactly one default provider through add, setDefault and remove,
 * and stores the list so a second manager built on the same context reads it back. It also checks
 * that older single-key settings seed one provider when nothing else is stored.
 */
package org.callavia.phoneos.agent.provider

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class APIKeyManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * URL and model come from the type's defaults and the key from the name, so providers built
     * here differ only in name and key.
     */
    private fun provider(name: String, type: ProviderType = ProviderType.OPENAI) =
        ApiProvider(name = name, type = type, apiUrl = type.defaultUrl, apiKey = "key-$name", model = type.defaultModel)

    @Test
    fun addSetDefaultAndRemoveKeepOneDefaultAndPersist() {
        val manager = APIKeyManager(context)
        assertTrue(manager.providers.value.isEmpty())

        val first = provider("first")
        val second = provider("second")
        manager.addProvider(first)
        manager.addProvider(second)
        assertEquals(first.id, manager.getDefaultProvider()?.id)

        manager.setDefault(second.id)
        assertEquals(listOf(false, true), manager.providers.value.map { it.isDefault })

        // Removing the current default leaves first as the only entry, and the next assertion
        // shows it is promoted to default.
        manager.removeProvider(second.id)
        assertEquals(listOf(first.id), manager.providers.value.map { it.id })
        assertTrue(manager.providers.value.single().isDefault)

        // A new manager reads what the first one stored.
        val reloaded = APIKeyManager(context)
        assertEquals(listOf(first.copy(isDefault = true)), reloaded.providers.value)
    }

    @Test
    fun seedsOneDefaultProviderFromLegacyKeysWhenNoneIsStored() {
        context.getSharedPreferences("callavia_ai_settings", Context.MODE_PRIVATE).edit()
            .putString("ai_api_key", "sk-legacy")
            .putString("ai_model", "gpt-legacy")
            .commit()

        val seeded = APIKeyManager(context).providers.value.single()

        assertEquals("sk-legacy", seeded.apiKey)
        assertEquals("gpt-legacy", seeded.model)
        assertEquals(ProviderType.OPENAI, seeded.type)
        assertTrue(seeded.isDefault)
        // A second manager must load the same single entry, so the seed is stored once and not
        // added again.
        assertEquals(listOf(seeded), APIKeyManager(context).providers.value)
    }
}
