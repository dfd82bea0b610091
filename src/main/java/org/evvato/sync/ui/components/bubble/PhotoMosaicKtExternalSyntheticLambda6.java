/*
 * Holds every argument of one photo mosaic call so that the same call can be made again later with
 * a composer. The constructor stores each value in a public final field. Each invoke forwards all
 * nine fields, plus the composer and the second argument, to a static method in PhotoMosaicKt.
 */
package org.evvato.sync.ui.components.bubble;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Recomposition callback that re-invokes the photo mosaic with the captured arguments.
public final class PhotoMosaicKtExternalSyntheticLambda6 implements Function2 {
    public final List images;
    public final Modifier modifier;
    public final boolean isMine;
    public final Function1 onImageClick;
    public final Function1 onImageLongClick;
    public final Set selectedIds;
    public final boolean selectionMode;
    /**
     * Passed through unchanged, together with defaultFlags, on every invoke.
     */
    public final int changed;
    public final int defaultFlags;

    public PhotoMosaicKtExternalSyntheticLambda6(List images, Modifier modifier, boolean isMine, Function1 onImageClick, Function1 onImageLongClick, Set selectedIds, boolean selectionMode, int changed, int defaultFlags) {
        this.images = images;
        this.modifier = modifier;
        this.isMine = isMine;
        this.onImageClick = onImageClick;
        this.onImageLongClick = onImageLongClick;
        this.selectedIds = selectedIds;
        this.selectionMode = selectionMode;
        this.changed = changed;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object force) {
        // The arguments arrive untyped. A first argument that is not a Composer, or a second that
        // is not an Integer, throws ClassCastException before anything is forwarded.
        return PhotoMosaicKt.$r8$lambda$FYclIXl2vf6zKUE5bdThVKRAGRQ(this.images, this.modifier, this.isMine, this.onImageClick, this.onImageLongClick, this.selectedIds, this.selectionMode, this.changed, this.defaultFlags, (Composer) composer, (Integer) force);
    }
}
