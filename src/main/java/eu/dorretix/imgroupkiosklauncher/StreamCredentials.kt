/*
 * Stream login; protected needs non-blank username plus non-empty password.
 */
package eu.dorretix.imgroupkiosklauncher

data class StreamCredentials(
    val username: String = "",
    val password: String = ""
) {
    val protected: Boolean
        get() = username.isNotBlank() && password.isNotEmpty()
}
