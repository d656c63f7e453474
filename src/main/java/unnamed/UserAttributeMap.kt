package unnamed

import com.microsoft.identity.common.java.util.ObjectMapper

// Extension function to convert UserAttributes to Map<String, String>
fun UserAttributes.toMap(): Map<String, String> {
    // Use ObjectMapper to get Map<String, String>
    return ObjectMapper.constructMapFromObject(this.userAttributes)
}
