package apidoc.scan

import com.altatix.apidoc.ApiScan

/** Producer of an [ApiScan]. */
interface ApiScanner {
    /** Whether this scanner handles [source]; true by default. */
    fun accepts(source: SourceContext): Boolean = true
    fun scan(pages: PageIndex): ApiScan
}
