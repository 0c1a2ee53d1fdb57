package eu.dorretix.imgroupkiosklauncher

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keep this delegate top-level. DataStore allows only one instance per file, and renaming the file
 * loses stored settings.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_settings")
