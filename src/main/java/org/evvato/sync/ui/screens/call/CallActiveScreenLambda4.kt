/*
 * Holds every argument of the active-call screen content so the same call can be run again later,
 * once it is given a Composer and an Int. The constructor stores the call status, the contact, the
 * media tracks, the toggle states and the user-action callbacks. invoke then forwards all of them,
 * in their declared order, to callActiveScreenContent, followed by the Composer and the Int it
 * receives.
 */
package org.evvato.sync.ui.screens.call

import androidx.compose.runtime.Composer
import org.webrtc.EglBase
import org.webrtc.VideoTrack

/**
 * Every field is read only by invoke, so a field added here must also be passed there in the
 * matching position.
 */
class CallActiveScreenLambda4(
  val `$statusText`: String,
  val `$contactName`: String,
  val `$contactId`: String,
  val `$isVideo`: Boolean,
  val `$isOutgoing`: Boolean,
  val `$durationSec`: Int,
  val `$isPeerFullScreen`: Boolean,
  val `$isMicEnabled`: Boolean,
  val `$isSpeakerphoneOn`: Boolean,
  val `$isCameraEnabled`: Boolean,
  val `$isTorchEnabled`: Boolean,
  val `$remoteVideoTrack`: VideoTrack?,
  val `$localVideoTrack`: VideoTrack?,
  val `$eglContext`: EglBase.Context,
  val `$onSwapVideos`: () -> Unit,
  val `$onToggleTorch`: () -> Unit,
  val `$onFlipCamera`: (Boolean) -> Unit,
  val `$onToggleSpeakerphone`: () -> Unit,
  val `$onToggleMic`: (Boolean) -> Unit,
  val `$onHangup`: () -> Unit,
  val `$onCancel`: () -> Unit,
  val `$$changed`: Int,
  val `$$changed1`: Int,
  val `$$changed2`: Int,
  val `$$default`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Argument order must match callActiveScreenContent exactly, because several adjacent parameters
   * share the types Boolean, () -> Unit or Int.
   */
  override fun invoke(p1: Composer, p2: Int): Unit =
      callActiveScreenContent(`$statusText`, `$contactName`, `$contactId`,
              `$isVideo`, `$isOutgoing`, `$durationSec`, `$isPeerFullScreen`,
              `$isMicEnabled`, `$isSpeakerphoneOn`, `$isCameraEnabled`,
              `$isTorchEnabled`, `$remoteVideoTrack`, `$localVideoTrack`,
              `$eglContext`, `$onSwapVideos`, `$onToggleTorch`, `$onFlipCamera`,
              `$onToggleSpeakerphone`, `$onToggleMic`, `$onHangup`, `$onCancel`,
              `$$changed`, `$$changed1`, `$$changed2`, `$$default`, p1, p2)
}
