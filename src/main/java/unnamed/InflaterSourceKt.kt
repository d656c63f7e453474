package unnamed

import okio.InflaterSource
import okio.Source
import java.util.zip.Inflater

/**
 * Returns an [InflaterSource] that inflates this source with [inflater] decompression.
 *
 * @param inflater an [java.util.zip.Inflater] which will be used for decompression, if not provided internal Inflater
 * with default (e.g. including ZLIB headers) parameters will be created
 */
fun Source.toInflaterSource(inflater: Inflater = Inflater()) = InflaterSource(this, inflater)
