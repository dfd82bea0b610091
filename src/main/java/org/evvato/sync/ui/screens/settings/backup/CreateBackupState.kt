/*
 * Holds the immutable state for creating a backup: the seed words, which content kinds to include,
 * progress, result path, error, and per-kind file counts and sizes.
 */
package org.evvato.sync.ui.screens.settings.backup

/**
 * By default there are no seed words, only messages are included, nothing is being created, and
 * the output path and error are null.
 */
data class CreateBackupState(
    // Seed
    val seedWords: List<String> = emptyList(),

    // Toggles
    val includeMessages: Boolean = true,
    val includeImages: Boolean = false,
    val includeDocuments: Boolean = false,
    val includeVoice: Boolean = false,

    // UI state
    val isCreating: Boolean = false,
    val outputPath: String? = null,
    val error: String? = null,

    // Counts
    val imageCount: Int = 0,
    val imageSize: Long = 0L,
    val documentCount: Int = 0,
    val documentSize: Long = 0L,
    val voiceCount: Int = 0,
    val voiceSize: Long = 0L,
)
