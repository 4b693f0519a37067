/*
 * Declares the qtwo_pug drawable as a lazily built DrawableResource and registers it by name for
 * the collector maps.
 */
@file:OptIn(InternalResourceApi::class)

package app.qtwo.shared.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/app.qtwo.shared.resources/"
/**
 * The single item has an empty qualifier set, so it serves every configuration, and its path sits
 * under the MD prefix.
 */
private val qtwo_pugLazy: Lazy<DrawableResource> =
    lazy { DrawableResource("drawable:qtwo_pug", setOf(
        ResourceItem(setOf(), "${MD}drawable/qtwo_pug.png", -1, -1),
    )) }

internal val Res.drawable.qtwo_pug: DrawableResource by qtwo_pugLazy

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("qtwo_pug", Res.drawable.qtwo_pug)
}
