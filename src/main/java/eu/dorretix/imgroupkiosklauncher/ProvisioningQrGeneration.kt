/*
 * Computes a checksum of the APK at the download URL, then builds a provisioning payload from that
 * URL, the checksum and the Wi-Fi settings and renders it as a QR bitmap. The caller's Compose
 * states are both its inputs and its outputs. Download progress flows back into
 * apkDownloadProgress, and on either outcome isGenerating is cleared and progress reset to null.
 */
package eu.dorretix.imgroupkiosklauncher

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun generateProvisioningQr(
    provisioningManager: ProvisioningManager,
    apkDownloadUrl: MutableState<String>,
    coroutineScope: CoroutineScope,
    apkDownloadProgress: MutableState<Int?>,
    generationError: MutableState<Boolean>,
    isGenerating: MutableState<Boolean>,
    wifiSsid: MutableState<String>,
    wifiPassword: MutableState<String>,
    wifiSecurity: MutableState<ProvisioningWifiSecurity>,
    wifiHidden: MutableState<Boolean>,
    qrBitmap: MutableState<Bitmap?>
) {
    // Hash the APK off the main thread; download progress is pushed back through the dialog's scope
    val checksum = withContext(Dispatchers.IO) {
        provisioningManager.calculateSha256Base64UrlFromUrl(apkDownloadUrl.value) {
            progress ->
            coroutineScope.launch {
                apkDownloadProgress.value = progress
            }
        }
    }

    // A null checksum counts as failure. No payload is built, generationError is set, and qrBitmap
    // keeps whatever value it had before.
    if (checksum == null) {
        generationError.value = true
        isGenerating.value = false
        apkDownloadProgress.value = null
        return
    }

    val payload = provisioningManager.createProvisioningPayload(
        apkDownloadUrl.value,
        checksum,
        wifiSsid.value,
        wifiPassword.value,
        wifiSecurity.value,
        wifiHidden.value
    )
    qrBitmap.value = ProvisioningQrCodeGenerator.create(payload)
    isGenerating.value = false
    apkDownloadProgress.value = null
}
