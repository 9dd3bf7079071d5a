/*
 * Persists each ExoProject as JSON in its own subdirectory of projectsDirectory, named by project
 * ID, and runs all disk work on ioDispatcher. save encodes the project, writes and syncs a sibling
 * temporary file, then moves it over project.json. load, loadLatest and list read that same layout
 * back through readProject. Every path built from an ID goes through projectDirectory, which
 * rejects IDs that fail the pattern. One undecodable project file makes loadLatest and list throw
 * ProjectStoreException instead of skipping it.
 */
package com.evsatra.exoavt.core.project

import com.evsatra.exoavt.core.model.ExoProject
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class FileProjectRepository(
    private val projectsDirectory: File,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val json: Json = projectJson
) : ProjectRepository {
    override suspend fun save(project: ExoProject) = withContext(ioDispatcher) {
        val projectDirectory = projectDirectory(project.projectId)
        // The exists check comes first because mkdirs returns false when the directory already
        // exists.
        if (!projectDirectory.exists() && !projectDirectory.mkdirs()) {
            throw ProjectStoreException(
                "Could not create the project directory for ${project.projectId}."
            )
        }

        val destination = File(projectDirectory, PROJECT_FILE_NAME)
        // The temporary file sits beside the destination, so the move stays within one directory.
        // A leftover from a failed delete is truncated by the next save.
        val temporary = File(projectDirectory, "$PROJECT_FILE_NAME.new")
        val encoded = json.encodeToString(
            ExoProject.serializer(),
            project
        ).toByteArray(Charsets.UTF_8)
        // Write to a temporary file first so a failed write never corrupts the existing project file.
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(encoded)
                stream.flush()
                // sync forces the bytes to storage before the new file replaces the old one.
                stream.fd.sync()
            }
            moveIntoPlace(temporary, destination)
        } catch (error: Exception) {
            temporary.delete()
            throw ProjectStoreException("Could not save project ${project.projectId}.", error)
        }
    }

    override suspend fun load(projectId: String): ExoProject? = withContext(ioDispatcher) {
        readProject(File(projectDirectory(projectId), PROJECT_FILE_NAME))
    }

    override suspend fun loadLatest(): ExoProject? = withContext(ioDispatcher) {
        // Every project is decoded to compare timestamps, and the result is null when none exist.
        projectFiles()
            .mapNotNull(::readProject)
            .maxByOrNull { project -> project.updatedAtEpochMs }
    }

    override suspend fun list(): List<ProjectSummary> = withContext(ioDispatcher) {
        projectFiles()
            .mapNotNull(::readProject)
            .sortedByDescending { project -> project.updatedAtEpochMs }
            .map { project ->
                ProjectSummary(
                    projectId = project.projectId,
                    displayName = project.displayName,
                    updatedAtEpochMs = project.updatedAtEpochMs
                )
            }
    }

    /**
     * listFiles returns null when the directory is missing or unreadable, and orEmpty turns that
     * into an empty list. Subdirectories without project.json are dropped.
     */
    private fun projectFiles(): List<File> = projectsDirectory
        .listFiles { candidate -> candidate.isDirectory }
        .orEmpty()
        .map { directory -> File(directory, PROJECT_FILE_NAME) }
        .filter { candidate -> candidate.isFile }

    private fun readProject(file: File): ExoProject? {
        // A missing file yields null rather than an error.
        if (!file.isFile) return null
        return try {
            val content = file.readText(Charsets.UTF_8)
            json.decodeFromString(ExoProject.serializer(), content)
        } catch (error: SerializationException) {
            throw ProjectStoreException(
                "Project file ${file.absolutePath} is invalid or unsupported.",
                error
            )
        } catch (error: IllegalArgumentException) {
            throw ProjectStoreException(
                "Project file ${file.absolutePath} violates the project schema.",
                error
            )
        }
    }

    // Prefers an atomic replace and falls back to a plain replace where the file system lacks it.
    private fun moveIntoPlace(temporary: File, destination: File) {
        try {
            Files.move(
                temporary.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(
                temporary.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
    }

    private fun projectDirectory(projectId: String): File {
        // The whole ID must match. For example, "proj-01" passes, while "../x", "-a" and an empty
        // ID are rejected, so paths stay inside projectsDirectory.
        require(PROJECT_DIRECTORY_ID.matches(projectId)) {
            "Project ID must start with a letter or digit and contain only letters, " +
                "digits, underscores, or hyphens"
        }
        return File(projectsDirectory, projectId)
    }

    companion object {
        private const val PROJECT_FILE_NAME = "project.json"
        /**
         * One leading letter or digit plus up to 127 more characters allows at most 128.
         */
        private val PROJECT_DIRECTORY_ID = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,127}")

        /**
         * Polymorphic types are tagged by a "type" field, defaults are always written, null fields
         * are omitted, and unknown keys are ignored on read.
         */
        val projectJson: Json = Json {
            classDiscriminator = "type"
            encodeDefaults = true
            explicitNulls = false
            ignoreUnknownKeys = true
            prettyPrint = true
        }
    }
}
