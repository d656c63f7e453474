/*
 * Top-level extension functions that wrap Java I/O types (File, Path, Socket, streams,
 * ClassLoader) and crypto or hashing objects (Cipher, MessageDigest, Mac) as okio Sink, Source,
 * buffered or hashing types. Each function holds no logic of its own and passes its receiver and
 * arguments on to JvmOkioFunctions or OkioFunctions. The resulting sinks and sources chain
 * together: wrap a raw target, then optionally layer hashing or cipher wrappers, then call
 * buffer() for the buffered API.
 */
package unnamed

import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.file.OpenOption
import java.nio.file.Path
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.Mac

import kotlin.jvm.JvmName
import kotlin.jvm.JvmOverloads

import okio.BufferedSink
import okio.BufferedSource
import okio.Sink
import okio.Source

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement

@Throws(FileNotFoundException::class)
fun File.openSink(): Sink = JvmOkioFunctions.openSink(this)

fun ClassLoader.asResourceFileSystem(): FileSystem = JvmOkioFunctions.asResourceFileSystem(this)

/**
 * JvmName makes Java callers see this function as blackhole instead of blackholeSink.
 */
@JvmName("blackhole")
fun blackholeSink(): Sink = OkioFunctions.blackholeSink()

/**
 * Kotlin callers pick between this and the Source overload by the receiver's type.
 */
fun Sink.buffer(): BufferedSink = OkioFunctions.buffer(this)

fun Source.buffer(): BufferedSource = OkioFunctions.buffer(this)

/**
 * The cipher is passed through as is, so the caller must initialise it in the mode (encrypt or
 * decrypt) the stream needs.
 */
fun Sink.cipherSink(
  cipher: Cipher
): CipherSink = JvmOkioFunctions.cipherSink(this, cipher)

fun Source.cipherSource(
  cipher: Cipher
): CipherSource = JvmOkioFunctions.cipherSource(this, cipher)

fun Sink.hashingSink(digest: MessageDigest): HashingSink = JvmOkioFunctions.hashingSink(this, digest)

fun Sink.hashingSink(mac: Mac): HashingSink = JvmOkioFunctions.hashingSink(this, mac)

fun Source.hashingSource(digest: MessageDigest): HashingSource = JvmOkioFunctions.hashingSource(this, digest)

fun Source.hashingSource(mac: Mac): HashingSource = JvmOkioFunctions.hashingSource(this, mac)

fun AssertionError.isAndroidGetsocknameError(): Boolean {
  return JvmOkioFunctions.isAndroidGetsocknameError(this)
}

@Throws(IOException::class)
fun FileSystem.canonicalize(path: FilePath): FilePath = JvmOkioFunctions.canonicalize(this, path)

/**
 * JvmOverloads also generates a no-argument overload for Java callers, which behaves like append =
 * false.
 */
@JvmOverloads
@Throws(FileNotFoundException::class)
fun File.sink(append: Boolean = false): Sink = JvmOkioFunctions.sink(this, append)

fun OutputStream.sink(): Sink = JvmOkioFunctions.sink(this)

@Throws(IOException::class)
fun Socket.sink(): Sink = JvmOkioFunctions.sink(this)

/**
 * IgnoreJRERequirement tells the Animal Sniffer signature check to skip the java.nio.file types
 * used here.
 */
@IgnoreJRERequirement
@Throws(IOException::class)
fun Path.sink(vararg options: OpenOption): Sink = JvmOkioFunctions.sink(this, *options)

@Throws(FileNotFoundException::class)
fun File.source(): Source = JvmOkioFunctions.source(this)

fun InputStream.source(): Source = JvmOkioFunctions.source(this)

@Throws(IOException::class)
fun Socket.source(): Source = JvmOkioFunctions.source(this)

@IgnoreJRERequirement
@Throws(IOException::class)
fun Path.source(vararg options: OpenOption): Source = JvmOkioFunctions.source(this, *options)

/**
 * The bound T : Closeable? allows a nullable receiver. The operation receives the receiver itself,
 * and its result is returned.
 */
fun <T : Closeable?, R> T.use(operation: (T) -> R): R {
  return OkioFunctions.use(this, operation)
}
