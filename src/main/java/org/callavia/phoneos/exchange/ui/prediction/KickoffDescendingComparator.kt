/*
 * Sorts matches latest kickoff first by passing b before a to compareValues, reversing natural
 * order.
 */
package org.callavia.phoneos.exchange.ui.prediction

import java.util.Comparator

import org.callavia.phoneos.exchange.model.WorldCupMatch

internal class KickoffDescendingComparator : Comparator<WorldCupMatch> {
    override fun compare(a: WorldCupMatch, b: WorldCupMatch) =
        compareValues(b.kickoffAt, a.kickoffAt)
}
