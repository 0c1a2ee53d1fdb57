/*
 * Counts back presses within a time window measured from the first press of a sequence and turns
 * each press into an action. The fifth press asks for the start page and the tenth asks for
 * settings, after which counting restarts. The caller supplies the current time.
 */
package eu.dorretix.imgroupkiosklauncher

class BackPressManager(
    private val sequenceWindowMillis: Long = 5_000L
) {

    data class Result(
        val pressCount: Int,
        val action: Action
    )

    enum class Action {
        GO_BACK,
        LOAD_START_PAGE,
        OPEN_SETTINGS
    }

    private var sequenceStartMillis = 0L
    private var pressCount = 0

    fun registerPress(currentTimeMillis: Long): Result {
        // For example, with the 5000 ms window, presses at 0 and 5000 count as 1 and 2, while a
        // press at 5001 starts a new sequence at 1.
        if (pressCount == 0 || currentTimeMillis - sequenceStartMillis > sequenceWindowMillis) {
            sequenceStartMillis = currentTimeMillis
            pressCount = 0
        }

        pressCount += 1

        // The fifth press within a sequence reloads the start page, the tenth opens settings.
        val action = when (pressCount) {
            5 -> Action.LOAD_START_PAGE
            10 -> Action.OPEN_SETTINGS
            else -> Action.GO_BACK
        }

        val result = Result(
            pressCount = pressCount,
            action = action
        )

        // Resetting after the tenth press makes the next press count as 1 again.
        if (action == Action.OPEN_SETTINGS) {
            reset()
        }

        return result
    }

    fun reset() {
        pressCount = 0
        sequenceStartMillis = 0L
    }

}
