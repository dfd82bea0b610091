/*
 * Maps each permission the app asks for to its title and body string resources and to the Android
 * manifest permission name. Callers read titleRes and bodyRes for the request screen,
 * manifestName() for the permission string, and isRuntimePermission to decide whether a runtime
 * request is needed.
 */
package org.evvato.sync.ui.components.permission

import android.Manifest
import android.os.Build
import org.evvato.sync.R

/**
 * Разрешения приложения с заголовком и пояснением для экрана запроса.
 *
 * [isRuntimePermission] — `NOTIFICATIONS` запрашивается в рантайме только на API 33+.
 */
enum class AppPermission(val titleRes: Int, val bodyRes: Int) {
    MICROPHONE(R.string.perm_mic_title, R.string.perm_mic_body) {
        override fun manifestName() = Manifest.permission.RECORD_AUDIO
    },
    CAMERA(R.string.perm_camera_title, R.string.perm_camera_body) {
        override fun manifestName() = Manifest.permission.CAMERA
    },
    LOCATION(R.string.perm_location_title, R.string.perm_location_body) {
        override fun manifestName() = Manifest.permission.ACCESS_FINE_LOCATION
    },
    // Только чтение: на API 33+ — READ_MEDIA_IMAGES, ниже — READ_EXTERNAL_STORAGE.
    GALLERY(R.string.perm_gallery_title, R.string.perm_gallery_body) {
        override fun manifestName() =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                Manifest.permission.READ_MEDIA_IMAGES
            else
                Manifest.permission.READ_EXTERNAL_STORAGE
    },
    NOTIFICATIONS(R.string.perm_notif_title, R.string.perm_notif_body) {
        override fun manifestName() = Manifest.permission.POST_NOTIFICATIONS
        // Below API 33 this is false, so NOTIFICATIONS skips the runtime request while
        // manifestName() still returns POST_NOTIFICATIONS.
        override val isRuntimePermission get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    };

    /**
     * Each constant must supply its own name; there is no shared fallback.
     */
    abstract fun manifestName(): String
    /**
     * The default is true for every constant that does not override it, and only NOTIFICATIONS
     * overrides it.
     */
    open val isRuntimePermission: Boolean get() = true
}
