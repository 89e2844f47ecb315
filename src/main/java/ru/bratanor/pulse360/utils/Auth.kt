/*
 * Ends a session by removing every key from the given preferences; apply writes to disk in the
 * background.
 */
package ru.bratanor.pulse360.utils

import android.content.SharedPreferences

fun killAuth(sharedPreferences: SharedPreferences) = sharedPreferences.edit().clear().apply()
