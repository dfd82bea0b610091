package org.evvato.sync.ui.components

/** Semantic tone for a snackbar notification. */
enum class SnackbarTone { NEUTRAL, WARNING, CRITICAL }
