package dev.belvovik.mobile.ui.projects

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** The card's layer: scale 1 + 0.08·press and rotation -3°·press, read from a `State<Float>`. */
internal class ProjectCardGraphicsLayer(private val press: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Read during the layer phase, so press changes redraw the card without recomposing it.
        val p = press.value
        // At p = 0.5 the card scales to 1.04 and rotates -1.5°.
        val s = 1f + (0.08f * p)
        graphicsLayer.scaleX = s
        graphicsLayer.scaleY = s
        graphicsLayer.rotationZ = -3f * p
    }
}
