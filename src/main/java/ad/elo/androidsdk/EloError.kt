/*
 * The errors a load can end in, as exceptions so that each keeps its cause.
 */
package ad.elo.androidsdk

public sealed class EloError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    public class NetworkError(cause: Throwable) : EloError("Network error", cause)

    /** The server answered with a status outside 2xx. */
    public class ServerError(public val statusCode: Int) : EloError("Server error: HTTP $statusCode")

    /** The server's answer was not the expected JSON. */
    public class DecodingError(cause: Throwable) : EloError("Decoding error", cause)

    public object Timeout : EloError("Request timed out")

    public object Cancelled : EloError("Request cancelled")
}
