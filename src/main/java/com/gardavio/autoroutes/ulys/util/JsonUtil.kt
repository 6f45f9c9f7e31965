/*
 * Parses JSON strings with Gson, turning syntax errors into a null result or a false validity
 * flag; other exception types still propagate.
 */
package com.gardavio.autoroutes.ulys.util

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

object JsonUtil {

	fun <T>getJsonObject(jsonInString: String?, type: Class<T>): T? {

		return try {
			Gson().fromJson(jsonInString, type)
		} catch (e: JsonSyntaxException) {
			null
		}
	}

	@JvmStatic
	fun isJSONValid(jsonInString: String?): Boolean {
		return try {
			Gson().fromJson(jsonInString, Any::class.java)
			true
		} catch (ex: JsonSyntaxException) {
			false
		}
	}
}
