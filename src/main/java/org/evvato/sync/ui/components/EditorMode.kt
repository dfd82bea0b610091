package org.evvato.sync.ui.components

/**
 * Opening context for the media editor.
 */
enum class EditorMode { AVATAR, PHOTO }
