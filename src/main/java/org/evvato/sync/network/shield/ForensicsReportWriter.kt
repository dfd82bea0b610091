package org.evvato.sync.network.shield

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/**
 * Saves a [ForensicsReport] as JSON under `filesDir/forensics`.
 */
@Singleton
class ForensicsReportWriter @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    sealed class SaveResult {
        data class Ok(val filename: String) : SaveResult()
        data class Error(val reason: String) : SaveResult()
    }

    fun save(report: ForensicsReport): SaveResult = try {
        val dir = File(context.filesDir, "forensics").apply { mkdirs() }
        val file = File(dir, "forensics_${report.timestamp_ms}.json")
        file.writeText(Json.encodeToString(ForensicsReport.serializer(), report))
        SaveResult.Ok(file.name)
    } catch (e: Exception) {
        SaveResult.Error(e.message ?: e.javaClass.simpleName)
    }
}
