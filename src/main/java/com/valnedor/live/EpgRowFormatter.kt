/*
 * Formats one programme as a list row: a play marker when now falls within [start, end), then
 * start and end times and title.
 */
package com.valnedor.live

import java.text.SimpleDateFormat

internal class EpgRowFormatter(
    private val now: Long,
    private val fmt: SimpleDateFormat,
) : (EpgRepo.Programme) -> CharSequence {
    override fun invoke(p: EpgRepo.Programme): CharSequence {
        val mark = if (now in p.start until p.end) "▶ " else "    "
        // Start and end are seconds, scaled to milliseconds for the date formatter.
        return "$mark${fmt.format(p.start * 1000)} - ${fmt.format(p.end * 1000)}   ${p.title}"
    }
}
