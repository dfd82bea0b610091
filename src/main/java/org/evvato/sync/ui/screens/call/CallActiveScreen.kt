/*
 * Renders the screen for a call in progress and picks one of two layouts with isVideo: a
 * full-screen video layout, or an audio layout built around the avatar. The screen keeps no call
 * state of its own. Every value arrives as a parameter, and every user action goes back out
 * through a callback, so the caller must recompose with new values for a toggle to show. While the
 * screen is composed, side effects route the volume keys, call DismissImeOnAppear and ask for the
 * speaker in video calls.
 */
package org.evvato.sync.ui.screens.call

import android.media.AudioManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.permission.findActivity
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.TextureWebRtcVideoView
import org.evvato.sync.ui.components.WebRtcVideoView
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing

/** Ongoing-call screen. */
@Composable
fun CallActiveScreen(
    contactName: String,
    contactId: String,
    contactPhotoUrl: String? = null,
    contactShielded: Boolean = false,
    contactDeleted: Boolean = false,
    durationSeconds: Int,
    isMuted: Boolean,
    isSpeaker: Boolean,
    isVideo: Boolean = false,
    isCameraOn: Boolean = true,
    remoteCameraOn: Boolean = true,
    localVideoTrack: org.webrtc.VideoTrack? = null,
    remoteVideoTrack: org.webrtc.VideoTrack? = null,
    eglBaseContext: org.webrtc.EglBase.Context? = null,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleCamera: (Boolean) -> Unit = {},
    onSwitchCamera: () -> Unit = {},
    onSetSpeaker: (Boolean) -> Unit = {},
    onEnd: () -> Unit,
    onMinimize: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    // Integer division and remainder split the duration. For example, 125 gives 2 and 5, which
    // formats as "02:05". Minutes are not wrapped into hours, so 3725 gives "62:05". %02d sets a
    // minimum width of two digits, not a maximum.
    val minutes = durationSeconds / 60
    val seconds = durationSeconds % 60
    val timerText = "%02d:%02d".format(minutes, seconds)
    val view = LocalView.current
    // Route hardware volume keys to the voice-call stream while this screen is shown.
    DisposableEffect(Unit) {
        // The activity may not be found, in which case nothing is changed here and nothing is
        // restored on dispose.
        val activity = view.context.findActivity()
        // Int.MIN_VALUE marks "no activity", so onDispose can tell a real previous stream from the
        // missing case.
        val previousStream = activity?.volumeControlStream ?: Int.MIN_VALUE
        activity?.volumeControlStream = AudioManager.STREAM_VOICE_CALL
        // Restoring on dispose returns the volume keys to whatever stream the activity used before
        // this screen appeared.
        onDispose {
            if (previousStream != Int.MIN_VALUE) {
                activity?.volumeControlStream = previousStream
            }
        }
    }
    DismissImeOnAppear()
    // The effect is keyed on isVideo, so it runs on first composition and again each time isVideo
    // changes. It only asks for speaker on when video is active and the speaker is off. Switching
    // back to audio never turns the speaker off. The isSpeaker checked is the value when the
    // effect starts.
    LaunchedEffect(isVideo) {
        if (isVideo && !isSpeaker) {
            onSetSpeaker(true)
        }
    }

    if (isVideo) {
        // The whole video layout is composed with localOnVideoCall set to true. The audio branch
        // does not provide it.
        CompositionLocalProvider(LocalOnVideoCall provides true) {
        // Children of this Box draw in order, so everything after the remote video is layered on
        // top of it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // When the remote camera is off, a black backdrop with the avatar and a camera-off
            // label replaces the remote stream. A null remoteVideoTrack with remoteCameraOn true
            // is still passed to WebRtcVideoView.
            if (remoteCameraOn) {
                WebRtcVideoView(
                    track = remoteVideoTrack,
                    eglContext = eglBaseContext,
                    modifier = Modifier.fillMaxSize(),
                    fitMode = org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FILL
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // isOnline is always false in the video layout, unlike the audio avatar.
                    Avatar(
                        name = contactName,
                        size = 120.dp,
                        photoUrl = contactPhotoUrl,
                        userId = contactId,
                        isOnline = false,
                        shielded = contactShielded,
                        deleted = contactDeleted
                    )
                    Spacer(Modifier.height(Spacing.gap20))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = PhantomIcons.videoOff,
                            contentDescription = null,
                            modifier = Modifier.size(Spacing.iconSmall),
                            tint = Color.White.copy(alpha = 0.55f)
                        )
                        Spacer(Modifier.size(Spacing.gap8))
                        Text(
                            text = stringResource(R.string.call_camera_off),
                            color = Color.White.copy(alpha = 0.55f),
                            style = PhantomTypography.caption
                        )
                    }
                }
            }

            // The self-preview is a fixed 130 by 180 dp inset in the top-right corner. Clipping
            // happens before the border, so both the preview and its outline follow Shapes.large.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = Spacing.gap16, end = 16.dp)
                    .size(width = 130.dp, height = 180.dp)
                    .clip(Shapes.large)
                    .border(2.dp, Color.White.copy(alpha = 0.3f), Shapes.large),
                contentAlignment = Alignment.TopStart
            ) {
                // isCameraOn alone chooses between the live self-view and the placeholder. The
                // local track itself is not checked here. mirror = true flips the self-view
                // horizontally.
                if (isCameraOn) {
                    TextureWebRtcVideoView(
                        track = localVideoTrack,
                        eglContext = eglBaseContext,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(Shapes.large),
                        mirror = true,
                        fitMode = org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FILL
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(Shapes.large)
                            .background(Color.Black.copy(alpha = 0.88f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = PhantomIcons.videoOff,
                            contentDescription = null,
                            modifier = Modifier.size(56.dp),
                            tint = Color.White.copy(alpha = 0.45f)
                        )
                    }
                }
            }

            // The minimize and switch-camera buttons are both aligned TopCenter. Their top padding
            // alone keeps them apart.
            CallScreenMinimizeButton(
                onClick = onMinimize,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = Spacing.gap16)
            )

            // isActive is fixed at false because switching cameras is a one-shot action with no on
            // or off state. Its top padding adds Spacing.circleButtonSmall and a gap8 to the
            // minimize button's gap16, which stacks it below that button.
            ToggleCallButton(
                icon = PhantomIcons.rotateCcw,
                isActive = false,
                label = stringResource(R.string.call_switch_camera),
                activeColor = Color.White,
                inactiveContentColor = Color.White,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = Spacing.gap16 + Spacing.circleButtonSmall + Spacing.gap8),
                onClick = onSwitchCamera
            )

            // remember with no keys builds the shadow and the two styles once for as long as this
            // branch stays composed. A zero-offset shadow with a blur of 8 gives a dark halo, so
            // the white text stays readable over any video frame.
            val videoTextShadow = remember {
                Shadow(
                    color = Color.Black.copy(alpha = 0.8f),
                    offset = Offset.Zero,
                    blurRadius = 8f
                )
            }
            val videoContactNameStyle = remember {
                PhantomTypography.callNameAlt.copy(shadow = videoTextShadow)
            }
            val videoTimerStyle = remember {
                PhantomTypography.mono.copy(
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    shadow = videoTextShadow
                )
            }

            // The name, timer and action row sit 40 dp above the bottom edge, over the remote
            // video.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 40.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = contactName,
                    color = Color.White,
                    style = videoContactNameStyle
                )
                Spacer(Modifier.height(Spacing.gap4))
                Text(
                    text = timerText,
                    color = Color.White,
                    style = videoTimerStyle
                )
                Spacer(Modifier.height(Spacing.gap20))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.callActionsGap),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both the icon and the label flip with isMuted, and the button turns red
                    // while muted. onToggleMute takes no argument, so the caller decides the new
                    // state.
                    ToggleCallButton(
                        icon = if (isMuted) PhantomIcons.micOff else PhantomIcons.mic,
                        isActive = isMuted,
                        label = stringResource(if (isMuted) R.string.call_unmute else R.string.mute),
                        activeColor = PhantomTheme.colors.red,
                        inactiveContentColor = Color.White,
                        onClick = onToggleMute
                    )
                    // The camera button is active, shown in red, when the camera is off. Unlike
                    // mute and speaker, its click passes the wanted new state, !isCameraOn, to
                    // onToggleCamera.
                    ToggleCallButton(
                        icon = if (isCameraOn) PhantomIcons.video else PhantomIcons.videoOff,
                        isActive = !isCameraOn,
                        label = stringResource(R.string.call_camera),
                        activeColor = PhantomTheme.colors.red,
                        inactiveContentColor = Color.White,
                        onClick = { onToggleCamera(!isCameraOn) }
                    )
                    // Speaker shows green while on. The LaunchedEffect above may have already
                    // requested it when video started.
                    ToggleCallButton(
                        icon = PhantomIcons.volume2,
                        isActive = isSpeaker,
                        label = stringResource(R.string.speaker),
                        activeColor = PhantomTheme.colors.green,
                        inactiveContentColor = Color.White,
                        onClick = onToggleSpeaker
                    )
                    // Hang-up is always shown in phantom.red and calls onEnd directly, with no
                    // confirmation step.
                    CircleCallButton(
                        icon = PhantomIcons.videoOff,
                        borderColor = phantom.red,
                        iconColor = phantom.red,
                        label = stringResource(R.string.call_hangup),
                        onClick = onEnd
                    )
                }
            }
        }
        } // CompositionLocalProvider
    } else {
    // In the audio layout, the minimize button sits in a full-width top box, and the content
    // column is centered over the whole screen behind it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = Spacing.gap16),
            contentAlignment = Alignment.TopCenter
        ) {
            CallScreenMinimizeButton(onClick = onMinimize)
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A status indicator is only shown when the contact is neither shielded nor deleted.
            Avatar(
                name = contactName,
                size = 120.dp,
                photoUrl = contactPhotoUrl,
                userId = contactId,
                shielded = contactShielded,
                isOnline = !contactShielded && !contactDeleted,
                deleted = contactDeleted
            )
            Spacer(Modifier.height(Spacing.gap20))

            Text(
                text = contactName,
                color = colorScheme.onSurface,
                style = PhantomTypography.callNameAlt
            )
            Spacer(Modifier.height(Spacing.gap8))

            // Two copies of the timer overlap in a centered Box. The first is drawn at 40% primary
            // with a 24-blur zero-offset shadow, which gives a glow. The second draws the sharp
            // full-colour text on top of it. Swapping their order would put the dim glow copy over
            // the sharp digits.
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = timerText,
                    style = PhantomTypography.mono.copy(
                        fontSize = 28.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = colorScheme.primary.copy(alpha = 0.4f),
                        shadow = Shadow(
                            color = colorScheme.primary.copy(alpha = 0.5f),
                            offset = Offset.Zero,
                            blurRadius = 24f
                        )
                    )
                )
                Text(
                    text = timerText,
                    color = colorScheme.primary,
                    style = PhantomTypography.mono.copy(
                        fontSize = 28.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }

            Spacer(Modifier.height(4.dp))
            // A fixed string resource is shown under the timer, and no call data is formatted into
            // it.
            Text(
                text = stringResource(R.string.call_metadata),
                color = colorScheme.onSurfaceVariant,
                style = PhantomTypography.monoSmall
            )

            Spacer(Modifier.height(36.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // In audio mode, mute uses the surface colours instead of red, so a muted state is
                // shown as onSurface against onSurfaceVariant.
                ToggleCallButton(
                    icon = if (isMuted) PhantomIcons.micOff else PhantomIcons.mic,
                    isActive = isMuted,
                    label = stringResource(if (isMuted) R.string.call_unmute else R.string.mute),
                    activeColor = colorScheme.onSurface,
                    inactiveContentColor = colorScheme.onSurfaceVariant,
                    onClick = onToggleMute
                )
                // No inactiveContentColor is passed here, so the speaker button uses the
                // ToggleCallButton default while off, unlike the mute button beside it.
                ToggleCallButton(
                    icon = PhantomIcons.volume2,
                    isActive = isSpeaker,
                    label = stringResource(R.string.speaker),
                    activeColor = PhantomTheme.colors.green,
                    onClick = onToggleSpeaker
                )
                // The audio hang-up uses the phoneOff icon, while the video hang-up uses videoOff.
                // Both call onEnd.
                CircleCallButton(
                    icon = PhantomIcons.phoneOff,
                    borderColor = phantom.red,
                    iconColor = phantom.red,
                    label = stringResource(R.string.call_hangup),
                    onClick = onEnd
                )
            }
        }
    }
    } // else (!isVideo)
}
