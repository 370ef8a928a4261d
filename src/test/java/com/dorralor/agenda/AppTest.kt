/*
 * Robolectric UI tests that drive MainActivity as a user would, by clicking and typing, then check
 * both the screen and the stored state. Each test starts from the demo data the app seeds: four
 * tasks, the Coursework and Home projects, and a note titled Ideas. saved() builds a fresh
 * AgendaStore on the activity, so assertions read what the store holds rather than what the screen
 * shows. The private helpers wrap common finder patterns. The sync tests start a stub desktop
 * process listening on a free local port.
 */
package com.dorralor.agenda

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorralor.agenda.data.AgendaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.nio.file.Files
import java.time.LocalDate

/** The jobs, through MainActivity as a user drives it. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "xhdpi")
class AppTest {
    /**
     * Launches a fresh MainActivity before each test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun node(text: String) = rule.onNodeWithText(text)
    private fun shown(text: String) = node(text).assertExists()
    // Messages queue: a shown one is let go so that the next one can show.
    private fun message(text: String) { shown(text); rule.mainClock.advanceTimeBy(10_000) }
    private fun click(text: String) = node(text).tap()
    // A semantics click: a snackbar over the bottom of the screen takes no part in it.
    private fun SemanticsNodeInteraction.tap() { performSemanticsAction(SemanticsActions.OnClick) }
    private fun type(label: String, text: String) = node(label).performTextInput(text)
    /**
     * Limiting the search to nodes inside a dialog picks the More menu's entry rather than a
     * same-named text elsewhere on screen.
     */
    private fun go(route: String) { click("More"); rule.onNode(hasText(route) and hasAnyAncestor(isDialog())).tap() }
    /**
     * Focus buttons on task rows sit inside a scrollable screen, so excluding anything under a
     * scrollable leaves only the tab.
     */
    private fun focusTab() = rule.onNode(hasText("Focus") and !hasAnyAncestor(hasScrollAction())).tap()
    /**
     * Finds an editable field by its current text, for replacing the contents of a field that is
     * already filled.
     */
    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text))
    private fun desc(text: String) = rule.onNodeWithContentDescription(text)
    /**
     * Tests compare these y positions to check vertical order on screen.
     */
    private fun y(text: String) = node(text).fetchSemanticsNode().positionInRoot.y
    private fun saved() = AgendaStore(rule.activity).state
    /**
     * Polls for up to ten seconds, for results that arrive asynchronously, such as sync status;
     * the match is on a substring.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private val today = LocalDate.now().toString()

    @Test
    fun startsOnTodayWithTheDemoDay() {
        shown("Overdue"); shown("Pay the electricity bill"); shown("Finish Linux quiz")
    }

    @Test
    fun bottomBarMoreListAndBackNavigate() {
        click("Tasks"); shown("Sort by")
        go("Habits"); shown("New habit")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        shown("Overdue")
    }

    @Test
    fun quickAddParsesAndSavesATask() {
        desc("Quick add").performClick()
        node("Add").assertIsNotEnabled()
        // One line of quick-add syntax: @project, ~estimate, !priority, #tag, a day word and a
        // time; the preview text below is checked before anything is saved.
        rule.onNode(hasSetTextAction()).performTextInput("Write report @coursework ~45min !high #work tomorrow 09:30")
        shown("Write report\nDue Tomorrow · 09:30\nPriority: high\nProject: Coursework\nEstimate: 45m\n#work")
        click("Add")
        shown("Task added and scheduled")
        val t = saved().tasks.single { it.title == "Write report" }
        // @coursework resolves to the first project, ~45min to an estimate of 45, and tomorrow to
        // today's date plus one.
        assertEquals(listOf(LocalDate.now().plusDays(1).toString(), "09:30", "high", saved().projects[0].id, 45, listOf("work")),
            listOf(t.due, t.dueTime, t.priority, t.projectId, t.estimate, t.tags))
    }

    @Test
    fun createATaskInTheEditorAndRankIt() {
        click("New task")
        node("Save").assertIsNotEnabled()
        type("Title", "Call the bank"); click("Save")
        // After a new task is saved, the editor asks for its priority, and that answer is what
        // gets stored.
        shown("How important is it?"); click("High")
        assertEquals("high", saved().tasks.single { it.title == "Call the bank" }.priority)
    }

    @Test
    fun openATaskChangeItAndSave() {
        click("Read chapter 4"); shown("Edit task")
        field("Read chapter 4").performTextReplacement("Read chapter 5"); click("Save")
        shown("Read chapter 5")
        // Changing only the title leaves the demo task's medium priority untouched.
        assertEquals("medium", saved().tasks.single { it.title == "Read chapter 5" }.priority)
    }

    @Test
    fun deleteATask() {
        click("Read chapter 4"); desc("Delete task").performClick(); click("Delete")
        node("Read chapter 4").assertDoesNotExist()
        assertEquals(3, saved().tasks.size)
    }

    @Test
    fun tickMarksATaskDoneAndItsRepeatFollows() {
        // Index 3 is the fourth Mark done tick on Today. Ticking this repeating task stores it as
        // done today and adds an open copy due seven days later.
        rule.onAllNodesWithContentDescription("Mark done")[3].tap()
        val water = saved().tasks.filter { it.title == "Water the plants" }
        assertEquals(listOf("done" to today, "open" to LocalDate.now().plusDays(7).toString()), water.map { it.status to it.due })
    }

    @Test
    fun focusOnATodayTaskLandsOnFocusWithTheTimerRunning() {
        // Index 1 is the second row Focus button inside the scrolling screen; the timer starts and
        // the screen switches.
        rule.onAllNodes(hasText("Focus") and hasAnyAncestor(hasScrollAction()))[1].tap()
        // The focused task's title shows twice: under the timer and in the open-tasks list.
        shown("Pause"); rule.onAllNodesWithText("Finish Linux quiz").assertCountEquals(2)
    }

    @Test
    fun tasksResortWhenAnotherSortIsPicked() {
        click("Tasks")
        // The default due sort puts the overdue bill first; sorting by title reverses the two.
        assertTrue(y("Pay the electricity bill") < y("Finish Linux quiz"))
        click("Title")
        assertTrue(y("Finish Linux quiz") < y("Pay the electricity bill"))
    }

    @Test
    fun agendaShowsATaskUnderItsDay() {
        click("Agenda")
        assertTrue(y(today) < y("Finish Linux quiz"))
    }

    @Test
    fun focusStartsAndPausesTheTimer() {
        // Before any run, the timer shows the default length.
        focusTab(); shown("25:00")
        click("Start"); click("Pause"); shown("Start")
    }

    @Test
    fun priorityGroupsTasksAndItsButtonsReachThreeScreens() {
        go("Priority")
        // The Medium panel heads its task, and the Low panel comes after it.
        assertTrue(y("Medium") < y("Read chapter 4") && y("Read chapter 4") < y("Low"))
        click("Ranked list"); shown("Do next")
        go("Priority"); click("All tasks"); shown("Sort by")
        go("Priority"); click("Weights"); shown("Priority weights")
    }

    @Test
    fun assistantOrderFollowsTheWeights() {
        go("Assistant")
        assertTrue(y("Pay the electricity bill") < y("Water the plants"))
        // Raising the low weight to 9 lifts the low-priority task above the high-priority one in
        // the ranked list.
        go("Settings"); node("Low weight").performTextReplacement("9")
        go("Assistant")
        assertTrue(y("Water the plants") < y("Pay the electricity bill"))
    }

    @Test
    fun reviewMovesOverdueTasksToToday() {
        go("Review"); click("Move overdue to today")
        // The demo data has exactly one overdue task.
        shown("Moved 1 overdue tasks to today")
        assertEquals(today, saved().tasks.single { it.title == "Pay the electricity bill" }.due)
    }

    @Test
    fun addAndTickAHabit() {
        go("Habits"); type("Habit", "Stretch"); click("Add habit")
        desc("Tick Stretch").performClick()
        // Ticking a new habit today gives a streak of one.
        shown("1 day streak")
    }

    @Test
    fun aGoalsTaskFromTheEditorCountsInItsProgress() {
        go("Goals"); type("Goal", "Run a marathon"); click("Add goal")
        // Index 1 is the new goal's button, after the demo goal's. Skip dismisses the priority
        // question that follows a save.
        rule.onAllNodesWithText("+ Add task")[1].tap()
        type("Title", "Buy shoes"); click("Save"); click("Skip")
        shown("0 of 1 done")
        assertEquals(saved().goals[1].id, saved().tasks.single { it.title == "Buy shoes" }.goalId)
    }

    @Test
    fun addEditAndDeleteANote() {
        go("Notes"); type("Title", "Shopping"); type("Body", "Milk"); click("Save note"); shown("Milk")
        // Index 1 is the new note's button; the demo note Ideas is listed first.
        rule.onAllNodesWithText("Edit")[1].tap()
        field("Milk").performTextReplacement("Bread"); click("Save note"); shown("Bread")
        rule.onAllNodesWithText("Delete")[1].tap()
        node("Shopping").assertDoesNotExist()
        assertEquals(listOf("Ideas"), saved().notes.map { it.title })
    }

    @Test
    fun themeSwitchChangesSettingsAndTheScreen() {
        go("Settings"); rule.onAllNodes(isToggleable())[0].performClick()
        assertEquals("light", saved().settings.theme)
        rule.waitForIdle()
        // The theme switch also recolors the status bar, to the light palette's bg value.
        assertEquals(0xFFF7F4FF.toInt(), rule.activity.window.statusBarColor)
    }

    @Test
    fun aPomodoroLengthIsUsedByTheNextTimer() {
        go("Settings"); node("Focus minutes").performTextReplacement("1")
        focusTab(); click("Start")
        shown("01:00"); shown("Pause")
    }

    @Test
    fun exportWritesABackupThatImportReadsBack() {
        go("Settings")
        val activity = shadowOf(rule.activity)
        // Answers the most recent started-for-result intent, as a file picker would, with the
        // given uri.
        fun answer(uri: Uri) = activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        val out = ByteArrayOutputStream()
        val backup = Uri.parse("content://files/backup.json")
        // Export writes its bytes into out through this registered stream.
        shadowOf(rule.activity.contentResolver).registerOutputStream(backup, out)
        click("Export"); answer(backup); message("Backup saved")
        click("Clear all data"); click("Clear everything"); message("All data cleared")
        val other = Uri.parse("content://files/other.json")
        // A JSON file without the expected backup content is rejected with an error message.
        shadowOf(rule.activity.contentResolver).registerInputStream(other, ByteArrayInputStream("{\"tasks\":[]}".toByteArray()))
        click("Import"); answer(other); message("That file is not an Agenda backup")
        // Feeds the exported bytes back in, so the import restores what was cleared.
        shadowOf(rule.activity.contentResolver).registerInputStream(backup, ByteArrayInputStream(out.toByteArray()))
        click("Import"); answer(backup); shown("Backup imported")
        assertEquals(4, saved().tasks.size)
    }

    @Test
    fun clearAllDataThenResetToTheDemoDay() {
        go("Settings"); click("Clear all data"); click("Clear everything"); message("All data cleared")
        assertEquals(0, saved().tasks.size + saved().projects.size)
        click("Reset to demo"); click("Reset"); shown("Demo day restored")
        assertEquals(4, saved().tasks.size)
    }

    @Test
    fun createEditAndDeleteAProject() {
        go("Projects"); click("New project"); type("Name", "Garden"); click("Save"); shown("Garden")
        // Index 2 is the third project's button, after the two demo projects.
        rule.onAllNodesWithContentDescription("Edit")[2].tap()
        field("Garden").performTextReplacement("Allotment"); click("Save"); shown("Allotment")
        rule.onAllNodesWithContentDescription("Delete")[2].tap(); click("Delete")
        node("Allotment").assertDoesNotExist()
        assertEquals(listOf("Coursework", "Home"), saved().projects.map { it.name })
        // Deleted from its own edit dialog while selected: the breakdown goes back to unassigned tasks.
        click("New project"); type("Name", "Shed"); click("Save"); click("Shed")
        rule.onAllNodesWithContentDescription("Edit")[2].tap()
        rule.onNode(hasContentDescription("Delete") and hasAnyAncestor(isDialog())).tap(); click("Delete")
        click("+ Add task"); type("Title", "Fix the fence"); click("Save"); click("Skip")
        assertEquals(null, saved().tasks.single { it.title == "Fix the fence" }.projectId)
    }

    @Test
    fun syncSendsThePhonesTasksAndTakesTheDesktopsNewerState() {
        val file = Files.createTempDirectory("desktop").resolve("state.json")
        // Binding to port 0 yields a free port; the socket is closed right away so the stub can
        // take the port.
        val port = ServerSocket(0).use { it.localPort }
        // Runs the single-file stub with the current JVM's java launcher, passing the port and the
        // state file path.
        val desktop = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DesktopSync.java", "$port", "$file").start()
        try {
            // Blocks until the stub prints its first line, so the sync cannot start before the
            // stub is listening.
            desktop.inputStream.bufferedReader().readLine()
            go("PC sync"); type("Desktop address (host:port)", "127.0.0.1:$port"); click("Sync now")
            waitFor("Synced: the desktop has this phone's copy")
            assertTrue(Files.readString(file).contains("Finish Linux quiz"))
            // Setting updatedAt a minute in the future makes the desktop copy the newer one, so
            // the next sync takes it over the phone's.
            Files.writeString(file, Files.readString(file).replace("Finish Linux quiz", "From the desktop")
                .replace(Regex("\"updatedAt\":\\d+"), "\"updatedAt\":${System.currentTimeMillis() + 60_000}"))
            click("Sync now"); waitFor("Synced: the desktop's newer copy was taken")
            click("Today"); shown("From the desktop")
        } finally {
            // The stub process is destroyed even when an assertion fails.
            desktop.destroy()
        }
    }

    @Test
    fun syncWithNothingListeningGivesAnError() {
        // The port is closed again at once, so the connection is refused and the sync reports
        // failure.
        val port = ServerSocket(0).use { it.localPort }
        go("Settings"); click("Open PC sync")
        type("Desktop address (host:port)", "127.0.0.1:$port"); click("Sync now")
        waitFor("Sync failed")
    }
}
