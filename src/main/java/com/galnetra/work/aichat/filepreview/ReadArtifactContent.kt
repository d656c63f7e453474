package com.galnetra.work.aichat.filepreview

import java.io.File

/**
 * 读取素材文件的文本内容；读取失败返回 null。
 */
internal fun readArtifactContent(file: File): String? =
    runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
