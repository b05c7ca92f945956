/*
 * Bundles the routes, shared dependency uses and diagnostics into one immutable value.
 */
package com.altatix.apidoc

data class ApiEndpointList(val routes: List<ApiRoute>, val shared: List<ApiDependencyUse>, val diagnostics: List<ApiDiagnostic>)
