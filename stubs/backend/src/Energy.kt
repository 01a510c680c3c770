/*
 * Backend stand-in (not the real backend): the energy meter, the free-usage limit of unpaid
 * accounts. Each wrong answer takes one bit of energy; bits come back over time, `amount` every
 * `everyMs`, up to the total. Paid accounts have no limit: their bar is hidden. Settings and the
 * bar's colours come from data/energy.json.
 */
package stubs.backend

import java.io.File

internal class EnergyMeter(private val settings: Map<*, *>) {
    private val total = (settings["total"] as Number).toInt()
    private val everyMs = (settings["everyMs"] as Number).toInt()
    private val amount = (settings["amount"] as Number).toInt()

    fun routes() = listOf(Route("GET", "energy-bits", true) { bar(it.user()) })

    /** Energy left now, after the refills that have fallen due. */
    fun left(account: Account, now: Long = System.currentTimeMillis()): Int {
        val left = account.energyLeft ?: return total
        val refills = ((now - account.energySince) / everyMs).toInt()
        if (refills <= 0) return left
        val refilled = minOf(total, left + refills * amount)
        account.energySince += refills.toLong() * everyMs
        account.energyLeft = if (refilled >= total) null else refilled
        return refilled
    }

    /** Takes one bit for a wrong answer; false when there is nothing to take or no limit applies. */
    fun take(account: Account): Boolean {
        if (!limited(account)) return false
        val left = left(account)
        if (left <= 0) return false
        // A full meter starts its refill clock at the first bit taken.
        if (account.energyLeft == null) account.energySince = System.currentTimeMillis()
        account.energyLeft = left - 1
        return true
    }

    /** Sets the energy left, the last refill lying the given time back. */
    fun set(account: Account, left: Int, refilledMsAgo: Long) {
        require(left in 0..total) { "Energy is 0..$total" }
        account.energyLeft = if (left == total) null else left
        account.energySince = System.currentTimeMillis() - refilledMsAgo
    }

    fun limited(account: Account) = account.tier != "paid"

    private fun bar(account: Account): Any {
        val left = left(account)
        return mapOf(
            // 0 while the meter is full: no refill is scheduled.
            "refill" to mapOf(
                "next" to if (account.energyLeft == null) 0L else account.energySince + everyMs,
                "amount" to amount,
                "everyMs" to everyMs
            ),
            "energy" to mapOf("percentage" to left * 100 / total, "total" to total, "remaining" to left),
            "theme" to settings["theme"],
            "isVisible" to limited(account)
        )
    }

    companion object {
        fun load(file: File) = EnergyMeter(Json.parse(file.readText()) as Map<*, *>)
    }
}
