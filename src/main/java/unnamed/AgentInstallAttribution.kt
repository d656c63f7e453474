/*
 * Holds an install source string plus two flags that default to false.
 */
package unnamed

data class AgentInstallAttribution(
    val src: String,
    val needlogin: Boolean = false,
    val fallback: Boolean = false,
)
