package com.norvofen.arabits.base.enregy

import com.norvofen.arabits.base.auth.SessionController
import com.norvofen.arabits.base.enregy.model.Background
import com.norvofen.arabits.base.enregy.model.Energy
import com.norvofen.arabits.base.enregy.model.EnergyBar
import com.norvofen.arabits.base.enregy.model.Light
import com.norvofen.arabits.base.enregy.model.Refill
import com.norvofen.arabits.base.enregy.model.Theme
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.network.AuthRepository
import com.norvofen.arabits.base.network.AuthService
import com.norvofen.arabits.base.network.AuthenticatedRepository
import com.norvofen.arabits.base.network.AuthenticatedService
import com.norvofen.arabits.base.network.DetectConnection
import com.norvofen.arabits.base.utils.MoshiUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class EnergyBarMangerTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication(), MoshiUtils())
    private val retrofit = Retrofit.Builder().baseUrl("https://api.learning-app.example/").build()
    private val repository = AuthenticatedRepository(
        retrofit.create(AuthenticatedService::class.java),
        SessionController(prefs, AuthRepository(retrofit.create(AuthService::class.java), DetectConnection)),
        DetectConnection
    )

    private fun bar(remaining: Int, total: Int = 5, visible: Boolean = true, next: Long = 0L, percentage: Int = remaining * 100 / total) =
        EnergyBar(
            Refill(next, 1, 60_000),
            Energy(percentage, total, remaining),
            Theme(Light("#ff0000", "#00ff00", Background("#000000", 70)), Light("#aa0000", "#00aa00", Background("#ffffff", 70)), 40),
            visible
        )

    private fun manager(bar: EnergyBar) = EnergyBarManger(prefs, repository).apply { set(bar) }

    @Test
    fun barSurvivesARestart() {
        manager(bar(remaining = 3, next = 1234L))
        assertEquals(bar(remaining = 3, next = 1234L), EnergyBarManger(prefs, repository).energyBar)
    }

    @Test
    fun energyStatesCountOnlyOnAVisibleBar() {
        with(manager(bar(remaining = 0))) {
            assertTrue(isZeroEnergy())
            assertTrue(shouldShowTimer())
            assertFalse(isOneEnergy())
            assertTrue(isLowThreshold())
            isFinalAssessment = true
            assertFalse("a final assessment never runs out", isZeroEnergy())
            assertTrue(shouldShowTimer())
        }
        with(manager(bar(remaining = 1))) {
            assertTrue(isOneEnergy())
            assertFalse(isZeroEnergy())
            assertTrue(isLowThreshold())
        }
        assertFalse(manager(bar(remaining = 4)).isLowThreshold())
        with(manager(bar(remaining = 0, visible = false))) {
            assertFalse(isEnabled())
            assertFalse(isZeroEnergy())
            assertFalse(shouldShowTimer())
        }
    }

    @Test
    fun wrongAnswerTakesOneUnitAndRecomputesThePercentage() {
        val manager = manager(bar(remaining = 3, total = 3))
        manager.onWrongAnswer()
        assertEquals(Energy(66, 3, 2), manager.energyBar?.energy)
        manager.onWrongAnswer()
        manager.onWrongAnswer()
        assertEquals(Energy(0, 3, 0), manager.energyBar?.energy)
        assertTrue(manager.isZeroEnergy())
    }

    @Test
    fun refillTimeCountsDownToTheNextRefill() {
        val fresh = manager(bar(remaining = 4))
        val start = System.currentTimeMillis()
        assertEquals("no refill scheduled: a full interval", 60_000L, fresh.getRefillTime())
        assertTrue("and the next refill is scheduled from now", fresh.energyBar!!.refill.next >= start + 60_000)
        assertTrue(fresh.getRefillTime() in 1..60_000)
        assertEquals("01:00:00", fresh.formatTimeRemaining(3_600_000))

        val due = manager(bar(remaining = 4, next = System.currentTimeMillis() + 30_000))
        assertTrue(due.getRefillTime() in 29_000..30_000)
        assertEquals("a past refill time is no wait", 0L, manager(bar(remaining = 4, next = 1L)).getRefillTime())
    }
}
