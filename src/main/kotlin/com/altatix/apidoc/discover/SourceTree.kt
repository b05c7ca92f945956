package com.altatix.apidoc.discover

import apidoc.scan.SourceContext

/** The name the Ktor, NestJS and FastAPI scanners give a parsed file. */
typealias SourceTree = SourceContext
