/*
 * Keeps the current EnergyBar in memory, starting from Prefs, and answers energy and refill-timer
 * questions from it. set and a successful refreshEnergyStatus replace both the field and Prefs,
 * while onWrongAnswer and getRefillTime change only the in-memory object. Access-code calls pass
 * straight through to the repository.
 */
package com.norvofen.arabits.base.enregy

import com.norvofen.arabits.base.enregy.model.AccessCodeValidResponse
import com.norvofen.arabits.base.enregy.model.EnergyBar
import com.norvofen.arabits.base.enregy.model.RedeemAccessCodeResponse
import com.norvofen.arabits.base.local.Prefs
import com.norvofen.arabits.base.network.AuthenticatedRepository
import com.norvofen.arabits.base.network.Result
import com.norvofen.arabits.base.network.Success
import java.util.concurrent.TimeUnit

class EnergyBarManger internal constructor(private var prefs: Prefs, internal val authenticatedRepository: AuthenticatedRepository) {

    /**
     * Loaded once from Prefs at construction; while null, every boolean check below returns false.
     */
    var energyBar : EnergyBar? = prefs.energyBar
    var isDark = false
    var isFinalAssessment = false

    fun set(energyBar: EnergyBar) {
        prefs.energyBar = energyBar
        this.energyBar = energyBar
    }

    /**
     * Only a Success updates the field and Prefs; a failure is returned as is and the previous bar
     * stays.
     */
    suspend fun refreshEnergyStatus() : Result<EnergyBar> {
        val result = authenticatedRepository.getEnergyBar()
        if (result is Success){
            energyBar = result.data
            prefs.energyBar = result.data
        }
        return  result
    }

    suspend fun isValidPromoCode(promcod : String): Result<AccessCodeValidResponse> {
        return authenticatedRepository.isValidAccessCode(promcod)
    }

    suspend fun redeemAcccessCode(redeemAccessCodeRequest: RedeemAccessCodeRequest): Result<RedeemAccessCodeResponse> {
        return authenticatedRepository.redeemAccessCode(redeemAccessCodeRequest)
    }

    fun isEnabled() = energyBar?.isVisible ?: false

    /**
     * Zero energy counts here only outside a final assessment, whereas shouldShowTimer ignores
     * that flag.
     */
    fun isZeroEnergy() = isEnabled() && !isFinalAssessment && isEmptyEnergy(0)

    fun shouldShowTimer() = isEnabled() && (isEmptyEnergy(0))

    fun isOneEnergy() = isEnabled() && (isEmptyEnergy(1))

    /**
     * Compares the exact remaining count, so isEmptyEnergy(1) means exactly one left, not at most
     * one.
     */
    fun isEmptyEnergy(remining: Int) = energyBar?.let {
        it.energy.remaining == remining
    } ?: false

    fun isLowThreshold() = energyBar?.let {
        it.energy.percentage!! <= it.theme!!.threshold!!
    } ?: false

    /**
     * Returns milliseconds until the next refill, floored at zero: next = now + 90000 gives 90000,
     * and a next already passed gives 0.
     */
    fun getRefillTime() : Long {
        var timeToRefill = 0
        var timeLapse = energyBar?.refill!!.everyMs!!
        // When next is zero or less, a full everyMs cycle is returned and next is set to now plus
        // everyMs, so later calls count down from it.
        if (energyBar!!.refill!!.next!! > 0 ) {
            timeLapse = (energyBar!!.refill!!.next!! - System.currentTimeMillis()).toInt()
        }else{
            // No refill scheduled yet: start a new cycle from now
            energyBar!!.refill!!.next = System.currentTimeMillis() + energyBar!!.refill!!.everyMs!!
        }
        timeToRefill = timeLapse
        if (timeToRefill < 0) {
            timeToRefill = 0
        }
        return timeToRefill.toLong()
    }

    /**
     * Splits the time into hours plus leftover minutes and seconds, so 3725000 ms gives 01:02:05;
     * hours are not capped at 24.
     */
    fun formatTimeRemaining(): CharSequence {
        val time = getRefillTime()
      return  String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(time),
            TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(time)
            ),
            TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(time)
            )
        )
    }

    fun formatTimeRemaining(timeToRefill : Long): CharSequence {
        return  String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(timeToRefill),
            TimeUnit.MILLISECONDS.toMinutes(timeToRefill) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(timeToRefill)
            ),
            TimeUnit.MILLISECONDS.toSeconds(timeToRefill) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(timeToRefill)
            )
        )
    }

    /**
     * Takes one unit and recomputes percentage with integer division: remaining 4 of total 8
     * becomes 3 and 37.
     */
    fun onWrongAnswer() {
        energyBar?.energy?.apply {
            remaining = remaining!! - 1
        }
        energyBar?.energy?.apply {
            percentage =   (remaining!! * 100) / total!!
        }
    }
}
