/*
 * Renders six InfoCard entries, each with an icon and title and description string resources,
 * inside a vertically scrolling column. Callers supply top and bottom insets, which become spacers
 * at the two ends of the column, so the cards can scroll clear of whatever covers the box edges.
 */
package org.evvato.sync.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.Spacing

/**
 * As a lambda with a BoxScope receiver, it can only be invoked inside a Box content scope. Note
 * the argument order: bottom padding first, then top.
 */
internal val howItWorksCards: @Composable BoxScope.(bottomPadding: Dp, topPadding: Dp) -> Unit =
    { bottomPadding, topPadding ->
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Spacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // This spacer is the top inset plus 16 dp, so a 56 dp top padding gives 72 dp. The 12
            // dp spacedBy gap also applies after the spacers, which puts the first card 84 dp
            // down.
            Spacer(Modifier.height(topPadding + 16.dp))
            InfoCard(icon = PhantomIcons.lock, title = stringResource(R.string.feature_e2ee_title), description = stringResource(R.string.feature_e2ee_desc))
            InfoCard(icon = PhantomIcons.ghost, title = stringResource(R.string.feature_invite_title), description = stringResource(R.string.feature_invite_desc))
            InfoCard(icon = PhantomIcons.shield, title = stringResource(R.string.feature_pd_title), description = stringResource(R.string.feature_pd_desc))
            InfoCard(icon = PhantomIcons.globe, title = stringResource(R.string.feature_censorship_title), description = stringResource(R.string.feature_censorship_desc))
            InfoCard(icon = PhantomIcons.clock, title = stringResource(R.string.feature_ephemeral_title), description = stringResource(R.string.feature_ephemeral_desc))
            InfoCard(icon = PhantomIcons.smartphone, title = stringResource(R.string.feature_device_title), description = stringResource(R.string.feature_device_desc))
            // This spacer is inside the scrolled content, so the last card can scroll above the
            // bottom inset instead of staying hidden under it.
            Spacer(Modifier.height(bottomPadding))
        }
    }
