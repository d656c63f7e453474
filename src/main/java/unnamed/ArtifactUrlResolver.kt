/*
 * Maps file paths to artifact CDN URLs listed in an ext object. parseArtifactUrls builds a raw
 * path-to-cdnUrl map. findUrlForPath puts the query and each key through ArtifactPaths.classify,
 * tries an exact match, then falls back to a suffix match between absolute and relative forms.
 */
package unnamed

import com.galnetra.work.aichat.components.artifacts.ArtifactPaths
import com.alibaba.fastjson.JSONObject

object ArtifactUrlResolver {

    private fun resolveArtifactKey(path: String): String? {
        val classified = ArtifactPaths.classify(path) ?: return null
        // Uses the absolute form when classify gives one, else the classified path; null when
        // classify rejects the input.
        return classified.absolutePath ?: classified.path
    }

    /**
     * 从 ext 解析 artifacts 列表，构建 path -> cdnUrl 映射
     */
    fun parseArtifactUrls(ext: JSONObject?): Map<String, String> {
        val artifacts = ext?.get("artifacts") as? List<*> ?: return emptyMap()
        return buildMap {
            artifacts.forEach { item ->
                val map = item as? Map<*, *> ?: return@forEach
                // Non-map items and entries with a missing or blank path or cdnUrl are skipped; a
                // repeated path keeps the last URL.
                val path = map["path"]?.toString()?.trim() ?: ""
                val cdnUrl = map["cdnUrl"]?.toString()?.trim() ?: ""
                if (path.isNotEmpty() && cdnUrl.isNotEmpty()) {
                    put(path, cdnUrl)
                }
            }
        }
    }

    /**
     * 查找路径对应的 artifact cdnUrl
     * @param path 要查找的路径
     * @param urls path -> cdnUrl 映射
     */
    fun findUrlForPath(path: String, urls: Map<String, String>): String? {
        val targetPathValue = resolveArtifactKey(path) ?: return null
        // Keys that cannot be classified are dropped; when two keys normalize to the same value,
        // the later URL wins.
        val artifactUrlKeyMap = urls.mapKeys { resolveArtifactKey(it.key) }
            .filterKeys { it != null }
            .mapKeys { it.key!! }
        artifactUrlKeyMap[targetPathValue]?.let { return it }

        // 精确匹配失败时，仅在一方为绝对路径、另一方为相对路径时，按 "/相对路径" 后缀匹配
        val targetIsAbsolute = ArtifactPaths.isAbsolutePath(targetPathValue)
        val suffixMatches = artifactUrlKeyMap.filter { (artifactPathValue, _) ->
            val artifactIsAbsolute = ArtifactPaths.isAbsolutePath(artifactPathValue)
            val pathTypeDiffers = targetIsAbsolute != artifactIsAbsolute
            pathTypeDiffers && if (targetIsAbsolute) {
                // The added slash keeps the match on a segment boundary, so a.png never matches
                // /x/data.png.
                targetPathValue.endsWith("/$artifactPathValue")
            } else {
                artifactPathValue.endsWith("/$targetPathValue")
            }
        }

        return suffixMatches.values.firstOrNull()
    }
}
