/*
 * Delegates Micronaut Java route detection and page scanning to the shared Micronaut controller
 * scanner, passing language "java".
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan

class MicronautJavaFramework : ApiScanner {
    override val framework = "micronaut"

    override fun accepts(sourceContext: SourceContext): Boolean =
        ControllerScanner.micronaut.matchesRoute(sourceContext, "java")

    override fun scan(pageIndex: PageIndex): ApiScan =
        ControllerScanner.micronaut.scan(pageIndex, "java")
}
