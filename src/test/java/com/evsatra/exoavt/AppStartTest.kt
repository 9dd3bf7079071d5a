/*
 * Starts MainActivity under Robolectric in three situations and checks which tab opens and what it
 * shows: no saved project, two saved projects, and a corrupt project file. Each test begins with
 * TestDocuments.install. Projects are written straight into the app's projects directory before
 * launch.
 */
package com.evsatra.exoavt

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.evsatra.exoavt.TestDocuments.Companion.waitForText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 1: the launcher start restores the newest saved project. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestDocuments.install()

    @Test fun startsOnImportWithoutAProject() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The restore ends the loading state, which enables the import controls.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Import video") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText matches the whole text by default, so this finds the tab and not the
        // "Import video" button.
        compose.onNodeWithText("Import").assertIsSelected()
        compose.onNodeWithText("Preview").assertIsNotSelected()
    }

    @Test fun opensTheNewestSavedProjectInPreview() {
        // Only updatedAt decides which project is newest: 3000 beats 2000, so Night Drive opens
        // and Older Cut is never shown.
        TestDocuments.save(TestDocuments.project(id = "older", name = "Older Cut", updatedAt = 2_000))
        TestDocuments.save(TestDocuments.project(id = "newer", name = "Night Drive", updatedAt = 3_000))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText("Night Drive")
        compose.onNodeWithText("Preview").assertIsSelected()
        compose.onNodeWithText("Older Cut").assertDoesNotExist()
    }

    @Test fun aCorruptProjectFileOpensImportWithTheError() {
        // A folder named p1 holding unparseable JSON. The start must still end loading and leave
        // the import controls usable.
        TestDocuments.projectsDirectory.resolve("p1").apply { mkdirs() }.resolve("project.json").writeText("{ not json")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText("is invalid or unsupported.")
        compose.onNodeWithText("Import").assertIsSelected()
        compose.onNodeWithText("Import video").assertIsEnabled()
    }
}
