package apidoc.scan

import com.altatix.apidoc.ApiScan

/** Producer of an [ApiScan]. */
interface ApiScanner {
    /** Whether this scanner handles [source]; true by default. */
    fun accepts(source: SourceContext): Boolean = true
    /** The framework, language or adapter a scanner names itself by, where it does. */
    val framework: String? get() = null
    val language: String? get() = null
    val adapterId: String? get() = null
    fun scan(pages: PageIndex): ApiScan
}
