/*
 * Parses the app-service JSON into optional profile and identity parts. A missing or non-object
 * part becomes null, and so does a missing or JSON-null field.
 */
package com.dorviria.classeh.data.remote.model

import org.json.JSONObject

// The app-service config: {"schoolProfile":{"identity":{"name", "primaryColor", "logoUrl"}}}.
data class AndroidAppServiceResponse(val schoolProfile: SchoolProfile?) {
    data class SchoolProfile(val identity: Identity?)

    data class Identity(val name: String?, val primaryColor: String?, val logoUrl: String?)

    companion object {
        fun parse(json: String): AndroidAppServiceResponse {
            // Holds the SchoolProfile; it is null when schoolProfile is absent or not an object.
            val identity = JSONObject(json).optJSONObject("schoolProfile")?.let { profile ->
                SchoolProfile(profile.optJSONObject("identity")?.let {
                    Identity(it.stringOrNull("name"), it.stringOrNull("primaryColor"), it.stringOrNull("logoUrl"))
                })
            }
            return AndroidAppServiceResponse(identity)
        }

        /**
         * isNull is true both for a missing key and for JSON null, so both give null where
         * getString alone would throw on a missing key.
         */
        private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
    }
}
