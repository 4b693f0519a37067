/*
 * Builds, on first access, name-keyed maps of each resource kind and exposes them as
 * extension properties on Res. Each map is filled inside a lazy block, so the work runs once and
 * every later read returns that same map. Only drawables are filled, through the common-main
 * collector; the string, string-array, plural and font maps are returned empty.
 */
package app.qtwo.shared.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesLazy: Lazy<Map<String, DrawableResource>> = lazy {
   val map = mutableMapOf<String, DrawableResource>()
   // The collector keys each drawable by its short name, so the entry is found under "qtwo_pug",
   // not under the "drawable:" id.
   _collectCommonMainDrawable0Resources(map)
   map
}

internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesLazy.value
private val allStringResourcesLazy: Lazy<Map<String, StringResource>> = lazy {
   val map = mutableMapOf<String, StringResource>()
   
   map
}

internal val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesLazy.value
private val allStringArrayResourcesLazy: Lazy<Map<String, StringArrayResource>> = lazy {
   val map = mutableMapOf<String, StringArrayResource>()
   
   map
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesLazy.value
private val allPluralStringResourcesLazy: Lazy<Map<String, PluralStringResource>> = lazy {
   val map = mutableMapOf<String, PluralStringResource>()
   
   map
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesLazy.value
private val allFontResourcesLazy: Lazy<Map<String, FontResource>> = lazy {
   val map = mutableMapOf<String, FontResource>()
   
   map
}

internal val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesLazy.value
