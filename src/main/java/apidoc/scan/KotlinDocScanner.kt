package apidoc.scan

import com.altatix.apidoc.ApiScan

/**
 * [KotlinDocScanner] scanner for Kotlin Spring Doc
 */
class KotlinDocScanner: ApiScanner {
    private val frameworkName = "spring"
    override fun accepts(source: SourceContext): Boolean {
        // Passes the parser id "kotlin", not the displayId "jvm", to the controller scanner.
        return ControllerScanner.instance().matchesRoute(source, KotlinTypeParser.id)
    }

    override fun scan(index: PageIndex): ApiScan {
        return ControllerScanner.instance().scan(index, KotlinTypeParser.id)
    }
}
