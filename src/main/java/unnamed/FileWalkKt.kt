/*
 * Adds File extensions that build a FileTreeWalk over this file: walk defaults to top-down, and
 * walkTopDown and walkBottomUp fix each direction.
 */
package unnamed

import java.io.File

import kotlin.io.FileWalkDirection

fun File.walk(direction: FileWalkDirection = FileWalkDirection.TOP_DOWN): FileTreeWalk = FileTreeWalk(this, direction)

fun File.walkBottomUp(): FileTreeWalk = this.walk(FileWalkDirection.BOTTOM_UP)

fun File.walkTopDown(): FileTreeWalk = this.walk(FileWalkDirection.TOP_DOWN)
