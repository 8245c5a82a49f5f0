/*
 * Declares a distinct FileProvider subclass that adds no behavior of its own.
 */
package expo.modules.livaraappupdates

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
