package com.dorralor.agenda.data

import java.time.LocalDate

/** Reads a one-line task such as "Write report @work ~45min !high #draft tomorrow 09:30". */
object QuickAdd {
    class Parsed(
        val title: String,
        val due: String?,
        val dueTime: String?,
        val priority: String,
        val projectId: String?,
        val estimate: Int,
        val time: String?,
        val tags: List<String>,
        val repeat: Repeat?,
    )

    private val DAYS = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")
    private val ESTIMATE = Regex("~(\\d+)(min|m|h)")
    private val DATE = Regex("\\d{4}-\\d{2}-\\d{2}")
    private val TIME = Regex("(\\d{1,2}):(\\d{2})")

    private fun key(name: String) = name.lowercase().replace(" ", "")

    fun parse(text: String, projects: List<Project>, weekStart: Int): Parsed {
        val today = LocalDate.now()
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val title = mutableListOf<String>()
        val tags = mutableListOf<String>()
        var due: String? = null
        var dueTime: String? = null
        var priority = "none"
        var projectId: String? = null
        var estimate = 0
        var time: String? = null
        var repeat: Repeat? = null
        var i = 0
        while (i < words.size) {
            val w = words[i]
            val l = w.lowercase()
            val project = if (w.length > 1 && w.startsWith("@")) projects.firstOrNull { key(it.name) == key(w.drop(1)) } else null
            when {
                project != null -> projectId = project.id
                l in listOf("+daily", "+weekly", "+monthly") -> repeat = Repeat(l.drop(1))
                l in listOf("!high", "!medium", "!low") -> priority = l.drop(1)
                ESTIMATE.matches(l) -> ESTIMATE.matchEntire(l)!!.destructured.let { (n, unit) ->
                    estimate = n.toInt() * if (unit == "h") 60 else 1
                }
                w.length > 2 && w.startsWith("//") -> time = w.drop(2)
                w.length > 1 && w.startsWith("#") -> tags += w.drop(1)
                l == "today" -> due = today.toString()
                l == "tomorrow" -> due = today.plusDays(1).toString()
                l in DAYS -> due = today.plusDays(((DAYS.indexOf(l) + 1 - today.dayOfWeek.value + 6) % 7 + 1).toLong()).toString()
                l == "next" && words.getOrNull(i + 1)?.lowercase() == "week" -> {
                    due = Dates.startOfWeek(today, weekStart).plusDays(7).toString(); i++
                }
                DATE.matches(l) && runCatching { LocalDate.parse(l) }.isSuccess -> due = l
                TIME.matches(l) -> TIME.matchEntire(l)!!.destructured.let { (h, m) -> dueTime = "${h.padStart(2, '0')}:$m" }
                else -> title += w
            }
            i++
        }
        return Parsed(title.joinToString(" "), due, dueTime, priority, projectId, estimate, time, tags, repeat)
    }
}
