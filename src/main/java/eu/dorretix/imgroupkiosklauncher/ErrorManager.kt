package eu.dorretix.imgroupkiosklauncher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Messages shown by ErrorOverlay above every screen. Each one goes away by itself after
 * MESSAGE_DURATION_MILLIS.
 */
class ErrorManager {
    class Message(val text: String)

    val messages = mutableStateListOf<Message>()

    fun showError(text: String) {
        messages.add(Message(text))
    }

    companion object {
        const val MESSAGE_DURATION_MILLIS = 4_000L
    }
}

@Composable
fun ErrorOverlay(errorManager: ErrorManager, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        errorManager.messages.toList().forEach { message ->
            key(message) {
                LaunchedEffect(message) {
                    delay(ErrorManager.MESSAGE_DURATION_MILLIS)
                    errorManager.messages.remove(message)
                }
                Text(
                    text = message.text,
                    color = MaterialTheme.colorScheme.onError,
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.error, RoundedCornerShape(8.dp))
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }
    }
}
