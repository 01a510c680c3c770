/*
 * Backend stand-in (not the real backend): a local HTTPS server (okhttp mockwebserver with a
 * dispatcher) that does the backend's work for the app in tests and in the start command. The app
 * keeps its https URLs: the JVM settings -Djdk.net.hosts.file=stubs/backend/hosts and
 * -Djavax.net.ssl.trustStore=... point its host names at 127.0.0.1:443 and make it trust the
 * certificate written here. Data: stubs/backend/data (courses, seed accounts, version, energy,
 * products and access codes, the bits' questions, conversations), stubs/backend/content
 * (placeholder images, audio and GIFs). One server per JVM; start() also resets the state.
 */
package stubs.backend

import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.SSLSocketFactory
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object Backend {
    /** A snapshot of an account, for tests. */
    data class AccountInfo(
        val id: String, val username: String, val email: String?, val name: String?, val grade: String?,
        val tier: String, val locked: Boolean
    )

    /** A topic's progress for an account, and the score of its last finished bit (null if none). */
    data class TopicInfo(val status: Int, val completedBits: Int, val bitInProgress: Boolean, val score: Int?, val total: Int?)

    /** A mail the backend sent (personal data, account deletion). */
    data class Mail(val to: String, val subject: String, val body: String)

    /** A contact-us message; the attachment's name and size, if any. */
    data class ContactMessage(
        val from: String, val subject: String, val message: String, val deviceName: String?, val appVersion: String?,
        val fileName: String?, val fileSize: Int
    )

    private const val RUNNING = "stubs.backend.server"
    private val lock = Any()
    private var server: MockWebServer? = null
    private var accounts = Accounts()
    private var catalogue = Catalogue(emptyList())
    private lateinit var meter: EnergyMeter
    private lateinit var store: Store
    private lateinit var bits: Bits
    private lateinit var profile: Profile
    private var version = HashMap<Any?, Any?>()
    private var routes = emptyList<Route>()
    private val served = ArrayList<String>()

    /** The folder of the stand-in's hosts file, data and content (-Dbackend.dir). */
    val dir: File get() = File(System.getProperty("backend.dir") ?: "stubs/backend")

    /**
     * Starts the server on 127.0.0.1:443 (-Dbackend.port) unless it already runs, and resets the
     * state to the data files. Call it before the first HTTP client is built: it writes the trust
     * store that clients read when they are built.
     */
    @JvmStatic
    fun start(): Backend = synchronized(lock) {
        reset()
        val props = System.getProperties()
        if (server == null || props[RUNNING] !== server) {
            // A copy of this class in another class loader (another Robolectric sandbox) may hold the port.
            props[RUNNING]?.let { other -> runCatching { other.javaClass.getMethod("shutdown").invoke(other) } }
            val tls = socketFactory(hostNames())
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            server = MockWebServer().apply {
                useHttps(tls, false)
                setProtocols(listOf(Protocol.HTTP_1_1))
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest) = answer(request)
                }
                start(InetAddress.getLoopbackAddress(), Integer.getInteger("backend.port", 443))
            }
            props[RUNNING] = server
        }
        this
    }

    /**
     * Writes the trust store (and the server's key beside it) if it is missing or out of date. Any
     * OkHttpClient built while -Djavax.net.ssl.trustStore names a missing file fails, so the test
     * run does this first (TrustStoreListener); start() does it too.
     */
    fun writeTrustStore() = synchronized(lock) { socketFactory(hostNames()); Unit }

    fun stop() = synchronized(lock) {
        server?.let { if (System.getProperties()[RUNNING] === it) System.getProperties().remove(RUNNING) }
        server?.shutdown()
        server = null
    }

    /** Back to the data files: seed accounts only, no codes, no tokens, the data's version. */
    fun reset() = synchronized(lock) {
        catalogue = Catalogue.load(File(dir, "data/courses.json"))
        accounts = Accounts()
        meter = EnergyMeter.load(File(dir, "data/energy.json"))
        store = Store.load(File(dir, "data/subscriptions.json"))
        val seed = Json.parse(File(dir, "data/accounts.json").readText()) as Map<*, *>
        for (entry in seed["accounts"] as List<*>) {
            entry as Map<*, *>
            val account = accounts.create(entry["email"] as String, entry["password"] as? String ?: "",
                entry["name"] as? String, entry["grade"] as? String)
            (entry["passwordHash"] as? String)?.let { account.passwordHash = it }
            (entry["subscription"] as? String)?.let { store.set(account, it, null) }
            (entry["progress"] as? Map<*, *>)?.forEach { (topic, p) ->
                p as Map<*, *>
                account.progress[topic as String] =
                    TopicProgress((p["status"] as Number).toInt(), (p["completedBits"] as Number).toInt())
            }
        }
        version = HashMap(Json.parse(File(dir, "data/version.json").readText()) as Map<*, *>)
        val recognition = Recognition()
        val talks = Talks.load(File(dir, "data/conversations.json"))
        bits = Bits.load(File(dir, "data/bits.json"), File(dir, "content"), catalogue, meter, recognition, talks)
        profile = Profile(accounts, bits)
        routes = accounts.routes() + catalogue.routes() + meter.routes() + store.routes() + bits.routes() +
            talks.routes() + recognition.routes() + profile.routes() + Route("GET", "arabits-version/{version}", false) {
            val asked = it.params.getValue("version")
            mapOf(
                "update" to when {
                    older(asked, version["minimum"] as String) -> "mandatory"
                    older(asked, version["latest"] as String) -> "optional"
                    else -> "no"
                },
                "url" to version["url"]
            )
        }
        served.clear()
    }

    /** The last code mailed to this address that is not used yet, or null. */
    fun emailCode(email: String): String? = synchronized(lock) { accounts.codes[email.lowercase()] }

    /** Makes a registered account (or a guest when email is null); returns its username. */
    fun addAccount(email: String?, password: String, name: String? = null, grade: String? = null): String =
        synchronized(lock) { accounts.create(email, password, name, grade).let { it.email ?: it.key } }

    fun account(username: String): AccountInfo? = synchronized(lock) {
        accounts.find(username)?.run { AccountInfo(id, email ?: key, email, name, grade, tier, locked) }
    }

    /** Locks the account as repeated wrong passwords do; a password reset unlocks it. */
    fun lockAccount(username: String) = synchronized(lock) { find(username).locked = true }

    /** Expires the account's access tokens, so its next Bearer call gets 401 (refresh still works). */
    fun expireAccessTokens(username: String) = synchronized(lock) { accounts.expireTokens(find(username), false) }

    /** Expires access and refresh tokens, so a refresh gets 401 as well. */
    fun expireSession(username: String) = synchronized(lock) { accounts.expireTokens(find(username), true) }

    /** Lifetime (expires_in) of the access tokens issued from now on. */
    fun setAccessTokenLifetime(seconds: Long) = synchronized(lock) { accounts.accessLifetimeSeconds = seconds }

    /** An app older than minimum must update, older than latest may update. */
    fun setVersion(latest: String, minimum: String) = synchronized(lock) {
        version["latest"] = latest
        version["minimum"] = minimum
    }

    /**
     * Gives the account one subscription in this state (inactive: none); active and cancelled make
     * the tier "paid". storeStatus is the store's last notification for it (5 on hold, 1 recovered
     * and not yet acknowledged); by default the one that fits the state.
     */
    @JvmOverloads
    fun setSubscription(username: String, status: String, storeStatus: Int? = null) =
        synchronized(lock) { store.set(find(username), status, storeStatus) }

    /** The store now holds a paid order for this product (sku), which the app may then record. */
    fun addStorePurchase(orderId: String, sku: String) = synchronized(lock) { store.addPurchase(orderId, sku) }

    /** A valid access code now, which redeems into a paid subscription of this duration ("1 year") and days. */
    fun addAccessCode(code: String, duration: String, days: Int, uses: Int) =
        synchronized(lock) { store.addCode(code, duration, days, uses) }

    /** The account's subscription status now: inactive, active, cancelled or expired. */
    fun subscription(username: String): String = synchronized(lock) { find(username).subscription }

    /** Energy the account has left now. */
    fun energy(username: String): Int = synchronized(lock) { meter.left(find(username)) }

    /** Sets the energy left, as if the last refill was the given time ago (so refills may be due). */
    @JvmOverloads
    fun setEnergy(username: String, left: Int, refilledMsAgo: Long = 0) =
        synchronized(lock) { meter.set(find(username), left, refilledMsAgo) }

    /** Sets a topic's progress for the account (status 1, 2, 8, 9 or 10). */
    fun setTopicProgress(username: String, topicId: String, status: Int, completedBits: Int) = synchronized(lock) {
        require(catalogue.courses.any { c -> c.lessons.any { l -> l.topics.any { it.id == topicId } } }) { "No topic $topicId" }
        find(username).progress[topicId] = TopicProgress(status, completedBits)
    }

    /** The account's progress in a topic, or null if it has none. */
    fun topicProgress(username: String, topicId: String): TopicInfo? = synchronized(lock) {
        val account = find(username)
        val result = bits.result(account, topicId)
        account.progress[topicId]?.let { TopicInfo(it.status, it.completedBits, it.bitInProgress, result?.score, result?.total) }
    }

    /** The mails sent to this address since the last reset, oldest first. */
    fun mails(email: String): List<Mail> = synchronized(lock) {
        profile.outbox.filter { it.to.equals(email, ignoreCase = true) }.map { Mail(it.to, it.subject, it.body) }
    }

    /** The contact-us messages received since the last reset, oldest first. */
    fun contactMessages(): List<ContactMessage> = synchronized(lock) {
        profile.inbox.map { ContactMessage(it.from, it.subject, it.message, it.deviceName, it.appVersion, it.fileName, it.fileSize) }
    }

    /** "METHOD /path" of each request served since the last reset. */
    fun requests(): List<String> = synchronized(lock) { ArrayList(served) }

    private fun find(username: String) = accounts.find(username) ?: throw IllegalArgumentException("No account $username")

    private fun older(version: String, than: String): Boolean {
        val a = version.split('.').map { it.toIntOrNull() ?: 0 }
        val b = than.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff < 0
        }
        return false
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = HttpUrl.parse("https://backend.invalid" + request.path) ?: return json(400, mapOf("message" to "Bad path"))
        val segments = url.pathSegments().filter { it.isNotEmpty() }
        synchronized(lock) {
            served += "${request.method} ${url.encodedPath()}"
            content(request.method, segments)?.let { return it }
            val matching = routes.filter { it.match(segments) != null }
            val route = matching.firstOrNull { it.method == request.method }
                ?: return json(if (matching.isEmpty()) 404 else 405, mapOf("message" to "No such endpoint"))
            val call = Call(request, route.match(segments)!!)
            return try {
                if (route.bearer) accounts.authenticate(call)
                json(200, route.handle(call))
            } catch (refusal: Refusal) {
                json(refusal.code, mapOf("message" to refusal.message))
            } catch (e: RuntimeException) {
                json(500, mapOf("message" to e.toString()))
            }
        }
    }

    /** Images and other files under content/, served to anyone by path. */
    private fun content(method: String, segments: List<String>): MockResponse? {
        val type = CONTENT_TYPES[segments.lastOrNull()?.substringAfterLast('.', "")] ?: return null
        if (method != "GET") return null
        val root = File(dir, "content").canonicalFile
        val file = File(root, segments.joinToString("/")).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) return json(404, mapOf("message" to "No such file"))
        return bytes(file.readBytes(), type)
    }

    private val CONTENT_TYPES = mapOf(
        "png" to "image/png", "gif" to "image/gif", "mp3" to "audio/mpeg", "json" to "application/json",
        "html" to "text/html; charset=utf-8"
    )

    /** The names the hosts file points at this machine: the certificate is made for them. */
    private fun hostNames(): List<String> = File(dir, "hosts").readLines()
        .map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
        .flatMap { it.split(Regex("\\s+")).drop(1) }.filter { it != "localhost" }

    /**
     * The server's TLS setup. The key and certificate are kept beside the trust store
     * (-Djavax.net.ssl.trustStore) and made anew when missing, expiring or not naming every host.
     */
    private fun socketFactory(names: List<String>): SSLSocketFactory {
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", File("target/stand-in/trust.p12").absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
        val trustFile = File(System.getProperty("javax.net.ssl.trustStore"))
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "").toCharArray()
        val keyFile = File(trustFile.absoluteFile.parentFile, "stand-in-key.p12")
        var held = runCatching {
            val store = readStore(keyFile, password)
            val certificate = store.getCertificate("stand-in") as X509Certificate
            val sans = certificate.subjectAlternativeNames.orEmpty().map { it[1] }
            check(sans.containsAll(names) && certificate.notAfter.time > System.currentTimeMillis() + 86400000L)
            HeldCertificate(KeyPair(certificate.publicKey, store.getKey("stand-in", password) as PrivateKey), certificate)
        }.getOrNull()
        if (held == null) {
            held = HeldCertificate.Builder().commonName("backend stand-in").duration(365, TimeUnit.DAYS)
                .apply { names.forEach { addSubjectAlternativeName(it) } }.build()
            writeStore(keyFile, password) { setKeyEntry("stand-in", held.keyPair().private, password, arrayOf(held.certificate())) }
        }
        if (runCatching { readStore(trustFile, password).getCertificate("stand-in") }.getOrNull() != held!!.certificate()) {
            writeStore(trustFile, password) { setCertificateEntry("stand-in", held.certificate()) }
        }
        return HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory()
    }

    private fun readStore(file: File, password: CharArray) =
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }

    private fun writeStore(file: File, password: CharArray, fill: KeyStore.() -> Unit) {
        file.absoluteFile.parentFile.mkdirs()
        val temp = File.createTempFile("stand-in", ".p12", file.absoluteFile.parentFile)
        val store = KeyStore.getInstance("PKCS12").apply { load(null, password); fill() }
        temp.outputStream().use { store.store(it, password) }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
