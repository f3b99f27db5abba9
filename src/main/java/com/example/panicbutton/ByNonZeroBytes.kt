/*
 * Orders probe results by nonZeroBytes in ascending order, usable as the first key under the
 * ThenBy comparators.
 */
package com.example.panicbutton

class ByNonZeroBytes : Comparator<SourceProbeResult> {
    override fun compare(first: SourceProbeResult, second: SourceProbeResult): Int {
        return compareValues(first.nonZeroBytes, second.nonZeroBytes)
    }
}
