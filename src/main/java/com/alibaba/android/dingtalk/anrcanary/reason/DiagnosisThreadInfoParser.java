/*
 * Parses the thread section of an ANR trace text into DiagnosisANRThreadInfo objects keyed by
 * thread id. The constructor cuts out the thread list once, and mCurrentIndex then acts as a line
 * cursor that getLine advances, so parsing is single-pass and a parser instance can be used only
 * once. getThreadInfoArray alternates findHeaderInfo, which reads a quoted thread header line, and
 * getDiagnosisANRThreadInfo, which consumes that thread's stack lines up to the next blank line.
 * Each stack line is classified into a StackElementInfo subtype, and lock lines are attached to
 * the Java frame printed just above them.
 */
package com.alibaba.android.dingtalk.anrcanary.reason;

import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.dingtalk.anrcanary.base.stack.AnnotatedStackTraceElement;
import com.alibaba.android.dingtalk.anrcanary.base.stack.StackLockInfo;
import com.alibaba.android.dingtalk.anrcanary.data.DiagnosisANRThreadInfo;

import java.util.ArrayList;
import java.util.List;

public class DiagnosisThreadInfoParser {
    public static final String JAVA_STACK_TRACE_ELEMENT_START = "at ";
    public static final String LOCKED_START = "- locked";
    public static final String NATIVE_STACK_ELEMENT_START_1 = "native:";
    public static final String NATIVE_STACK_ELEMENT_START_2 = "#";
    public static final String NATIVE_THREADS_START = "----- pid";
    public static final String NATIVE_THREAD_ID_START = "sysTid=";
    public static final String OTHER_STACK_ELEMENT_START = "- ";
    public static final String THREADS_END = "\n-----";
    public static final String THREADS_START = "DALVIK THREADS";
    public static final String THREAD_ID_END = " ";
    public static final String THREAD_ID_START = "tid=";
    public static final String THREAD_NAME_END = "\"";
    public static final String THREAD_NAME_START = "\"";
    /**
     * Marker strings are matched against trimmed lines with startsWith, so leading indentation in
     * the trace does not matter.
     */
    public static final String THREAD_START_LINE_START = "\"";
    public static final String WAITING_CLASS_LOCK_START = "- waiting on <";
    public static final String WAITING_LOCK_START = "- waiting to lock";
    /**
     * Offset of the next unread character in mThreadListString; only getLine moves it.
     */
    private int mCurrentIndex;
    private final String mThreadListString;

    /**
     * Marker type for one classified stack line; the subtypes hold whatever data the line carried.
     */
    public interface StackElementInfo {
    }

    public DiagnosisThreadInfoParser(String trace) {
        this.mThreadListString = getThreadListString(trace);
        this.mCurrentIndex = 0;
    }

    private HeaderInfo findHeaderInfo() {
        String line = getLine();
        // Lines before the next line that starts with a quote are skipped, which also skips the
        // stack of a thread whose header had no usable id.
        while (line != null && !line.startsWith("\"")) {
            line = getLine();
        }
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        String name = parseThreadName(line);
        // For a header such as "main" prio=5 tid=1 Blocked, the name is main and the tid is the
        // text between "tid=" and the next space, so 1.
        Integer tid = parseThreadId(line, THREAD_ID_START, THREAD_ID_END);
        // The sysTid value runs to the end of the line, so a newline is appended to give
        // parseStringValue an end key. The lowercase "tid=" search never matches inside "sysTid=",
        // so a native header yields only this id.
        Integer sysTid2 = parseThreadId(line + "\n", NATIVE_THREAD_ID_START, "\n");
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        HeaderInfo headerInfo = new HeaderInfo(name, tid, sysTid2);
        return headerInfo;
    }

    private StackElementInfo findStackElementInfo() {
        String line = getLine();
        // A blank line ends the current thread's block, and null ends the text; lines matching no
        // marker are skipped.
        while (!TextUtils.isEmpty(line)) {
            if (line.startsWith(NATIVE_STACK_ELEMENT_START_1) || line.startsWith("#")) {
                return NativeStackElementInfo.getInstance();
            }
            if (line.startsWith("at ")) {
                return new JavaStackElementInfo(line);
            }
            // The specific "- waiting" and "- locked" markers must be tested before the generic "-
            // " prefix, which would otherwise swallow them.
            if (line.startsWith(WAITING_LOCK_START)) {
                return new WaitingLockElementInfo(line);
            }
            if (line.startsWith(WAITING_CLASS_LOCK_START)) {
                return new WaitingClassLockElementInfo(line);
            }
            if (line.startsWith(LOCKED_START)) {
                return new LockedElementInfo(line);
            }
            if (line.startsWith(OTHER_STACK_ELEMENT_START)) {
                return OtherStackElementInfo.getInstance();
            }
            line = getLine();
        }
        return null;
    }

    @NonNull
    private DiagnosisANRThreadInfo getDiagnosisANRThreadInfo(HeaderInfo headerInfo) {
        StackElementInfo stackElementInfo = findStackElementInfo();
        List<AnnotatedStackTraceElement> stackTraceElementList = new ArrayList<>();
        // Starts true only if the block has at least one element; any element that is not native
        // clears it, so it stays true only for an all-native stack.
        boolean isNative = stackElementInfo != null;
        List<StackLockInfo> tempLocks = new ArrayList<>();
        JavaStackElementInfo javaStackElementInfo = null;
        StackLockInfo waitingLock = null;
        int heldThreadId = -1;
        while (stackElementInfo != null) {
            if (!(stackElementInfo instanceof NativeStackElementInfo)) {
                isNative = false;
            }
            if (stackElementInfo instanceof JavaStackElementInfo) {
                // Each new "at" line flushes the previous frame together with the locks and
                // waiting lock read below it, then starts collecting for the new frame.
                savePreTraceElement(stackTraceElementList, javaStackElementInfo, waitingLock, tempLocks);
                tempLocks.clear();
                javaStackElementInfo = (JavaStackElementInfo) stackElementInfo;
                // A static initializer frame counts as holding its own class lock, recorded with
                // the default class-lock value.
                if (javaStackElementInfo.isClassInitialize()) {
                    StackClassLockInfo stackLockInfo = javaStackElementInfo.getStackClassLockInfo();
                    tempLocks.add(stackLockInfo);
                }
                waitingLock = null;
            }
            if (stackElementInfo instanceof WaitingLockElementInfo) {
                WaitingLockElementInfo waitingLockElementInfo = (WaitingLockElementInfo) stackElementInfo;
                waitingLock = waitingLockElementInfo.stackLockInfo;
                // When several "waiting to lock" lines appear, the last one decides the owner
                // thread id; -1 means none was found.
                heldThreadId = waitingLockElementInfo.heldParentThreadId;
            }
            if (stackElementInfo instanceof WaitingClassLockElementInfo) {
                waitingLock = ((WaitingClassLockElementInfo) stackElementInfo).stackLockInfo;
            }
            if (stackElementInfo instanceof LockedElementInfo) {
                LockedElementInfo lockedElementInfo = (LockedElementInfo) stackElementInfo;
                tempLocks.add(lockedElementInfo.stackLockInfo);
            }
            stackElementInfo = findStackElementInfo();
        }
        // Flushes the last frame, which no following "at" line would save.
        savePreTraceElement(stackTraceElementList, javaStackElementInfo, waitingLock, tempLocks);
        AnnotatedStackTraceElement[] stackTrace = null;
        // A thread with no Java frames keeps a null stack rather than an empty array.
        if (!stackTraceElementList.isEmpty()) {
            stackTrace = (AnnotatedStackTraceElement[]) stackTraceElementList.toArray(new AnnotatedStackTraceElement[0]);
        }
        if (isNative) {
            isNative = true;
        } else {
            // A stack with Java or lock lines falls back to the header: a positive sysTid still
            // marks the thread native.
            isNative = headerInfo.isNative();
        }
        return new DiagnosisANRThreadInfo(headerInfo.threadName, stackTrace, headerInfo.getThreadId(), heldThreadId, isNative);
    }

    /**
     * Returns the next line trimmed, or null past the end; the cursor skips the newline so that
     * each call reads a fresh line.
     */
    private String getLine() {
        if (this.mCurrentIndex >= this.mThreadListString.length()) {
            return null;
        }
        int lastIndex = this.mCurrentIndex;
        int end = this.mThreadListString.indexOf("\n", lastIndex);
        if (end < 0) {
            end = this.mThreadListString.length();
        }
        String line = this.mThreadListString.substring(lastIndex, end).trim();
        this.mCurrentIndex = end + 1;
        return line;
    }

    @Nullable
    private static String getThreadListString(String trace) {
        // The section starts at "DALVIK THREADS", or failing that at "----- pid", and ends at the
        // next newline followed by "-----"; null means the trace has no usable thread section.
        int startIndex = trace.indexOf(THREADS_START);
        if (startIndex < 0 && (startIndex = trace.indexOf(NATIVE_THREADS_START)) < 0) {
            return null;
        }
        int endIndex = trace.indexOf(THREADS_END, startIndex + 1);
        if (endIndex < 0) {
            return null;
        }
        // The start offset is always advanced by the length of "DALVIK THREADS", whichever marker
        // matched.
        return trace.substring(THREADS_START.length() + startIndex, endIndex).trim();
    }

    /**
     * Reads the lock value as hex between "<0x" and ">" and the class between "(a " and ")". For
     * "- locked <0x1f> (a java.lang.Object)" that gives 31 and java.lang.Object. A missing or
     * unparsable value, including hex too large for an int, leaves 0.
     */
    private static StackLockInfo parseStackLockInfo(String line, boolean isClassLock) {
        String valueStr = parseStringValue(line, "<0x", ">");
        String className = parseStringValue(line, "(a ", ")");
        int value = 0;
        if (valueStr != null) {
            try {
                value = Integer.parseInt(valueStr, 16);
            } catch (Exception e) {
            }
        }
        if (isClassLock) {
            return new StackClassLockInfo(className, value);
        }
        return new StackLockInfo(className, value);
    }

    /**
     * Returns the text between the first startKey and the first endKey after it, or null if either
     * is missing. Example: parseStringValue("\"main\" prio=5", "\"", "\"") gives main.
     */
    public static String parseStringValue(String source, String startKey, String endKey) {
        int startKeyLen;
        int endIndex;
        if (TextUtils.isEmpty(startKey) || TextUtils.isEmpty(endKey)) {
            return null;
        }
        int startIndex = source.indexOf(startKey);
        if (startIndex < 0 || (endIndex = source.indexOf(endKey, (startKeyLen = startIndex + startKey.length()))) < 0) {
            return null;
        }
        return source.substring(startKeyLen, endIndex);
    }

    /**
     * Returns null both when the key is absent and when the text between the keys is not a decimal
     * integer.
     */
    private Integer parseThreadId(String line, String idStart, String idEnd) {
        String tidStr = parseStringValue(line, idStart, idEnd);
        if (tidStr == null) {
            return null;
        }
        try {
            Integer tid = Integer.valueOf(Integer.parseInt(tidStr));
            return tid;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String parseThreadName(String line) {
        return parseStringValue(line, "\"", "\"");
    }

    @Nullable
    private void savePreTraceElement(List<AnnotatedStackTraceElement> stackTraceElementList, JavaStackElementInfo javaStackElementInfo, StackLockInfo waitingLock, List<StackLockInfo> tempLocks) {
        AnnotatedStackTraceElement annotatedStackTraceElement;
        if (javaStackElementInfo != null) {
            if (tempLocks.isEmpty()) {
                annotatedStackTraceElement = new AnnotatedStackTraceElement(javaStackElementInfo.stackTraceElement, null, waitingLock);
            } else {
                annotatedStackTraceElement = new AnnotatedStackTraceElement(javaStackElementInfo.stackTraceElement, (StackLockInfo[]) tempLocks.toArray(new StackLockInfo[0]), waitingLock);
            }
            stackTraceElementList.add(annotatedStackTraceElement);
        }
    }

    /**
     * Returns null when no thread section was found, which the analyzer treats as an empty result.
     * Threads without a positive tid or sysTid are not stored, and a repeated id overwrites the
     * earlier entry.
     */
    public SparseArray<DiagnosisANRThreadInfo> getThreadInfoArray() {
        if (TextUtils.isEmpty(this.mThreadListString)) {
            return null;
        }
        SparseArray<DiagnosisANRThreadInfo> threadInfoSparseArray = new SparseArray<>();
        HeaderInfo headerInfo = findHeaderInfo();
        while (headerInfo != null) {
            if (headerInfo.hasThreadId()) {
                DiagnosisANRThreadInfo diagnosisANRThreadInfo = getDiagnosisANRThreadInfo(headerInfo);
                threadInfoSparseArray.put(headerInfo.getThreadId(), diagnosisANRThreadInfo);
            }
            headerInfo = findHeaderInfo();
        }
        return threadInfoSparseArray;
    }

    public static class HeaderInfo {
        final Integer nativeThreadId;
        final String threadName;
        final Integer threadId;

        public HeaderInfo(String threadName, Integer threadId, Integer nativeThreadId) {
            this.threadName = threadName;
            this.threadId = threadId;
            this.nativeThreadId = nativeThreadId;
        }

        /**
         * Prefers the dump tid over the native sysTid and returns -1 when neither was parsed.
         */
        public int getThreadId() {
            Integer num = this.threadId;
            if (num != null) {
                return num.intValue();
            }
            Integer num2 = this.nativeThreadId;
            if (num2 != null) {
                return num2.intValue();
            }
            return -1;
        }

        /**
         * Zero or negative ids count as missing, so such headers are skipped by
         * getThreadInfoArray.
         */
        public boolean hasThreadId() {
            Integer num = this.threadId;
            if (num != null && num.intValue() > 0) {
                return true;
            }
            Integer num2 = this.nativeThreadId;
            return num2 != null && num2.intValue() > 0;
        }

        public boolean isNative() {
            Integer num = this.nativeThreadId;
            return num != null && num.intValue() > 0;
        }
    }

    /**
     * Carries no data, so one shared instance serves every unrecognised "- " line; the holder
     * class creates it on first use.
     */
    public static class OtherStackElementInfo implements StackElementInfo {

        public static class InstanceHolder {
            private static final OtherStackElementInfo INSTANCE = new OtherStackElementInfo();

            private InstanceHolder() {
            }
        }

        public static OtherStackElementInfo getInstance() {
            return InstanceHolder.INSTANCE;
        }

        private OtherStackElementInfo() {
        }
    }

    /**
     * Shared stateless instance marking a native frame line; getDiagnosisANRThreadInfo checks only
     * its type.
     */
    public static class NativeStackElementInfo implements StackElementInfo {

        public static class InstanceHolder {
            private static final NativeStackElementInfo INSTANCE = new NativeStackElementInfo();

            private InstanceHolder() {
            }
        }

        public static NativeStackElementInfo getInstance() {
            return InstanceHolder.INSTANCE;
        }

        private NativeStackElementInfo() {
        }
    }

    public static class JavaStackElementInfo implements StackElementInfo {
        private final String mClassName;
        private final String mMethod;
        final StackTraceElement stackTraceElement;

        public JavaStackElementInfo(String line) {
            String fileInfo;
            long lineNumber = -2;
            int startIndex = line.indexOf("(");
            int classIndex = line.lastIndexOf(".", startIndex);
            int lineNumberEndIndex = line.lastIndexOf(")");
            int lineNumberStart = line.lastIndexOf(":");
            this.mClassName = line.substring(line.indexOf("at ") + 3, classIndex);
            String substring = line.substring(classIndex + 1, startIndex);
            this.mMethod = substring;
            if (lineNumberStart >= 0) {
                fileInfo = line.substring(startIndex + 1, lineNumberStart);
                lineNumber = Integer.parseInt(line.substring(lineNumberStart + 1, lineNumberEndIndex));
            } else {
                fileInfo = "";
            }
            this.stackTraceElement = new StackTraceElement(this.mClassName, this.mMethod, fileInfo, (int) lineNumber);
        }

        public StackClassLockInfo getStackClassLockInfo() {
            // Built in the same "java.lang.Class<name>" form that a waiting-on line shows for a
            // class lock, so the two compare equal in StackClassLockInfo.
            return new StackClassLockInfo("java.lang.Class<" + this.mClassName + ">");
        }

        public boolean isClassInitialize() {
            return "<clinit>".equals(this.mMethod);
        }
    }

    public static class LockedElementInfo implements StackElementInfo {
        StackLockInfo stackLockInfo;

        public LockedElementInfo(String line) {
            this.stackLockInfo = parseStackLockInfo(line, false);
        }
    }

    public static class WaitingClassLockElementInfo implements StackElementInfo {
        StackLockInfo stackLockInfo;

        public WaitingClassLockElementInfo(String line) {
            this.stackLockInfo = parseStackLockInfo(line, true);
        }
    }

    /**
     * A "waiting to lock" line also names the owner: the text after " held by thread " up to the
     * end of the line, for example 5; it is -1 when absent or not a number.
     */
    public static class WaitingLockElementInfo implements StackElementInfo {
        StackLockInfo stackLockInfo;
        int heldParentThreadId;

        public WaitingLockElementInfo(String line) {
            this.stackLockInfo = parseStackLockInfo(line, false);
            String heldBy = parseStringValue(line + "\n", " held by thread ", "\n");
            try {
                this.heldParentThreadId = heldBy == null ? -1 : Integer.parseInt(heldBy);
            } catch (Exception e) {
                this.heldParentThreadId = -1;
            }
        }
    }
}
