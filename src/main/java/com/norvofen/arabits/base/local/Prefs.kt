/*
 * Keeps app state in one SharedPreferences file: session, energy bar and user story as Moshi JSON
 * strings, plus flags, guest credentials and interrupted-assessment ids. Reading or writing the
 * session also sets the imported network token from its access token. Most writes use apply(),
 * which returns before the disk write ends, while saveInterruptedAssessment uses commit(), which
 * writes at once. Object setters skip null, so stored data is removed only through the explicit
 * remove methods.
 */
package com.norvofen.arabits.base.local

import android.content.Context
import android.content.SharedPreferences
import com.norvofen.arabits.base.auth.model.Session
import com.norvofen.arabits.base.auth.model.UserStory
import com.norvofen.arabits.base.enregy.model.EnergyBar
import com.norvofen.arabits.base.network.token
import com.norvofen.arabits.base.utils.MoshiUtils
import com.norvofen.arabits.dashboard.model.Lesson

class Prefs(
    context: Context,
    private val moshiUtils: MoshiUtils
) {
    private val PREFS_FILENAME = "ai.saal.arabits.prefs"
    /**
     * Mode 0 equals Context.MODE_PRIVATE, so only this app can open the file.
     */
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, 0)
    /**
     * Renaming any key orphans data already stored under the old one.
     */
    private val sessionKey = "pobsdafpobadsf;ljbwe"
    private val energyBarKey = "hdfbdhfbwhdfefb"
    private val userStoryKey = "RERRFRFGREG"
    private val expiredSubscriptionKey = "fnjewnfijweibfewuf"
    private val ASSESSMENT_INTERRUPTED_KEY = "assessmentInterrupted"
    private val ASSESSMENT_INTERRUPTED_KEY_COURSEID = "assessmentInterruptedForCourse"
    private val ASSESSMENT_INTERRUPTED_KEY_LESSONID = "assessmentInterruptedForLesson"
    private val LAST_OPENED_LESSON_KEY = "lastOpenedLesson"
    private val IS_GUEST_LOGIN = "isGuestLogin"
    private val GUEST_USER_NAME = "GUESTUSERNAME"
    private val IS_SUBSCRIBE = "ISSUBSCRIBE"
    private val GUEST_USER_PASSWORD = "GUESTUSERPASSWORD"


    var session: Session?
        get() {
            // A missing key yields the "" default, which the blank check below treats as no
            // session.
            val session = prefs.getString(sessionKey, "").orEmpty()
            // No stored session: leave the network token untouched
            if (session.isBlank()) return null
            val result = moshiUtils.deserializeObject<Session>(session)
            // If deserializing gives null, the token becomes empty rather than keeping a prior
            // value.
            token = result?.accessToken ?: ""
            return result
        }
        set(value) {
            // Assigning null is a no-op: stored JSON and token stay as they were, so clearSession
            // is the way to drop a session.
            value?.let {
                val string = moshiUtils.serializeObject(it)
                prefs.edit().putString(sessionKey, string).apply()
                token = it.accessToken
            }
        }
    var energyBar: EnergyBar?
        get() {
            val energyBar = prefs.getString(energyBarKey, "").orEmpty()
            // Blank storage returns null without calling the deserializer.
            return if (energyBar.isBlank()) null else moshiUtils.deserializeObject<EnergyBar>(energyBar)
        }
        set(value) {
            value?.let {
                val string = moshiUtils.serializeObject(it)
                prefs.edit().putString(energyBarKey, string).apply()
            }
        }
    var userStory: UserStory?
        get() {
            val userStory = prefs.getString(userStoryKey, "").orEmpty()
            return if (userStory.isBlank()) null else moshiUtils.deserializeObject<UserStory>(userStory)
        }
        set(value) {
            value?.let {
                val string = moshiUtils.serializeObject(it)
                prefs.edit().putString(userStoryKey, string).apply()
            }
        }

    fun setExpiredSubscription(value: Boolean) {
        prefs.edit().putBoolean(expiredSubscriptionKey, value).apply()
    }

    /**
     * False until setExpiredSubscription has been called.
     */
    fun isExpiredSubscription(): Boolean = prefs.getBoolean(expiredSubscriptionKey, false)

    /**
     * The token variable is not reset here; it changes only on the next session read that finds
     * data, or on a write.
     */
    fun clearSession() {
        prefs.edit().remove(sessionKey).apply()
        clearGuestUserCredential()
    }

    fun clearGuestUserCredential(){
        // Two separate edits, each applied on its own.
        prefs.edit().remove(GUEST_USER_PASSWORD).apply()
        prefs.edit().remove(GUEST_USER_NAME).apply()
    }

    fun assessmentAlertShownForCourse(id: String?) {
        // The key embeds the id, so a null id becomes "alertShownFornull" and all null callers
        // share one flag.
        prefs.edit().putBoolean("alertShownFor$id", true).apply()
    }

    fun isAssessmentAlertShownForCourse(id: String?): Boolean = prefs.getBoolean("alertShownFor$id", false)

    /**
     * Marked suspend, but commit() runs synchronously on the calling thread; the flag and both ids
     * go in one edit so they are written together.
     */
    suspend fun saveInterruptedAssessment(courseId: String?, lessonId: String?) {
        with(prefs.edit()) {
            putBoolean(ASSESSMENT_INTERRUPTED_KEY, true)
            putString(ASSESSMENT_INTERRUPTED_KEY_COURSEID, courseId)
            putString(ASSESSMENT_INTERRUPTED_KEY_LESSONID, lessonId)
            commit()
        }
    }

    fun isTherePendingInterruptedAssessment(): Boolean = prefs.getBoolean(ASSESSMENT_INTERRUPTED_KEY, false)
    /**
     * Returns "" for an id never saved; passing null to putString removes the key, so a null id
     * also reads back as "".
     */
    fun getInterruptedAssessmentIDs(): Pair<String?, String?> {
        val courseId = prefs.getString(ASSESSMENT_INTERRUPTED_KEY_COURSEID, "")
        val lessonId = prefs.getString(ASSESSMENT_INTERRUPTED_KEY_LESSONID, "")
        return Pair(courseId, lessonId)
    }

    fun invalidateInterruptedAssessment() {
        // Flag and both ids go in one edit, so they disappear together.
        with(prefs.edit()) {
            remove(ASSESSMENT_INTERRUPTED_KEY)
            remove(ASSESSMENT_INTERRUPTED_KEY_COURSEID)
            remove(ASSESSMENT_INTERRUPTED_KEY_LESSONID)
            apply()
        }
    }

    fun setLastOpenedLesson(lesson: Lesson) {
        val string = MoshiUtils().serializeObject(lesson)
        prefs.edit().putString(LAST_OPENED_LESSON_KEY, string).apply()
    }

    fun getLastOpenedLesson(): Lesson? {
        val data = prefs.getString(LAST_OPENED_LESSON_KEY, "").orEmpty()
        // No blank check here: an empty string goes to deserializeObject, whose result is returned
        // as is.
        return MoshiUtils().deserializeObject<Lesson>(data)
    }

    fun setIsGuest(isGuest: Boolean) {
        prefs.edit().putBoolean(IS_GUEST_LOGIN, isGuest).apply()
    }

    fun getIsGuest(): Boolean = prefs.getBoolean(IS_GUEST_LOGIN, false)

    /**
     * Returns "" when no guest name is stored.
     */
    fun getGuestUserName(): String = prefs.getString(GUEST_USER_NAME, "").toString()
    fun setGuestUserName(guestUserName: String) {
        prefs.edit().putString(GUEST_USER_NAME, guestUserName).apply()
    }

    /**
     * Kept apart from the expired-subscription flag; neither setter updates the other.
     */
    fun isSubscribe(): Boolean = prefs.getBoolean(IS_SUBSCRIBE, false)

    fun setIsSubscribe(isSubscribe: Boolean) {
        prefs.edit().putBoolean(IS_SUBSCRIBE, isSubscribe).apply()
    }

    fun getGuestPassword(): String = prefs.getString(GUEST_USER_PASSWORD, "").toString()
    /**
     * Removed together with the guest name by clearGuestUserCredential.
     */
    fun setGuestPassword(password: String) {
        prefs.edit().putString(GUEST_USER_PASSWORD, password).apply()
    }
}
