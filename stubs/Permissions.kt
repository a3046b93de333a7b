/*
 * Stands in for the permission enum and the File extensions that the expo module and the upload
 * case use.
 */
package unnamed

import java.io.File
import java.nio.file.Files

enum class Permission { READ, WRITE }

val File.fileName: String get() = name

val File.type: String? get() = Files.probeContentType(toPath())
