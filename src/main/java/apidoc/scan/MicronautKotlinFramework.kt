/*
 * Delegates Micronaut Kotlin route detection and page scanning to the shared Micronaut controller
 * scanner, passing language "kotlin".
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan

class MicronautKotlinFramework : ApiScanner {
    override val framework = "micronaut"

    override fun accepts(sourceContext: SourceContext): Boolean =
        ControllerScanner.micronaut.matchesRoute(sourceContext, "kotlin")

    override fun scan(pageIndex: PageIndex): ApiScan =
        ControllerScanner.micronaut.scan(pageIndex, "kotlin")
}
