/*
 * Text-change callback that writes each input into chunk with every non-digit removed, so "1a2" is
 * stored as "12"; isDigit also keeps non-ASCII Unicode digits.
 */
package com.example.panicbutton

import androidx.compose.runtime.MutableState

internal class ChunkDigitsFilter(
    private val chunk: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        chunk.value = value.filter { it.isDigit() }
    }
}
