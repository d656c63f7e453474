/*
 * Turns chat messages or a single file into ShareSnapshot objects, using only its arguments and
 * the system clock. Conversation snapshots filter messages with isShareable, convert each through
 * toShareMessage (which runs sanitizeContent), stamp the agent name onto assistant messages, then
 * wrap them with metadata from buildMeta. File snapshots carry a FilePayload built from the
 * caller's file details and the kind's MIME type. The only shared state is a set of precompiled
 * regexes that are never modified.
 */
package com.galnetra.work.sdk.aichat.share

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role

/** Conversation and file share snapshot assembly, with no store or storage access. */
object ShareSnapshotBuilder {
    /**
     * Removes whole lines that hold only a slot marker, including their newline. It must run
     * before SLOT_TAG_PATTERN, because stripping the tag first would leave an empty line behind.
     */
    private val SLOT_LINE_PATTERN = Regex("""(?m)^[ \t]*:::slot\[[^\]]+\][ \t]*\n?""")
    private val SLOT_TAG_PATTERN = Regex(""":::slot\[[^\]]+\]""")
    /**
     * After the markers are removed, any run of three or more newlines becomes exactly one blank
     * line.
     */
    private val BLANK_LINE_RUN_PATTERN = Regex("\n{3,}")
    /**
     * The pattern is anchored at the end and ignores case, so "Page.HTML" loses ".HTML" but
     * "a.md.bak" keeps its text.
     */
    private val FILE_EXTENSION_PATTERN = Regex("""\.(html?|xhtml|md|markdown|mdx)$""", RegexOption.IGNORE_CASE)
    private val NON_SLUG_PATTERN = Regex("[^a-z0-9]+")
    private val EDGE_DASH_PATTERN = Regex("^-+|-+$")

    enum class ShareableFileKind(val raw: String) {
        HTML("html"),
        MARKDOWN("markdown");

        val mimeType get() = when (this) {
            HTML -> "text/html"
            MARKDOWN -> "text/markdown"
        }
    }

    /** Strips slot guide markers and collapses runs of 3+ newlines. */
    fun sanitizeContent(content: String): String = content
        .replace(SLOT_LINE_PATTERN, "")
        .replace(SLOT_TAG_PATTERN, "")
        .replace(BLANK_LINE_RUN_PATTERN, "\n\n")

    fun isShareable(msg: ChatMessage): Boolean {
        // Only user and assistant messages pass. An assistant message is dropped when it has tool
        // calls and its content is blank after trimming.
        if (msg.role != Role.USER && msg.role != Role.ASSISTANT) return false
        if (msg.isHiddenUserMessage) return false
        if (msg.role == Role.ASSISTANT && !msg.toolCalls.isNullOrEmpty() && msg.content.trim().isEmpty()) return false
        return true
    }

    /**
     * A name without a dot gives "" and so returns null. For example, "Notes.MD" yields "md",
     * which maps to MARKDOWN.
     */
    fun kindFromFileName(fileName: String): ShareableFileKind? = when (fileName.substringAfterLast('.', "").lowercase()) {
        "html", "htm", "xhtml" -> ShareableFileKind.HTML
        "md", "markdown", "mdx" -> ShareableFileKind.MARKDOWN
        else -> null
    }

    /**
     * Example: "My Notes.md" as MARKDOWN loses its extension, then "My Notes" becomes "my-notes",
     * giving "markdown_file_my-notes_" followed by a 7-character hash.
     */
    fun makeFileId(filePath: String, fileName: String, fileKind: ShareableFileKind): String {
        var sanitizedName = fileName.trim()
        // A blank name falls back to "shared-html" or "shared-markdown", which then slugs to
        // itself.
        if (sanitizedName.isEmpty()) sanitizedName = "shared-${fileKind.raw}"
        sanitizedName = FILE_EXTENSION_PATTERN.replace(sanitizedName, "")
        val slug = sanitizedName.lowercase().replace(NON_SLUG_PATTERN, "-").replace(EDGE_DASH_PATTERN, "")
        // A name with no ASCII letters or digits slugs to "", so "file" is used instead. Longer
        // slugs are cut to 32 characters.
        val safeSlug = slug.ifEmpty { "file" }.take(32)
        // The path is part of the hash input, so files with the same name in different folders get
        // different ids.
        val safeHash = computeFnvHash("$filePath\n$fileName").take(10)
        return "${fileKind.raw}_${"file"}_${safeSlug}_$safeHash"
    }

    fun toTextFileName(fileName: String): String {
        val normalized = fileName.trim().ifEmpty { "shared-html.html" }
        // Takes the last non-empty segment split on either slash style, so "docs/page.html/" gives
        // "page.html".
        val baseName = normalized.split('/', '\\').lastOrNull(String::isNotEmpty) ?: normalized
        val withExt = baseName.replace(FILE_EXTENSION_PATTERN, ".txt")
        // When no known extension matched, ".txt" is appended. For example, "readme" becomes
        // "readme.txt" and "a.txt" becomes "a.txt.txt".
        return if (withExt == baseName) "$baseName.txt" else withExt
    }

    /**
     * The role becomes the lowercased enum name, such as "user". Null attachment fields become
     * empty strings, except mimeType.
     */
    private fun toShareMessage(msg: ChatMessage) = ShareMessage(
        id = msg.id,
        role = msg.role.name.lowercase(),
        content = sanitizeContent(msg.content),
        ts = msg.ts,
        requestId = msg.requestId,
        agentId = msg.agentId,
        agentName = null,
        attachments = msg.attachments?.map {
            ShareMessage.Attachment(type = it.type.orEmpty(), name = it.name.orEmpty(), url = it.url.orEmpty(), mimeType = it.mimeType)
        },
        refCards = msg.refCards,
    )

    /** Keeps shareable messages and stamps the given agent name onto assistant messages that have none. */
    fun toShareMessages(messages: List<ChatMessage>, agentName: String?): List<ShareMessage> =
        messages
            .filter(::isShareable)
            .map { toShareMessage(it) }
            .also { list ->
                if (!agentName.isNullOrEmpty()) {
                    // This mutates the ShareMessage objects already in the list. toShareMessage
                    // leaves agentName null, so each assistant message receives the name.
                    list.forEach { if (it.role == "assistant" && it.agentName.isNullOrEmpty()) it.agentName = agentName }
                }
            }

    private fun buildMeta(title: String, createdAt: Long, sharedBy: String, agentId: String?, agentName: String?, agentAvatar: String?) =
        ShareSnapshot.Meta(
            title = title.ifEmpty { "Untitled" },
            createdAt = createdAt,
            lastModified = System.currentTimeMillis(),
            sharedBy = sharedBy,
            agentId = agentId,
            agentName = agentName,
            agentAvatar = agentAvatar,
        )

    fun buildConversationSnapshot(
        messages: List<ChatMessage>,
        title: String,
        createdAt: Long,
        sharedBy: String,
        agentId: String?,
        agentName: String?,
        agentAvatar: String?,
    ): ShareSnapshot {
        val shareMessages = toShareMessages(messages, agentName)
        val meta = buildMeta(title, createdAt, sharedBy, agentId, agentName ?: shareMessages.firstOrNull { it.agentName != null }?.agentName, agentAvatar)
        return ShareSnapshot(
            kind = "conversation",
            scope = "full",
            meta = meta,
            messages = shareMessages,
            settings = ShareSnapshot.Settings("public"),
        )
    }

    fun buildSingleTurnSnapshot(
        userMessage: ChatMessage,
        assistantMessages: List<ChatMessage>,
        title: String,
        createdAt: Long,
        sharedBy: String,
        agentId: String?,
        agentName: String?,
        agentAvatar: String?,
    ): ShareSnapshot {
        // The user message is placed first, followed by the assistant messages in their given
        // order. Filtering still applies to all of them.
        val shareMessages = toShareMessages(listOf(userMessage) + assistantMessages, agentName)
        val meta = buildMeta(title, createdAt, sharedBy, agentId, agentName ?: shareMessages.firstOrNull { it.agentName != null }?.agentName, agentAvatar)
        return ShareSnapshot(
            kind = "conversation",
            scope = "single_turn",
            meta = meta,
            messages = shareMessages,
            settings = ShareSnapshot.Settings("public"),
        )
    }

    fun buildFileSnapshot(
        fileName: String,
        filePath: String,
        fileUrl: String,
        fileSize: Long,
        fileKind: ShareableFileKind,
        sharedBy: String,
        uploadedName: String? = null,
    ): ShareSnapshot {
        val now = System.currentTimeMillis()
        // The title is the file name exactly as given, and createdAt and lastModified share one
        // timestamp.
        val meta = ShareSnapshot.Meta(title = fileName, createdAt = now, lastModified = now, sharedBy = sharedBy)
        return ShareSnapshot(
            kind = "file",
            scope = "full",
            meta = meta,
            messages = null,
            settings = ShareSnapshot.Settings("public"),
            file = ShareSnapshot.FilePayload(
                fileKind = fileKind.raw,
                fileName = fileName,
                filePath = filePath,
                mimeType = fileKind.mimeType,
                fileUrl = fileUrl,
                fileSize = fileSize,
                uploadedName = uploadedName,
                webviewPreviewMimeType = if (uploadedName != null) "text/plain" else null,
            ),
        )
    }

    /** 32-bit FNV-1a hash of the input, in base 36, left-padded with zeros to 7 characters. */
    private fun computeFnvHash(input: String): String {
        // The hash starts from the 32-bit FNV offset basis. Int multiplication wraps, which keeps
        // arithmetic modulo 2^32. The loop hashes UTF-16 code units, not UTF-8 bytes.
        var hash = 0x811C9DC5.toInt()
        for (ch in input) {
            hash = hash xor ch.code
            hash *= 0x01000193
        }
        // Masking to an unsigned value avoids a minus sign in base 36. The largest 32-bit value
        // fits in 7 base-36 digits, so the padded result is always 7 characters.
        val unsigned = hash.toLong() and 0xFFFFFFFFL
        return unsigned.toString(36).padStart(7, '0')
    }
}
