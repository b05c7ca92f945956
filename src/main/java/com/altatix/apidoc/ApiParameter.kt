/*
 * Describes a named parameter, its location, whether required, and a schema map.
 */
package com.altatix.apidoc

data class ApiParameter(val name: String, val location: String, val required: Boolean, val schema: Map<String, Any?>)
