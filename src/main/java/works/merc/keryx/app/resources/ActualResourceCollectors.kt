/*
 * Builds name-keyed lookup tables of every resource of each kind and exposes them as extension
 * properties on Res. Each table is a lazy mutable map. On first read, per-kind collector functions
 * fill it in a fixed order, and it is then handed out through its read-only Map type.
 */
@file:OptIn(InternalResourceApi::class)

package works.merc.keryx.app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesDelegate: Lazy<Map<String, DrawableResource>> = lazy {
    mutableMapOf<String, DrawableResource>().also { map ->
        _collectAndroidMainDrawable0Resources(map)
        // The collectors run in order, and put overwrites a repeated key. So a drawable name
        // present in both source sets ends up mapped to the commonMain entry.
        _collectCommonMainDrawable0Resources(map)
    }
}

public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

private val allStringResourcesDelegate: Lazy<Map<String, StringResource>> = lazy {
    mutableMapOf<String, StringResource>().also { map ->
        _collectCommonMainString0Resources(map)
        _collectCommonMainString1Resources(map)
        _collectCommonMainString2Resources(map)
        _collectCommonMainString3Resources(map)
    }
}

public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

/**
 * No collector is called here, so this map and the font map below are always empty.
 */
private val allStringArrayResourcesDelegate: Lazy<Map<String, StringArrayResource>> = lazy {
    mutableMapOf<String, StringArrayResource>().also { map ->
    }
}

public val Res.allStringArrayResources: Map<String, StringArrayResource> by
        allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate: Lazy<Map<String, PluralStringResource>> = lazy {
    mutableMapOf<String, PluralStringResource>().also { map ->
        _collectCommonMainPlurals0Resources(map)
    }
}

public val Res.allPluralStringResources: Map<String, PluralStringResource> by
        allPluralStringResourcesDelegate

private val allFontResourcesDelegate: Lazy<Map<String, FontResource>> = lazy {
    mutableMapOf<String, FontResource>().also { map ->
    }
}

public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
