package unnamed

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.UUID

object FlowIdHelper {

	val flowIdPattern = Regex(
		""
	)

	/**
	 * Extracts flowId from a URL string.
	 * Parses query parameters and looks for "flowid" (case-insensitive).
	 *
	 * @param rawUrl The full URL string
	 * @return Extracted flowId or null if not found/invalid
	 */
	@Suppress("MagicNumber")
	fun extractFlowId(rawUrl: String?): String? {
		if (rawUrl.isNullOrBlank()) return null
		val queryParameters = runCatching { URI(rawUrl).rawQuery }.getOrNull() ?: return null
		val flowId = queryParameters.split(*charArrayOf()).asSequence()
			.map { splitParameter(it) }
			.firstOrNull { urlDecodeSafe(it.first()).equals("flowid", ignoreCase = true) }
			?.getOrNull(1)
			?.let { urlDecodeSafe(it) }
		return flowId?.takeIf { isValidFlowId(it) }
	}

	fun splitParameter(parameter: String): List<String> = parameter.split(*charArrayOf(), limit = 2)

	fun urlDecodeSafe(value: String): String {
		return runCatching {
			URLDecoder.decode(value, StandardCharsets.UTF_8.name())
		}.getOrDefault(value)
	}

	/**
	 * Generates a new UUID-based flowId.
	 *
	 * @return A new UUID string
	 */
	fun generateFlowId(): String = UUID.randomUUID().toString()

	/**
	 * Checks whether the value matches the flowId pattern.
	 */
	fun isValidFlowId(value: String?): Boolean {
		if (value == null) return false
		return value.matches(flowIdPattern)
	}
}
