/*
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
package com.example.compose002.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun Compose002Theme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
