/*
 * Draws a fixed-height kiosk status bar with the clock on the left and, on the right, a network
 * icon, the battery percentage, a charging plug and a battery gauge. Each value starts from a
 * one-shot read during first composition (the sticky battery broadcast and the active network's
 * capabilities). After that, a second-aligned clock loop, a battery-change receiver and a
 * default-network callback write into the same Compose state. The receiver and the callback are
 * unregistered together when the bar leaves composition or its context changes. The icons are
 * Canvas drawings whose geometry is given as fractions of their box, so only the dp sizes in their
 * modifiers set their scale.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.text.format.DateFormat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay

/**
 * Public height of the bar; the Box below takes its height from this value, so changing it resizes
 * the whole bar.
 */
val KioskStatusBarHeight: Dp = 32.dp

@Composable
fun KioskStatusBar(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // These one-shot reads run during first composition, and remember keeps their results across
    // recompositions; the effects below replace them as new data arrives.
    var currentTime by remember { mutableStateOf(formatCurrentTime(context)) }
    var batteryPercent by remember { mutableIntStateOf(readBatteryPercent(context)) }
    var batteryCharging by remember { mutableStateOf(readBatteryCharging(context)) }
    var networkType by remember { mutableStateOf(readNetworkType(context)) }

    // Keyed on Unit, so this runs once per entry into composition and is cancelled on leaving. The
    // delay sleeps to the next whole second: at a clock reading ending in 250 ms it waits 750 ms,
    // so the shown seconds turn over near the real boundary instead of drifting.
    LaunchedEffect(Unit) {
        while (true) {
            currentTime = formatCurrentTime(context)
            delay(1_000L - (System.currentTimeMillis() % 1_000L))
        }
    }

    // Keyed on context: a new context disposes the old receiver and callback before registering
    // fresh ones, so two sets are never left active.
    DisposableEffect(context) {
        val batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // A null intent or any other action leaves the battery state unchanged.
                intent ?: return
                if (intent.action != Intent.ACTION_BATTERY_CHANGED) return
                batteryPercent = batteryPercentFromIntent(intent)
                batteryCharging = batteryChargingFromIntent(intent)
            }
        }
        // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current battery state
        // at once, not only later changes.
        context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Every event re-queries the active default network instead of reading the passed network
        // or capabilities, so the icon always reflects whatever readNetworkType classifies at that
        // moment.
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networkType = readNetworkType(context)
            }

            override fun onLost(network: Network) {
                networkType = readNetworkType(context)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                networkType = readNetworkType(context)
            }
        }

        try {
            manager.registerDefaultNetworkCallback(networkCallback)
        } catch (_: Exception) {
            // Without the callback the initially read network type is kept.
        }

        // Runs when the bar leaves composition or the context key changes. Each unregister has its
        // own try, so a failure in the first still lets the second run.
        onDispose {
            try {
                context.unregisterReceiver(batteryReceiver)
            } catch (_: Exception) {
                // Receiver may already be unregistered.
            }
            try {
                manager.unregisterNetworkCallback(networkCallback)
            } catch (_: Exception) {
                // Callback may already be unregistered.
            }
        }
    }

    // The clock and the icon row are aligned separately inside one Box, each pinned to its own
    // edge, rather than sharing a Row.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(KioskStatusBarHeight)
    ) {
        Text(
            text = currentTime,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 12.dp),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyMedium
        )

        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .padding(end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only WIFI and ETHERNET draw an icon; NONE leaves the slot empty, and the spacing
            // closes around it.
            when (networkType) {
                KioskNetworkType.WIFI -> WifiStatusIcon(
                    contentDescription = stringResource(R.string.kiosk_status_wifi_connected)
                )
                KioskNetworkType.ETHERNET -> EthernetStatusIcon(
                    contentDescription = stringResource(R.string.kiosk_status_ethernet_connected)
                )
                KioskNetworkType.NONE -> Unit
            }

            Text(
                text = stringResource(
                    R.string.kiosk_status_battery_percent,
                    batteryPercent.coerceIn(0, 100)
                ),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium
            )

            // The plug appears for both charging and full, since batteryChargingFromIntent treats
            // both statuses as charging.
            if (batteryCharging) {
                ChargingPlugIcon(
                    contentDescription = stringResource(R.string.kiosk_status_battery_charging)
                )
            }

            // Receives the unclamped percent; BatteryStatusIcon clamps it itself before computing
            // the fill.
            BatteryStatusIcon(
                percent = batteryPercent,
                contentDescription = if (batteryCharging) {
                    stringResource(R.string.kiosk_status_battery_charging)
                } else {
                    stringResource(R.string.kiosk_status_battery_not_charging)
                }
            )
        }
    }
}

/**
 * Draws two upward-facing arcs and a dot in a 22 dp box. Compose angles run clockwise from three
 * o'clock, so 215° plus a 110° sweep spans the top. The outer arc's box is centred at 0.45 of the
 * height and the inner one at 0.52, so the arcs nest above the dot at 0.78.
 */
@Composable
private fun WifiStatusIcon(contentDescription: String) {
    val color = MaterialTheme.colorScheme.onBackground
    Canvas(
        modifier = Modifier
            .size(22.dp)
            .semantics {
                this.contentDescription = contentDescription
            }
    ) {
        val strokeWidth = size.width * 0.09f
        val dotRadius = size.width * 0.07f
        val centerX = size.width / 2f
        val dotY = size.height * 0.78f

        drawArc(
            color = color,
            startAngle = 215f,
            sweepAngle = 110f,
            useCenter = false,
            topLeft = Offset(size.width * 0.1f, size.height * 0.05f),
            size = Size(size.width * 0.8f, size.height * 0.8f),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )

        drawArc(
            color = color,
            startAngle = 215f,
            sweepAngle = 110f,
            useCenter = false,
            topLeft = Offset(size.width * 0.28f, size.height * 0.3f),
            size = Size(size.width * 0.44f, size.height * 0.44f),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )

        drawCircle(
            color = color,
            radius = dotRadius,
            center = Offset(centerX, dotY)
        )
    }
}

/**
 * Draws an outlined socket rectangle whose bottom edge sits at 0.15 + 0.48 = 0.63 of the height. A
 * stem runs from that edge down to 0.8 and meets a horizontal base from 0.3 to 0.7 of the width.
 */
@Composable
private fun EthernetStatusIcon(contentDescription: String) {
    val color = MaterialTheme.colorScheme.onBackground
    Canvas(
        modifier = Modifier
            .size(22.dp)
            .semantics {
                this.contentDescription = contentDescription
            }
    ) {
        val strokeWidth = size.width * 0.08f

        drawRect(
            color = color,
            topLeft = Offset(size.width * 0.18f, size.height * 0.15f),
            size = Size(size.width * 0.64f, size.height * 0.48f),
            style = Stroke(width = strokeWidth)
        )

        drawLine(
            color = color,
            start = Offset(size.width * 0.5f, size.height * 0.63f),
            end = Offset(size.width * 0.5f, size.height * 0.8f),
            strokeWidth = strokeWidth
        )
        drawLine(
            color = color,
            start = Offset(size.width * 0.3f, size.height * 0.8f),
            end = Offset(size.width * 0.7f, size.height * 0.8f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Draws two prongs from near the top down to the body's top bar, then a lower half-ellipse: 0° to
 * 180° clockwise from three o'clock passes through the bottom. A cord runs from the body's lowest
 * point at 0.3 + 0.42 = 0.72 of the height down to 0.84 and then left to 0.18 of the width. The
 * stroke scales with height because the box is wider than it is tall.
 */
@Composable
private fun ChargingPlugIcon(contentDescription: String) {
    val color = MaterialTheme.colorScheme.onBackground
    Canvas(
        modifier = Modifier
            .size(width = 24.dp, height = 20.dp)
            .semantics {
                this.contentDescription = contentDescription
            }
    ) {
        val strokeWidth = size.height * 0.14f
        val bodyLeft = size.width * 0.28f
        val bodyRight = size.width * 0.72f
        val bodyTop = size.height * 0.3f
        val bodyHeight = size.height * 0.42f

        drawLine(
            color = color,
            start = Offset(size.width * 0.38f, size.height * 0.06f),
            end = Offset(size.width * 0.38f, bodyTop),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Square
        )
        drawLine(
            color = color,
            start = Offset(size.width * 0.62f, size.height * 0.06f),
            end = Offset(size.width * 0.62f, bodyTop),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Square
        )
        drawLine(
            color = color,
            start = Offset(bodyLeft, bodyTop),
            end = Offset(bodyRight, bodyTop),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Square
        )
        drawArc(
            color = color,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(bodyLeft, bodyTop),
            size = Size(width = bodyRight - bodyLeft, height = bodyHeight),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Square)
        )
        drawLine(
            color = color,
            start = Offset(size.width * 0.5f, bodyTop + bodyHeight),
            end = Offset(size.width * 0.5f, size.height * 0.84f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Square
        )
        drawLine(
            color = color,
            start = Offset(size.width * 0.5f, size.height * 0.84f),
            end = Offset(size.width * 0.18f, size.height * 0.84f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Square
        )
    }
}

/**
 * Draws a rounded outline, a terminal nub and a proportional fill. At 30×18 px the body is
 * 24.6×12.96 with top 2.52 and stroke 1.8. The nub starts at 26.4 and ends at 29.4, inside the
 * box. The inset is 3.06, so at 50% the fill is 9.24 wide and 6.84 tall.
 */
@Composable
private fun BatteryStatusIcon(percent: Int, contentDescription: String) {
    val color = MaterialTheme.colorScheme.onBackground
    Canvas(
        modifier = Modifier
            .size(width = 30.dp, height = 18.dp)
            .semantics {
                this.contentDescription = contentDescription
            }
    ) {
        val bodyWidth = size.width * 0.82f
        val bodyHeight = size.height * 0.72f
        val bodyTop = (size.height - bodyHeight) / 2f
        val strokeWidth = size.height * 0.1f
        val fillFraction = percent.coerceIn(0, 100) / 100f

        drawRoundRect(
            color = color,
            topLeft = Offset(0f, bodyTop),
            size = Size(bodyWidth, bodyHeight),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(width = strokeWidth)
        )
        // The nub is offset one stroke width past the body so it clears the outline's outer half.
        drawRect(
            color = color,
            topLeft = Offset(bodyWidth + strokeWidth, size.height * 0.37f),
            size = Size(size.width * 0.1f, size.height * 0.26f)
        )

        // At 0% no fill rect is drawn at all. coerceAtLeast stops the fill height going negative
        // if the box is drawn too small for the insets.
        if (fillFraction > 0f) {
            val inset = strokeWidth * 1.7f
            val fillHeight = (bodyHeight - (inset * 2f)).coerceAtLeast(0f)
            val fillWidth = (bodyWidth - (inset * 2f)) * fillFraction
            drawRect(
                color = color,
                topLeft = Offset(inset, bodyTop + inset),
                size = Size(fillWidth, fillHeight)
            )
        }
    }
}

private fun formatCurrentTime(context: Context): String {
    // Follows the system 24-hour setting, e.g. 14:05:09 versus 02:05:09 with a locale-dependent
    // AM/PM marker. A new formatter is built on every call, once per second.
    val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm:ss" else "hh:mm:ss a"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
}

private fun readBatteryPercent(context: Context): Int {
    // With a null receiver, registerReceiver registers nothing and just returns the current sticky
    // battery intent; if there is none, the result falls back to 0.
    val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    return intent?.let { batteryPercentFromIntent(it) } ?: 0
}

private fun readBatteryCharging(context: Context): Boolean {
    // Same sticky read as readBatteryPercent; with no sticky intent, charging falls back to false.
    val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    return intent?.let { batteryChargingFromIntent(it) } ?: false
}

/**
 * Scales level by scale with integer division, truncating: level 57 of 100 gives 57, 2 of 3 gives
 * 66. A missing extra returns -1 and fails the check, so the result is 0; a zero scale is rejected
 * before dividing.
 */
internal fun batteryPercentFromIntent(intent: Intent): Int {
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    return if (level >= 0 && scale > 0) {
        ((level * 100) / scale).coerceIn(0, 100)
    } else {
        0
    }
}

internal fun batteryChargingFromIntent(intent: Intent): Boolean {
    // A missing status defaults to BATTERY_STATUS_UNKNOWN and yields false. FULL counts as
    // charging, so a full battery on power still shows the plug.
    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
    return status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL
}

/**
 * A missing active network or missing capabilities both yield NONE. Ethernet is tested before
 * Wi-Fi, so a network reporting both transports shows as ETHERNET. Any other transport, such as
 * cellular, also maps to NONE and draws no icon.
 */
internal fun readNetworkType(context: Context): KioskNetworkType {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val active = manager.activeNetwork ?: return KioskNetworkType.NONE
    val capabilities = manager.getNetworkCapabilities(active) ?: return KioskNetworkType.NONE
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> KioskNetworkType.ETHERNET
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> KioskNetworkType.WIFI
        else -> KioskNetworkType.NONE
    }
}

/**
 * NONE covers both no network and any transport other than Wi-Fi or Ethernet; the status bar draws
 * nothing for it.
 */
enum class KioskNetworkType {
    NONE,
    WIFI,
    ETHERNET
}
