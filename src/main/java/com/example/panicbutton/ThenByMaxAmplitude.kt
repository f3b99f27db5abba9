/*
 * Comparator wrapper that keeps the previous comparator's order and breaks only its ties by
 * maxAmplitude, in ascending order.
 */
package com.example.panicbutton

class ThenByMaxAmplitude(
    private val previous: Comparator<SourceProbeResult>
) : Comparator<SourceProbeResult> {
    override fun compare(first: SourceProbeResult, second: SourceProbeResult): Int {
        val primary = previous.compare(first, second)
        return if (primary != 0) primary else compareValues(first.maxAmplitude, second.maxAmplitude)
    }
}
