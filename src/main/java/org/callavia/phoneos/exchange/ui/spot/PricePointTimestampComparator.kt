/*
 * Orders price points by ascending timestamp, so a timestamp of 100 sorts before 200.
 */
package org.callavia.phoneos.exchange.ui.spot

import org.callavia.phoneos.exchange.ui.components.PricePoint

class PricePointTimestampComparator : Comparator<PricePoint> {
    override fun compare(a: PricePoint, b: PricePoint): Int = a.timestamp.compareTo(b.timestamp)
}
