/*
 * Groups accessors under Res and per-kind nested objects that other files' extension properties
 * attach to, and reads raw files by path under this module's resource root.
 */
package app.qtwo.shared.resources

import java.io.IOException
import java.net.URISyntaxException

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  @OptIn(InternalResourceApi::class)
  internal object drawable

  @OptIn(InternalResourceApi::class)
  internal object string

  @OptIn(InternalResourceApi::class)
  internal object array

  @OptIn(InternalResourceApi::class)
  internal object plurals

  @OptIn(InternalResourceApi::class)
  internal object font

  /**
   * The path is appended to the prefix unchanged, so it must be relative, such as
   * "drawable/qtwo_pug.png".
   */
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/app.qtwo.shared.resources/$path")

  @Throws(IOException::class, URISyntaxException::class)
  fun getUri(path: String): String =
      getResourceUri("composeResources/app.qtwo.shared.resources/$path")
}
