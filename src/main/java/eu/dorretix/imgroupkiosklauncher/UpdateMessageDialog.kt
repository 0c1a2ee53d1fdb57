/*
 * Four constants naming the update outcomes a message dialog reports.
 */
package eu.dorretix.imgroupkiosklauncher

enum class UpdateMessageDialog {
    NO_UPDATE,
    CHECK_FAILED,
    DEBUG_BUILD_REJECTED,
    INSTALL_FAILED
}
