/*
 * Records a named dependency, its kind, optional source evidence and the route strings it lists.
 */
package com.altatix.apidoc

data class ApiDependencyUse(
    val name: String,
    val kind: String,
    val source: ApiEvidence?,
    val routes: List<String>,
)
