/*
 * Counts attachments and sums their byte sizes per type across every stored attachment JSON entry,
 * then publishes the totals as the view model's storage stats. Each entry is parsed as an array
 * or, failing that, as a single object wrapped into an array; entries that parse as neither are
 * skipped.
 */
package org.evvato.sync.ui.screens.settings

import org.json.JSONArray
import org.json.JSONObject

class StorageStatsCalculator(private val model: SettingsViewModel) {
    suspend fun calculate() {
        var imgCount = 0
        var imgSize = 0L
        var docCount = 0
        var docSize = 0L
        var voiceCount = 0
        var voiceSize = 0L

        val jsonStrings = model.storageRepository.getAllAttachmentJsons()
        for (rawJson in jsonStrings) {
            var arr: JSONArray? = null
            try {
                arr = JSONArray(rawJson)
            } catch (e: Exception) {
                // An entry may hold a single attachment object instead of an array
                try {
                    val obj = JSONObject(rawJson)
                    arr = JSONArray()
                    arr.put(obj)
                } catch (e2: Exception) {
                }
            }
            if (arr == null) continue
            // A malformed element ends counting for the rest of this entry, but counts already
            // added from earlier elements stay.
            try {
                for (i in 0 until arr.length()) {
                    val att = arr.getJSONObject(i)
                    val type = att.optString("type", "")
                    val dataUri = att.optString("dataUri", "")
                    val bytes = model.resolveFileSize(dataUri)
                    // Types other than image, document or voice are not counted, though their file
                    // size is still resolved first.
                    when (type) {
                        "image" -> { imgCount++; imgSize += bytes }
                        "document" -> { docCount++; docSize += bytes }
                        "voice" -> { voiceCount++; voiceSize += bytes }
                    }
                }
            } catch (e: Exception) {
            }
        }
        // Stats are written once, after all entries are processed, so observers never see partial
        // totals.
        model._storageStats.value = SettingsViewModel.StorageStats(
            imgCount,
            imgSize,
            docCount,
            docSize,
            voiceCount,
            voiceSize
        )
    }
}
