/*
 * Handles Spring controllers in Kotlin sources, passing both route matching and scanning to the
 * shared Spring controller scanner with the Kotlin parser id.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan

/**
 * Uses the shared Spring controller scanner, restricted to Kotlin sources.
 */
class SpringKotlinFramework: ApiScanner {
    override val framework = "spring"
    override fun accepts(source: SourceContext): Boolean {
        // Passes the parser id "kotlin", not the family "jvm", to the controller scanner.
        return ControllerScanner.spring.matchesRoute(source, KotlinTypeParser.id)
    }

    override fun scan(index: PageIndex): ApiScan {
        return ControllerScanner.spring.scan(index, KotlinTypeParser.id)
    }
}
