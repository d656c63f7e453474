package com.galnetra.work.aichat.filepreview

import java.io.File

/** 读取预览文件（UTF-8）。 */
internal fun readPreviewTextFile(file: File): String = file.readText(Charsets.UTF_8)
