/*
 * Keeps who the user is across launches: the host's user identifier and user data, and a visitor
 * id the SDK makes once. Before the store is attached to a Context, the values live in memory only.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloUserData
import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

internal object IdentityStore {
    private const val PREFS_NAME = "ad.elo.androidsdk.identity"
    private const val KEY_VISITOR_ID = "visitor_id"
    private const val KEY_USER_IDENTIFIER = "user_identifier"
    private const val KEY_YEAR_OF_BIRTH = "year_of_birth"
    private const val KEY_GENDER = "gender"

    private var prefs: SharedPreferences? = null
    private var userIdentifier: String? = null
    private var userData: EloUserData? = null
    private var visitorId: String? = null

    // Set when the host wrote an identity before attach, so attach keeps it over the stored one.
    private var setBeforeAttach = false

    /** Binds the store to the app's SharedPreferences and loads what they hold. */
    @Synchronized
    fun attach(context: Context) {
        val store = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = store
        visitorId = store.getString(KEY_VISITOR_ID, null) ?: visitorId ?: UUID.randomUUID().toString()
        if (!setBeforeAttach) {
            userIdentifier = store.getString(KEY_USER_IDENTIFIER, null)
            val yearOfBirth = if (store.contains(KEY_YEAR_OF_BIRTH)) store.getInt(KEY_YEAR_OF_BIRTH, 0) else null
            val gender = store.getString(KEY_GENDER, null)
            userData = if (yearOfBirth != null || gender != null) EloUserData(yearOfBirth, gender) else null
        }
        setBeforeAttach = false
        write()
    }

    /** Replaces both values in one edit, so the store never holds half of an identity. */
    @Synchronized
    fun setIdentity(userIdentifier: String?, userData: EloUserData?) {
        this.userIdentifier = userIdentifier
        this.userData = userData
        if (prefs == null) setBeforeAttach = true
        write()
    }

    @Synchronized
    fun userIdentifier(): String? = userIdentifier

    @Synchronized
    fun userData(): EloUserData? = userData

    @Synchronized
    fun visitorId(): String = visitorId ?: UUID.randomUUID().toString().also { visitorId = it }

    private fun write() {
        val store = prefs ?: return
        val yearOfBirth = userData?.yearOfBirth
        store.edit()
            .putString(KEY_VISITOR_ID, visitorId)
            .putString(KEY_USER_IDENTIFIER, userIdentifier)
            .putString(KEY_GENDER, userData?.gender)
            .apply { if (yearOfBirth != null) putInt(KEY_YEAR_OF_BIRTH, yearOfBirth) else remove(KEY_YEAR_OF_BIRTH) }
            .apply()
    }
}

/** The host's user identifier, read and written through [IdentityStore]. */
internal object VisitorId {
    fun setUserIdentifier(identifier: String?) {
        synchronized(IdentityStore) { IdentityStore.setIdentity(identifier, IdentityStore.userData()) }
    }

    fun currentUserIdentifier(): String? = IdentityStore.userIdentifier()
}

/** The host's user data, read and written through [IdentityStore]. */
internal object UserData {
    fun set(data: EloUserData?) {
        synchronized(IdentityStore) { IdentityStore.setIdentity(IdentityStore.userIdentifier(), data) }
    }

    fun current(): EloUserData? = IdentityStore.userData()
}
