/*
 * Drives the SHKD import confirmation activity under Robolectric against an exchange answered by
 * ExchangeTestRig. ShkdTestApp gives the activity its Hilt components by hand. generatedComponent
 * returns an object whose retained-component builder ignores the saved-state holder and builds one
 * shared retained component. That component's activity-component builder ignores the activity and
 * builds one activity component. That component's injector writes the current repository into the
 * activity. The test must set app.repository before any activity is created. It first verifies and
 * credits a gift through ActivityScenario, then builds a second activity without a token to check
 * the refusal path.
 */
package org.callavia.phoneos.exchange.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Test Application standing in for the app's generated component, which is not in the build: it
 * hands the activity's Hilt base a retained and an activity component whose injector fills the
 * activity through its committed MembersInjector with the test's repository.
 */
class ShkdTestApp : Application(), GeneratedComponentManager<Any> {
    /**
     * Read with !! each time an activity is injected, so creating the activity while this is still
     * null throws a NullPointerException. A repository swapped between launches is the one the
     * next activity receives.
     */
    var repository: ExchangeRepository? = null

    private val activityComponent = object : ActivityComponent, GeneratedComponent, ShkdImportConfirmActivity_GeneratedInjector {
        override fun injectShkdImportConfirmActivity(shkdImportConfirmActivity: ShkdImportConfirmActivity) =
            ShkdImportConfirmActivity_MembersInjector.injectExchangeRepo(shkdImportConfirmActivity, repository!!)
    }

    /**
     * Shared by every activity in this app instance, including its single RetainedLifecycleImpl.
     */
    private val retained = object : ActivityRetainedComponent, GeneratedComponent,
        ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
        private val lifecycle = RetainedLifecycleImpl()
        override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = lifecycle
        // Each call makes a new builder, but activity() stores nothing and build() always returns
        // the same activityComponent.
        override fun activityComponentBuilder(): ActivityComponentBuilder = object : ActivityComponentBuilder {
            override fun activity(activity: Activity): ActivityComponentBuilder = this
            override fun build(): ActivityComponent = activityComponent
        }
    }

    /**
     * Root object handed to the Hilt managers. Its builder discards the SavedStateHandleHolder,
     * and build() returns the shared retained component.
     */
    private val component = object : GeneratedComponent, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {
        override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder = object : ActivityRetainedComponentBuilder {
            override fun savedStateHandleHolder(savedStateHandleHolder: SavedStateHandleHolder): ActivityRetainedComponentBuilder = this
            override fun build(): ActivityRetainedComponent = retained
        }
    }

    /**
     * The Hilt managers look up their entry points on whatever this returns, so component and the
     * objects it builds must implement each interface they ask for.
     */
    override fun generatedComponent(): Any = component
}

/**
 * Makes Robolectric create ShkdTestApp as the Application, which is what lets app be read as
 * ShkdTestApp below.
 */
@Config(application = ShkdTestApp::class)
@RunWith(RobolectricTestRunner::class)
class ShkdImportConfirmActivityTest {

    /**
     * Hosts no activity itself; it finds the Compose content of whichever activity
     * ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val rig = ExchangeTestRig()
    private val app: ShkdTestApp = ApplicationProvider.getApplicationContext()

    @After
    fun stop() = rig.shutdown()

    /**
     * Sets the token under the "exchange_token" extra. The missing-token case below builds its
     * intent without this extra at all.
     */
    private fun launch(token: String) = ActivityScenario.launch<ShkdImportConfirmActivity>(
        Intent(app, ShkdImportConfirmActivity::class.java).putExtra("exchange_token", token),
    )

    /** The gift token is verified and shown; confirming credits it to the signed-in user; a missing token closes the screen. */
    @Test
    fun giftIsVerifiedThenCreditedToTheUser() {
        // Must come before both launches, because injection runs while the activity is created and
        // dereferences the field with !!.
        app.repository = rig.repository
        // Saves a session for user 77. The credit body is later expected to carry 77 as
        // probe_phone_user_id.
        rig.authManager.saveTokens("t", "r", 77)
        // The amount 120 reappears in both expected texts, and exchange_id 5 is expected back in
        // the credit request.
        rig.on("GET", "/proai/exchange/verify_token", ok("""{"exchange_id":5,"mall_uid":9,"amount":120,"expires_at":"x","ref":"R"}"""))
        rig.on("POST", "/proai/exchange/confirm_credit", "{}")

        // use closes the scenario at the end of the block, so the no-token check that follows
        // works on a new activity.
        launch("tok-1").use {
            // The count helper returns 0 instead of failing while nothing matches, so it can be
            // polled until the verify call has answered.
            until("the verified gift") { compose.onAllNodesWithTextCount("+ 120 SHKD") > 0 }
            // The token from the intent must reach the server as the token query parameter of the
            // verify call.
            assertEquals("tok-1", rig.take("/proai/exchange/verify_token").requestUrl!!.queryParameter("token"))
            compose.onNodeWithText("我已知晓 · 确认入账").performClick()
            until("the credit") { compose.onAllNodesWithTextCount("已成功入账 120 SHKD") > 0 }
            // Parses the recorded POST body of the credit call as a JSON object so its fields can
            // be checked one by one.
            val credit = JsonParser.parseString(rig.take("/proai/exchange/confirm_credit").body.readUtf8()).asJsonObject
            assertEquals(5L, credit["exchange_id"].asLong)
            assertEquals(77L, credit["probe_phone_user_id"].asLong)
        }

        // buildActivity(...).create() runs onCreate synchronously, without a scenario. Injection
        // still runs here and relies on the repository set above.
        val noToken = Robolectric.buildActivity(ShkdImportConfirmActivity::class.java, Intent(app, ShkdImportConfirmActivity::class.java)).create().get()
        // The refusal is expected to have happened by the end of create: a toast and a finishing
        // activity.
        assertEquals("二维码无效", ShadowToast.getTextOfLatestToast())
        assertTrue(noToken.isFinishing)
    }

    /**
     * Counts matches without asserting, because fetchSemanticsNodes gives an empty list when no
     * node has the text yet.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
