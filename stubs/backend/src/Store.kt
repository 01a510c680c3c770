/*
 * Backend stand-in (not the real backend): subscriptions, the products on sale and access codes,
 * from data/subscriptions.json. The store behind purchases answers unpaid: a purchase is recorded
 * only for an order a test has put in the store (Backend.addStorePurchase), and only a test
 * (Backend.setSubscription) sets a subscription directly. Access codes are the backend's own: the
 * data holds none that redeems, so a code is valid only once a test has made it (Backend.addAccessCode);
 * a valid code, redeemed once per account and within its number of uses, gives a paid subscription.
 */
package stubs.backend

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.TimeUnit

/** One subscription of an account. status is active or cancelled; past endDate it counts as expired. */
internal class SubscriptionRecord(
    val id: String, val name: String, val orderId: String, val transId: String, val store: String,
    val startDate: Long, val endDate: Long, val duration: String, val amount: String, val locale: String,
    val description: String?, var status: String, var storeStatus: Int, var updatedAt: Long,
    val cancelDate: Long? = null
) {
    fun effective(now: Long = System.currentTimeMillis()) = if (endDate <= now) "expired" else status
}

/** An order the store has been paid for, and the account that recorded it. */
internal class StorePurchase(val orderId: String, val sku: String, var account: Account? = null)

internal class Store(private val products: List<Map<*, *>>, private val codes: MutableList<Map<*, *>>, private val fallbackCurrency: String) {
    private val purchases = HashMap<String, StorePurchase>()
    /** Accounts that redeemed each access code. */
    private val redeemed = HashMap<String, MutableList<Account>>()
    private var nextId = 1

    fun routes() = listOf(
        Route("GET", "arabits-subscription/accessCode/isValid/{code}", true) { call ->
            accessCode(call.params.getValue("code"), call.user())
            mapOf("valid" to true)
        },
        Route("POST", "arabits-subscription/accessCode/redeem", true, ::redeem),
        Route("GET", "arabits-subscription/products", true) { call ->
            val currency = call.query("currency")?.uppercase()
            mapOf("subscriptions" to products.map { product(it, currency) })
        },
        Route("POST", "arabits-subscription", true) { record(it, restore = false) },
        Route("POST", "arabits-subscription/restore", true) { record(it, restore = true) },
        Route("GET", "arabits-subscription/purchaseInfo", true) { call -> call.user().subscriptions.map { detail(it) } },
        Route("GET", "arabits-subscription", true) { call ->
            mapOf("subscriptions" to call.user().subscriptions.map {
                mapOf("orderId" to it.orderId, "storeStatus" to it.storeStatus, "status" to it.effective(), "updatedAt" to it.updatedAt)
            })
        },
        Route("POST", "arabits-subscription/ack", true) { call ->
            val orderId = call.query("orderId") ?: throw Refusal(400, "Missing orderId")
            val record = call.user().subscriptions.firstOrNull { it.orderId == orderId } ?: throw Refusal(404, "No such order")
            val recovered = record.storeStatus == RECOVERED
            if (recovered) {
                record.storeStatus = PURCHASED
                record.updatedAt = System.currentTimeMillis()
            }
            mapOf("acknowledged" to recovered)
        }
    )

    /** A test's purchase: the store now holds a paid order for this product. */
    fun addPurchase(orderId: String, sku: String) {
        require(products.any { it["_id"] == sku }) { "No product $sku" }
        purchases[orderId] = StorePurchase(orderId, sku)
    }

    /** A test's access code: it redeems into a subscription of this many days, for this many accounts. */
    fun addCode(code: String, duration: String, days: Int, uses: Int) {
        codes += mapOf("code" to code, "name" to code, "duration" to duration, "days" to days, "uses" to uses)
    }

    /** A test's subscription: replaces the account's subscriptions by one in the given state. */
    fun set(account: Account, status: String, storeStatus: Int?) {
        val now = System.currentTimeMillis()
        val product = products.first()
        val days = TimeUnit.DAYS.toMillis(1)
        account.subscriptions.clear()
        val (start, end) = when (status) {
            "inactive" -> return
            "active" -> now to now + 365 * days
            "cancelled" -> now - 30 * days to now + 335 * days
            "expired" -> now - 400 * days to now - 35 * days
            else -> throw IllegalArgumentException("inactive, active, cancelled or expired")
        }
        account.subscriptions += SubscriptionRecord(
            newId(), product["_id"] as String, "GPA.test-${nextId}", newId(), "android", start, end,
            product["duration"] as String, price(product, fallbackCurrency) + " " + fallbackCurrency, "en", product["description"] as String?,
            if (status == "cancelled") "cancelled" else "active",
            storeStatus ?: when (status) { "cancelled" -> CANCELED; "expired" -> EXPIRED; else -> PURCHASED },
            now, if (status == "cancelled") now - days else null
        )
    }

    /** Checks a code for this account: 404 unknown, 410 past its date, 409 used up or already redeemed. */
    private fun accessCode(code: String, account: Account): Map<*, *> {
        val entry = codes.firstOrNull { (it["code"] as String).equals(code.trim(), ignoreCase = true) }
            ?: throw Refusal(404, "No such access code")
        (entry["validUntil"] as String?)?.let {
            if (LocalDate.parse(it).isBefore(LocalDate.now(ZoneOffset.UTC))) throw Refusal(410, "This access code has expired")
        }
        val users = redeemed[entry["code"]].orEmpty()
        if (account in users || users.size >= (entry["uses"] as Number).toInt()) throw Refusal(409, "This access code is already used")
        return entry
    }

    private fun redeem(call: Call): Any {
        val account = call.user()
        val entry = accessCode(call.field("accessCode"), account)
        if (account.isGuest) throw Refusal(403, "Sign up to redeem an access code")
        val now = System.currentTimeMillis()
        val code = entry["code"] as String
        val redemption = newId()
        val record = SubscriptionRecord(
            newId(), entry["name"] as String, "code-$code", redemption, "accessCode", now,
            now + TimeUnit.DAYS.toMillis((entry["days"] as Number).toLong()), entry["duration"] as String, "0", "en",
            entry["name"] as String, "active", PURCHASED, now
        )
        account.subscriptions += record
        redeemed.getOrPut(code) { ArrayList() } += account
        return mapOf(
            "_id" to redemption,
            "createdAt" to Instant.ofEpochMilli(now).toString(),
            "updatedAt" to Instant.ofEpochMilli(now).toString(),
            "subscriptions" to listOf(mapOf(
                "id" to record.id, "name" to record.name, "orderId" to record.orderId, "transId" to record.transId,
                "store" to record.store, "startDate" to record.startDate, "locale" to record.locale,
                "endDate" to record.endDate, "duration" to record.duration
            ))
        )
    }

    /**
     * Records a store purchase (or restores it to this account). The store must hold the order for
     * this product: without a test's purchase it has none, so nothing is paid.
     */
    private fun record(call: Call, restore: Boolean): Any {
        val account = call.user()
        val sku = call.field("name")
        val orderId = call.field("orderId")
        val product = products.firstOrNull { it["_id"] == sku } ?: throw Refusal(400, "No such product")
        val purchase = purchases[orderId]?.takeIf { it.sku == sku } ?: throw Refusal(400, "The store has no paid order $orderId")
        val owner = purchase.account
        if (owner != null && owner !== account) {
            if (!restore) throw Refusal(409, "This order belongs to another account")
            owner.subscriptions.removeAll { it.orderId == orderId }
        }
        account.subscriptions.firstOrNull { it.orderId == orderId }?.let { return detail(it) }
        val now = System.currentTimeMillis()
        val currency = call.optional("currency")?.uppercase()
        val record = SubscriptionRecord(
            newId(), sku, orderId, newId(), "android", now, now + TimeUnit.DAYS.toMillis((product["days"] as Number).toLong()),
            product["duration"] as String, price(product, currency) + " " + currencyOf(product, currency),
            call.optional("locale") ?: "en", product["description"] as String?, "active", PURCHASED, now
        )
        account.subscriptions += record
        purchase.account = account
        return detail(record)
    }

    private fun detail(record: SubscriptionRecord) = mapOf(
        "id" to record.id, "name" to record.name, "courseId" to "all", "orderId" to record.orderId,
        "startDate" to record.startDate, "endDate" to record.endDate, "cancelDate" to record.cancelDate,
        "status" to record.effective(), "amount" to record.amount, "store" to record.store,
        "description" to record.description
    )

    /** A product priced in the asked currency, or in the fallback currency when it has no price in it. */
    private fun product(product: Map<*, *>, currency: String?): Map<String, Any?> {
        val percentage = (product["discountPercentage"] as Number?)?.toInt()
        return mapOf(
            "_id" to product["_id"], "name" to product["name"], "description" to product["description"],
            "price" to price(product, currency), "currency" to currencyOf(product, currency),
            "isDiscountAvailable" to (percentage != null),
            "discount" to percentage?.let {
                mapOf("price" to price(product, currency, it), "percentage" to "$it", "scheme" to product["discountScheme"])
            },
            "backgroundImageUri" to product["backgroundImageUri"]
        )
    }

    private fun currencyOf(product: Map<*, *>, currency: String?) =
        currency?.takeIf { (product["prices"] as Map<*, *>).containsKey(it) } ?: fallbackCurrency

    private fun price(product: Map<*, *>, currency: String?, discount: Int = 0): String {
        val price = ((product["prices"] as Map<*, *>)[currencyOf(product, currency)] as Number).toDouble()
        return String.format(Locale.ROOT, "%.2f", price * (100 - discount) / 100)
    }

    private fun newId() = "s%05d".format(nextId++)

    companion object {
        /** The store's notification codes kept as storeStatus. */
        const val RECOVERED = 1
        const val CANCELED = 3
        const val PURCHASED = 4
        const val ON_HOLD = 5
        const val EXPIRED = 13

        /** active beats cancelled (paid until its end) beats expired beats inactive. */
        fun status(records: List<SubscriptionRecord>): String {
            val now = System.currentTimeMillis()
            val states = records.map { it.effective(now) }
            return listOf("active", "cancelled", "expired").firstOrNull { it in states } ?: "inactive"
        }

        fun load(file: File): Store {
            val root = Json.parse(file.readText()) as Map<*, *>
            return Store(
                (root["products"] as List<*>).map { it as Map<*, *> },
                (root["accessCodes"] as List<*>).map { it as Map<*, *> }.toMutableList(),
                root["fallbackCurrency"] as String
            )
        }
    }
}
