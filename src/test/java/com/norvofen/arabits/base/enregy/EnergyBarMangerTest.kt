/*
 * Checks the energy-bar manager under Robolectric with Koin. Each test stores an EnergyBar through
 * a manager taken from the Koin context, then checks what the manager derives from it: its state
 * checks, the units taken by wrong answers and the refill countdown. The bar helper builds every
 * fixture and derives the percentage from remaining and total, so equality checks can compare
 * whole bars and energies.
 */
package com.norvofen.arabits.base.enregy

import com.norvofen.arabits.base.enregy.model.Background
import com.norvofen.arabits.base.enregy.model.Energy
import com.norvofen.arabits.base.enregy.model.EnergyBar
import com.norvofen.arabits.base.enregy.model.Light
import com.norvofen.arabits.base.enregy.model.Refill
import com.norvofen.arabits.base.enregy.model.Theme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnergyBarMangerTest {
    /**
     * Stopping Koin after each test closes the global context that KoinContextHandler hands out,
     * so the next test does not find this test's context still registered.
     */
    @After
    fun stopApp() = stopKoin()

    /** A manager as the app builds it; a new one reads what the previous one stored. */
    private fun restarted() = EnergyBarManger(KoinContextHandler.get().get(), KoinContextHandler.get().get())

    /**
     * The refill interval is 60 000 ms, and the percentage comes from integer division: remaining
     * 3 of total 5 gives 3 * 100 / 5 = 60. A next of 0 is the case the countdown test treats as no
     * refill scheduled.
     */
    private fun bar(remaining: Int, total: Int = 5, visible: Boolean = true, next: Long = 0L, percentage: Int = remaining * 100 / total) =
        EnergyBar(
            Refill(next, 1, 60_000),
            Energy(percentage, total, remaining),
            Theme(Light("#ff0000", "#00ff00", Background("#000000", 70)), Light("#aa0000", "#00aa00", Background("#ffffff", 70)), 40),
            visible
        )

    /**
     * Every call sets the given bar on the manager before the caller's checks run.
     */
    private fun manager(bar: EnergyBar) = KoinContextHandler.get().get<EnergyBarManger>().apply { set(bar) }

    @Test
    fun barSurvivesARestart() {
        manager(bar(remaining = 3, next = 1234L))
        // A second manager built from the same two Koin dependencies must read back the whole bar,
        // refill time included, that the first one set.
        assertEquals(bar(remaining = 3, next = 1234L), restarted().energyBar)
    }

    @Test
    fun energyStatesCountOnlyOnAVisibleBar() {
        // With no energy left on a visible bar, the zero state, the timer and the low threshold
        // all hold, but the one-energy state does not.
        with(manager(bar(remaining = 0))) {
            assertTrue(isZeroEnergy())
            assertTrue(shouldShowTimer())
            assertFalse(isOneEnergy())
            assertTrue(isLowThreshold())
            // The final-assessment flag suppresses only the zero state and leaves the timer on. It
            // is set back to false so the checks on the later bars run without it.
            isFinalAssessment = true
            assertFalse("a final assessment never runs out", isZeroEnergy())
            assertTrue(shouldShowTimer())
            isFinalAssessment = false
        }
        with(manager(bar(remaining = 1))) {
            assertTrue(isOneEnergy())
            assertFalse(isZeroEnergy())
            assertTrue(isLowThreshold())
        }
        // Four of five is above the low threshold, while one of five already counts as low.
        assertFalse(manager(bar(remaining = 4)).isLowThreshold())
        // A hidden bar disables the manager, and then neither the zero state nor the timer is
        // reported, even at zero remaining.
        with(manager(bar(remaining = 0, visible = false))) {
            assertFalse(isEnabled())
            assertFalse(isZeroEnergy())
            assertFalse(shouldShowTimer())
        }
    }

    @Test
    fun wrongAnswerTakesOneUnitAndRecomputesThePercentage() {
        // Starting at three of three, each wrong answer removes one unit and recomputes the
        // percentage by integer division: 2 * 100 / 3 = 66, not rounded to 67.
        val manager = manager(bar(remaining = 3, total = 3))
        manager.onWrongAnswer()
        assertEquals(Energy(66, 3, 2), manager.energyBar?.energy)
        manager.onWrongAnswer()
        manager.onWrongAnswer()
        // Three wrong answers reach 0 of 3 and 0%, which the zero state then reports.
        assertEquals(Energy(0, 3, 0), manager.energyBar?.energy)
        assertTrue(manager.isZeroEnergy())
    }

    @Test
    fun refillTimeCountsDownToTheNextRefill() {
        val fresh = manager(bar(remaining = 4))
        val start = System.currentTimeMillis()
        // With next at 0, the first call returns the full 60 000 ms interval and stores next as
        // now plus that interval. A second call then returns the time still left, between 1 and 60
        // 000 ms.
        assertEquals("no refill scheduled: a full interval", 60_000L, fresh.getRefillTime())
        assertTrue("and the next refill is scheduled from now", fresh.energyBar!!.refill.next >= start + 60_000)
        assertTrue(fresh.getRefillTime() in 1..60_000)
        // 3 600 000 ms is one hour, formatted as hours, minutes and seconds with two digits each.
        assertEquals("01:00:00", fresh.formatTimeRemaining(3_600_000))

        val due = manager(bar(remaining = 4, next = System.currentTimeMillis() + 30_000))
        // A refill due 30 s from now reports between 29 000 and 30 000 ms, which allows for the
        // time the test itself takes.
        assertTrue(due.getRefillTime() in 29_000..30_000)
        assertEquals("a past refill time is no wait", 0L, manager(bar(remaining = 4, next = System.currentTimeMillis() - 1_000)).getRefillTime())
    }
}
