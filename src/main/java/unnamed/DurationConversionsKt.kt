/*
 * Converts between Kotlin and Java durations in both directions as inline extension functions. The
 * suppression lets the file use stdlib-internal annotations such as InlineOnly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.time.Duration as JavaDuration
import kotlin.SinceKotlin
import kotlin.WasExperimental
import kotlin.internal.InlineOnly
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration

/**
 * toComponents splits the value into whole seconds and a nanosecond remainder, which map straight
 * onto ofSeconds.
 */
@SinceKotlin("1.6")
@WasExperimental(ExperimentalTime::class)
@InlineOnly
public inline fun Duration.toJavaDuration(): JavaDuration =
    toComponents { seconds, nanoseconds -> JavaDuration.ofSeconds(seconds, nanoseconds.toLong()) }

/**
 * Seconds and nano are summed: Java's -1.5 s is seconds -2 plus nano 500000000, which gives -1.5
 * s.
 */
@SinceKotlin("1.6")
@WasExperimental(ExperimentalTime::class)
@InlineOnly
public inline fun java.time.Duration.toKotlinDuration(): kotlin.time.Duration =
    this.seconds.toDuration(DurationUnit.SECONDS) + this.nano.toDuration(DurationUnit.NANOSECONDS)
