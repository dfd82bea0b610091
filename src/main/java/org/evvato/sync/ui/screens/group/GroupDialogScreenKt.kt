package org.evvato.sync.ui.screens.group
