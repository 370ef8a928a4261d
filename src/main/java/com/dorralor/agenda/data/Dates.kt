package com.dorralor.agenda.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object Dates {
    private val SHORT = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)

    /** "Today", "Tomorrow", "Yesterday", else a short date such as "Mon 21 Dec". */
    fun relativeDay(date: String): String {
        val d = runCatching { LocalDate.parse(date) }.getOrNull() ?: return date
        return when (d.toEpochDay() - LocalDate.now().toEpochDay()) {
            0L -> "Today"
            1L -> "Tomorrow"
            -1L -> "Yesterday"
            else -> d.format(SHORT)
        }
    }

    /** 45 gives "45m", 90 gives "1h 30m", 120 gives "2h". */
    fun fmtMinutes(m: Int): String =
        if (m < 60) "${m}m" else "${m / 60}h" + if (m % 60 > 0) " ${m % 60}m" else ""

    /** The first day of the week holding [d], the week starting on [weekStart] (1 Monday ... 7 Sunday). */
    fun startOfWeek(d: LocalDate, weekStart: Int): LocalDate =
        d.minusDays(((d.dayOfWeek.value - weekStart + 7) % 7).toLong())
}
