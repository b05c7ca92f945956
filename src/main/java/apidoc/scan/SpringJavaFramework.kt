/*
 * Delegates Spring Java route detection and page scanning to the shared Spring controller scanner,
 * passing language "java".
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan

class SpringJavaFramework : ApiScanner {
    override val framework = "spring"

    override fun accepts(sourceContext: SourceContext): Boolean =
        ControllerScanner.spring.matchesRoute(sourceContext, "java")

    override fun scan(pageIndex: PageIndex): ApiScan =
        ControllerScanner.spring.scan(pageIndex, "java")
}
