package org.evvato.sync.ui.components.bubble

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.hapticClickable

@Composable
@Suppress("DEPRECATION")
fun AttachmentContent(
    attachment: Attachment,
    isMine: Boolean,
    onImageClick: ((String) -> Unit)? = null,
    burnOnRead: Boolean = false,
    onBurnAfterListen: (() -> Unit)? = null,
) {
    // The when is exhaustive over the Attachment variants, so adding a new variant needs a branch
    // here.
    when (attachment) {
        is Attachment.Image -> {
            val configuration = LocalConfiguration.current
            // Caps the image at half the screen height; for example, an 800 dp tall screen gives a
            // 400 dp limit, so tall images are held at that height rather than stretching the
            // bubble.
            val maxHeight = (configuration.screenHeightDp * 0.5f).dp

            Box {
                val context = LocalContext.current
                val request = ImageRequest.Builder(context)
                    .data(attachment.dataUri)
                    .size(800)
                    .crossfade(200)
                    .build()

                @Suppress("DEPRECATION")
                AsyncImage(
                    model = request,
                    contentDescription = attachment.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = maxHeight)
                        .clip(Shapes.imageCard)
                        .then(
                            if (burnOnRead) Modifier.blur(24.dp) else Modifier,
                        )
                        .then(
                            if (onImageClick != null) {
                                Modifier.hapticClickable(onClick = { onImageClick(attachment.dataUri) })
                            } else {
                                Modifier
                            },
                        ),
                    contentScale = ContentScale.FillWidth,
                )
                // Drawn as a sibling after the image inside the same Box, so the flame overlay
                // sits on top; matchParentSize makes it cover exactly the image's laid-out size
                // without changing the Box's own size.
                if (burnOnRead) {
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clip(Shapes.imageCard),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = PhantomIcons.flame,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = PhantomTheme.colors.red.copy(alpha = 0.8f),
                        )
                    }
                }
            }
        }
        is Attachment.Document -> {
            DocumentCard(attachment)
        }
        is Attachment.Voice -> {
            // Burn behaviour for voice is delegated: the card reports listening through
            // onListened, which may be null.
            VoiceCard(attachment, burnAfterListening = burnOnRead, onListened = onBurnAfterListen)
        }
        is Attachment.Geo -> {
            GeoCard(attachment)
        }
    }
}
