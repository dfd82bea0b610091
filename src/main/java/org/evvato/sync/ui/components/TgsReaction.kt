package org.evvato.sync.ui.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieDynamicProperties
import com.airbnb.lottie.compose.rememberLottieDynamicProperty
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Process-lifetime cache of parsed TGS → LottieComposition, keyed by codepoint key.
private val tgsCache = ConcurrentHashMap<String, LottieComposition>()

private suspend fun loadTgsComposition(context: Context, codepointKey: String): LottieComposition? {
    // A cache hit returns without switching dispatchers, so reactions already shown are never
    // parsed twice.
    tgsCache[codepointKey]?.let { return it }
    return withContext(Dispatchers.IO) {
        // Any failure (missing asset, bad gzip, bad JSON) gives null. Failures are not cached, so
        // each new key change tries the load again.
        runCatching {
            context.assets.open("reactions/$codepointKey.tgs").use { input ->
                GZIPInputStream(input).use { gzip ->
                    LottieCompositionFactory.fromJsonInputStreamSync(
                        gzip,
                        "reactions/$codepointKey",
                    ).value
                }
            }
        }.getOrNull()?.also { tgsCache[codepointKey] = it }
    }
}

@Composable
fun TgsReaction(
    emoji: String,
    modifier: Modifier = Modifier,
    /**
     * # of times the animation loops before stopping
     */
    iterations: Int = LottieConstants.IterateForever,
    /**
     * Tap to restart after the non-repeating animation stops. No-op if loops forever.
     */
    replayOnTap: Boolean = false,
) {
    val context = LocalContext.current
    val codepointKey = remember(emoji) { emojiToCodepointKey(emoji) }
    // Seeded from the cache so an already parsed emoji draws on the first frame, with no empty box
    // while loading.
    val composition = remember(codepointKey) { mutableStateOf(tgsCache[codepointKey]) }
    // Separates "not loaded yet" from "load failed": only after the effect finishes can a null
    // composition show the plain emoji.
    val loaded = remember(codepointKey) { mutableStateOf(false) }

    LaunchedEffect(codepointKey) {
        if (composition.value == null) {
            composition.value = loadTgsComposition(context, codepointKey)
        }
        // Set even when the load returned null, so the text fallback replaces the empty box.
        loaded.value = true
    }

    // Replace the colors in the composition — stroke and fill — with the
    // current onSurface color.
    val currentColor = MaterialTheme.colorScheme.onSurface.toArgb()
    // The "**" key path matches every layer, so every stroke and fill follows the theme color
    // instead of the file's own colors.
    val dynamicProperties = rememberLottieDynamicProperties(
        rememberLottieDynamicProperty(LottieProperty.STROKE_COLOR, currentColor, "**"),
        rememberLottieDynamicProperty(LottieProperty.COLOR, currentColor, "**")
    )

    val loadedComposition = composition.value
    if (loadedComposition != null) {
        // Keyed on the composition, so a new emoji starts playing again instead of inheriting a
        // stopped state.
        val isPlaying = remember(loadedComposition) { mutableStateOf(true) }
        val animation = animateLottieCompositionAsState(
            composition = loadedComposition,
            isPlaying = isPlaying.value,
            iterations = iterations,
        )

        // Non-repeating animation: flip isPlaying off when it finishes.
        if (iterations != LottieConstants.IterateForever) {
            val progress = animation.value
            val playing = isPlaying.value
            // Keyed on progress only, so it re-runs each frame; once progress reaches 1 it
            // stops playback, and a tap that sets playing back to true restarts it from the
            // beginning without this effect running again until progress moves.
            LaunchedEffect(progress) {
                if (playing && progress >= 1f) isPlaying.value = false
            }
        }

        // The clickable is added even when iterations is IterateForever; then the tap does nothing
        // because the animation is already playing.
        val animationModifier = if (replayOnTap) {
            // indication is null, so a tap shows no ripple or highlight.
            val interaction = remember { MutableInteractionSource() }
            modifier.clickable(
                interactionSource = interaction,
                indication = null,
                onClick = { isPlaying.value = true },
            )
        } else {
            modifier
        }

        LottieAnimation(
            composition = loadedComposition,
            progress = { animation.value },
            modifier = animationModifier,
            dynamicProperties = dynamicProperties,
        )
    } else if (loaded.value) {
        // Loading finished without a composition — fall back to the plain emoji.
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text(text = emoji, color = LocalContentColor.current)
        }
    } else {
        // Still loading; render an empty box with the given modifier.
        Box(modifier = modifier)
    }
}
