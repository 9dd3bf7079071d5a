/*
 * Tests FileProjectRepository against its own temporary folder: save, load, list and loadLatest,
 * id checks, and the errors raised for bad files. Projects come from TestDocuments.project, so
 * only their ids, names and update times differ.
 */
package com.evsatra.exoavt.core.project

import com.evsatra.exoavt.TestDocuments
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 8: the file store behind every saved project. */
class FileProjectRepositoryTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own empty folder.
     */
    private val directory: File = Files.createTempDirectory("projects").toFile()
    private val repository = FileProjectRepository(directory)

    @Test fun savedProjectsLoadBackNewestFirst() = runBlocking {
        val older = TestDocuments.project(id = "older", name = "Older Cut", updatedAt = 2_000)
        val newer = TestDocuments.project(id = "newer", name = "Night Drive", updatedAt = 3_000)
        repository.save(older)
        repository.save(newer)
        // Saving older again replaces it in place. Its updatedAt stays 2000, so newer, at 3000,
        // still comes first in list and loadLatest.
        repository.save(older.copy(displayName = "Older Cut v2"))

        assertEquals(older.copy(displayName = "Older Cut v2"), repository.load("older"))
        assertEquals(newer, repository.loadLatest())
        assertEquals(listOf("newer", "older"), repository.list().map(ProjectSummary::projectId))
        assertNull(repository.load("missing"))
        // No project.json.new file is left behind after the saves.
        assertFalse(File(directory, "older/project.json.new").exists())
    }

    @Test fun idsOutsideThePatternAreRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            // An id that climbs out of the folder is refused before anything is written, as the
            // empty-folder check below confirms.
            runBlocking { repository.save(TestDocuments.project(id = "../x")) }
        }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.load(".hidden") } }
        assertTrue(directory.listFiles().isNullOrEmpty())
    }

    @Test fun corruptOrSchemaBreakingFilesRaiseProjectStoreException() = runBlocking {
        repository.save(TestDocuments.project(id = "p1"))
        val file = File(directory, "p1/project.json")
        val valid = file.readText()

        // Unparseable text raises the invalid-or-unsupported error.
        file.writeText("{ not json")
        val corrupt = assertThrows(ProjectStoreException::class.java) { runBlocking { repository.loadLatest() } }
        assertTrue(corrupt.message!!.endsWith("is invalid or unsupported."))

        // Schema version 2 still parses but breaks the schema. The replace relies on the saved
        // file's pretty-printed form.
        file.writeText(valid.replace("\"schemaVersion\": 1", "\"schemaVersion\": 2"))
        val schema = assertThrows(ProjectStoreException::class.java) { runBlocking { repository.load("p1") } }
        assertTrue(schema.message!!.endsWith("violates the project schema."))
    }
}
