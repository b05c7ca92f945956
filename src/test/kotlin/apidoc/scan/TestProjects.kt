/*
 * Writes test sources to disk, scans them, and flattens the result into order-free string sets for
 * assertions.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import java.nio.file.Path

/** Writes [files], each a path and its text less the common indent, under [dir]; gives [dir]. */
fun writeProject(dir: Path, vararg files: Pair<String, String>): Path = dir.also {
    files.forEach { (path, text) -> dir.resolve(path).toFile().apply { parentFile.mkdirs() }.writeText(text.trimIndent()) }
}

/** The scan, through [ApiDocs], of the project [files] written under [dir]. */
fun scanProject(dir: Path, vararg files: Pair<String, String>): ApiScan = ApiDocs().scan(writeProject(dir, *files))

/** The diagnostics of a scan as "CODE file:line". */
fun ApiScan.codes() = diagnostics.map { "${it.code} ${it.source?.file}:${it.source?.startLine}" }.toSet()

/** The endpoints of [framework] as "METHOD path". */
fun ApiScan.routes(framework: String) = endpoints.filter { it.framework == framework }.map { "${it.method} ${it.path}" }.toSet()
