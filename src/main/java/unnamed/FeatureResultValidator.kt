/*
 * Turns feature call results into JSON text and throws FeatureUnavailableException, naming the
 * feature, when a result is missing or unusable; the OrNull helpers hand off to RemoteListParser.
 */
package unnamed

import com.galnetra.work.feature.coordinator.FeatureUnavailableException
import com.alibaba.fastjson.JSON

object FeatureResultValidator {
	fun toJsonStringOrNull(result: Any?): String? {
		return RemoteListParser.extractTextSafely(result)
	}

	fun requireValidResult(result: Any?, featureName: String): String {
		if (result == null) {
			throw FeatureUnavailableException("$featureName response has no result")
		}
		val raw = JSON.toJSONString(result)!!
		// Serialized output that is blank or is the literal text null counts as having no valid
		// result.
		if (raw.isBlank() || raw == "null") {
			throw FeatureUnavailableException("$featureName response has no valid result")
		}
		return raw
	}

	fun requireValidListResult(result: Any?, featureName: String): String {
		return toJsonStringOrNull(result)
			?: throw FeatureUnavailableException("$featureName response has no valid list result")
	}

	fun toIntegerOrNull(result: Any?): Int? {
		return RemoteListParser.parseTotalCountSafely(result)
	}
}
