package eu.dorretix.imgroupkiosklauncher

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Holds every argument of the security and surveillance screen so that invoke can pass them on
 * together with the Composer and flags it receives. Arguments go through in declared order.
 */
class SecuritySurveillanceScreenLambda9(
    val title: String,
    val enabled: Boolean,
    val onTitleChange: Function1<String, Unit>,
    val subtitle: String,
    val onSubtitleChange: Function1<String, Unit>,
    val summary: String,
    val onSummaryChange: Function1<String, Unit>,
    val checked: Boolean,
    val onClick: Function0<Unit>,
    val contentDescription: String,
    val visible: Boolean,
    val topPadding: Int,
    val bottomPadding: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // Argument order here must match the parameter order of invokeSecuritySurveillanceScreen.
        invokeSecuritySurveillanceScreen(
            title,
            enabled,
            onTitleChange,
            subtitle,
            onSubtitleChange,
            summary,
            onSummaryChange,
            checked,
            onClick,
            contentDescription,
            visible,
            topPadding,
            bottomPadding,
            composer,
            flags
        )
    }
}
