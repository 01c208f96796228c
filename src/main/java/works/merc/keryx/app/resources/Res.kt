/*
 * Res roots this module's resources: readBytes and getUri prefix a relative path with the module's
 * resource directory, and the nested objects act as receivers for per-kind extension properties.
 */
@file:OptIn(InternalResourceApi::class)

package works.merc.keryx.app.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/works.merc.keryx.app.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/works.merc.keryx.app.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
