/*
 * Encodes a string as a QR bit matrix with ZXing and paints it on a Compose Canvas, one black cell
 * per set module over white.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun QrCode(
    data: String,
    size: Dp = 120.dp,
    modifier: Modifier = Modifier,
) {
    // Cached across recompositions and rebuilt only when data changes, so encoding does not rerun
    // on every redraw.
    val matrix = remember(data) {
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 256, 256, hints)
    }
    Canvas(modifier.size(size)) {
        val w = matrix.width; val h = matrix.height
        // Cell size is canvas pixels divided by module count; for example, 256 modules on a 512 px
        // canvas give 2 px cells.
        val cw = this.size.width / w; val ch = this.size.height / h
        drawRect(Color.White, size = this.size)
        for (x in 0 until w) for (y in 0 until h)
            if (matrix.get(x, y)) drawRect(Color.Black, Offset(x * cw, y * ch), Size(cw, ch))
    }
}
