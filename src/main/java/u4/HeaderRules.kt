/*
 * Checks, ignoring case, whether an HTTP header name is one of a fixed set of credential headers.
 */
package u4

object HeaderRules {

    // Headers that carry credentials, in lower case.
    private val sensitive = setOf("authorization", "proxy-authorization", "cookie", "set-cookie")

    fun isSensitive(key: String): Boolean {
        return key.lowercase() in sensitive
    }
}
