/*
 * The chat a host loads an ad for: its messages, the context objects beside them, and what it
 * knows of the user.
 */
package ad.elo.androidsdk

import com.squareup.moshi.Json

public data class ChatMessage(val role: MessageRole, val content: String)

public enum class MessageRole(public val wireName: String) {
    User("user"),
    Assistant("assistant"),
}

public data class ContextObject(val type: String, val content: String)

public data class EloUserData(
    @Json(name = "year_of_birth") val yearOfBirth: Int? = null,
    val gender: String? = null,
)
