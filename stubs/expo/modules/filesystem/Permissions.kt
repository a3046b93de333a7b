/*
 * Stands in for the renamed permission enum and File extensions that the expo module and the
 * upload case use (DESIGN.md table C).
 */
package unnamed

import java.io.File
import java.nio.file.Files

enum class hq2 { READ, WRITE }

val File.fileName: String get() = name

val File.type: String? get() = Files.probeContentType(toPath())
