/*
 * Wraps a comparator and breaks only its ties by rms, ascending;
 * ThenByRms(ThenByMaxAmplitude(ByNonZeroBytes())) ranks by all three keys.
 */
package com.example.panicbutton

class ThenByRms(
    private val previous: Comparator<SourceProbeResult>
) : Comparator<SourceProbeResult> {
    override fun compare(first: SourceProbeResult, second: SourceProbeResult): Int {
        val primary = previous.compare(first, second)
        return if (primary != 0) primary else compareValues(first.rms, second.rms)
    }
}
