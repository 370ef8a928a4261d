/*
 * Checks AgendaStore against the data it starts with: the Coursework and Home projects and four
 * tasks, one of them titled Finish Linux quiz. The timer test moves Robolectric's system clock, so
 * the store's countdown has to follow that clock. JUnit builds a new test object, and with it a
 * new store, for each test.
 */
package com.dorralor.agenda

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorralor.agenda.data.AgendaStore
import com.dorralor.agenda.data.Dates
import com.dorralor.agenda.data.Project
import com.dorralor.agenda.data.QuickAdd
import com.dorralor.agenda.data.Repeat
import com.dorralor.agenda.data.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.time.LocalDate

@RunWith(AndroidJUnit4::class)
class StoreTest {
    private val store = AgendaStore(ApplicationProvider.getApplicationContext())

    @Test
    fun aChangeIsSavedAndLoadedByANewStore() {
        // A null first argument adds a project, and a second store on the same context must read
        // it back after the two starting projects.
        store.upsertProject(null, "Garden", "", "#2EB67D")
        val loaded = AgendaStore(ApplicationProvider.getApplicationContext())
        assertEquals(listOf("Coursework", "Home", "Garden"), loaded.state.projects.map { it.name })
    }

    @Test
    fun timerStartsPausesAndLogsAFocusThatRunsOut() {
        val task = store.state.tasks.first { it.title == "Finish Linux quiz" }
        var message: String? = null
        store.onTimerComplete = { message = it }
        store.startTimer(task.id)
        // Ten of the 25 focus minutes leave 15 × 60 seconds. While paused, 30 more minutes change
        // nothing, and 15 minutes after resuming the countdown runs out.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10)); store.tickTimer()
        assertEquals(15 * 60, store.timer.remaining)
        store.toggleTimer()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30)); store.tickTimer()
        assertEquals(15 * 60, store.timer.remaining)
        store.toggleTimer()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15)); store.tickTimer()
        // Running out logs one 25-minute entry for the task and its project, then switches the
        // timer to break.
        val entry = store.state.focusLog.single()
        assertEquals(listOf(25, task.id, task.projectId), listOf(entry.minutes, entry.taskId, entry.projectId))
        assertEquals("break", store.timer.mode)
        assertTrue(message!!.startsWith("Focus done"))
    }

    @Test
    fun quickAddReadsEveryTokenAndLeavesTheRestAsTitle() {
        val today = LocalDate.now()
        val side = Project(name = "Side Project")
        // Project names match with case and spaces ignored, and an @word that matches no project
        // stays in the title.
        assertEquals(side.id, QuickAdd.parse("Plan @SIDEPROJECT", listOf(side), 1).projectId)
        assertEquals("Ask @nobody", QuickAdd.parse("Ask @nobody", listOf(side), 1).title)
        // ~2h becomes 120 minutes, //deep fills the time field, next week gives the start of the
        // following week, and 9:30 is padded to 09:30.
        val q = QuickAdd.parse("Write @coursework ~2h !high #draft +weekly //deep next week 9:30", store.state.projects, 1)
        assertEquals(listOf("Write", store.state.projects[0].id, 120, "high", listOf("draft"), "weekly", "deep", "09:30"),
            listOf(q.title, q.projectId, q.estimate, q.priority, q.tags, q.repeat?.kind, q.time, q.dueTime))
        assertEquals(Dates.startOfWeek(today, 1).plusDays(7).toString(), q.due)
        // A weekday name lands one to seven days ahead, and with no ! token the priority is none.
        val friday = QuickAdd.parse("Call mum friday ~45min", emptyList(), 1)
        val ahead = LocalDate.parse(friday.due).toEpochDay() - today.toEpochDay()
        assertTrue(ahead in 1..7 && LocalDate.parse(friday.due).dayOfWeek.value == 5)
        assertEquals(listOf("Call mum", "none", 45), listOf(friday.title, friday.priority, friday.estimate))
        assertEquals("2027-03-01", QuickAdd.parse("Pay 2027-03-01", emptyList(), 1).due)
        assertNull(store.addFromQuickAdd("  !low tomorrow "))
    }

    @Test
    fun sortTasksByDuePriorityAndTitle() {
        val a = Task(title = "b", due = "2026-01-02", priority = "low")
        val b = Task(title = "a", priority = "high")
        val c = Task(title = "C", due = "2026-01-01")
        // By due date the undated b sorts last, by priority the default ranks below low, and
        // titles a, b, C show that case is ignored.
        assertEquals(listOf(c, a, b), store.sortTasks(listOf(a, b, c), "due"))
        assertEquals(listOf(b, a, c), store.sortTasks(listOf(a, b, c), "priority"))
        assertEquals(listOf(b, a, c), store.sortTasks(listOf(c, a, b), "title"))
    }

    @Test
    fun importRefusesWhatIsNotABackup() {
        val backup = store.exportJson()
        // Each refused input must leave the exported state unchanged, and the backup itself must
        // still import after resetEmpty.
        listOf("not json", "{}", "[1]", """{"tasks":[]}""").forEach { assertFalse(store.importJson(it)) }
        assertEquals(backup, store.exportJson())
        store.resetEmpty()
        assertTrue(store.importJson(backup))
        assertEquals(4, store.state.tasks.size)
    }

    @Test
    fun aRepeatingTaskMarkedDoneAddsTheNextOne() {
        // From January 31, monthly gives February 28, because February has no 31st.
        mapOf("daily" to "2026-02-01", "weekly" to "2026-02-07", "monthly" to "2026-02-28").forEach { (kind, next) ->
            val t = Task(title = kind, due = "2026-01-31", repeat = Repeat(kind))
            store.saveTask(t)
            store.toggleDone(t.id)
            // The status is read from the object passed to saveTask, so the store changes that
            // instance rather than a copy.
            assertEquals("done", t.status)
            assertEquals(next, store.state.tasks.single { it.title == kind && it.status == "open" }.due)
        }
    }
}
