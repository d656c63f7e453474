/*
 * Sorts attachments into file kinds and maps each kind to a viewer Intent and a list icon.
 * getFileType matches a file name's suffix against string-array resources, and its result feeds
 * getFileTypeIntent and getResIdByType. The isImageType, isSupportPreview and isVideoType checks
 * use the fixed extension lists below and need no Context. No state changes after class load.
 */
package com.alibaba.intl.android.attach.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.attach.EnumFileType;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import unnamed.FileHelper;

public class CloudFilePreviewUtils {
    /**
     * Lowercase entries; the is* checks compare a lowercased whole argument against them, so a
     * caller passes a bare extension such as "PNG" rather than a full file name.
     */
    private static List<String> IMAGE_EXTENSION = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif");

    private static List<String> VIDEO_EXTENSION = Arrays.asList("mp4", "mpeg", "mov");

    /**
     * Document extensions counted as previewable together with the image list; video extensions
     * are not included here.
     */
    private static List<String> SUPPORTED_EXTENSION = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt");

    /**
     * Returns false for a null endings array or a null or empty name, so getFileType falls through
     * to Unknown for such names.
     */
    private static boolean checkEndsWithInStringArray(final String fileName,
                                                      final String[] endings) {

        if (endings == null || TextUtils.isEmpty(fileName)) {
            return false;
        }
        for (final String end : endings) {

            // Only the name is lowercased, so the resource endings must be lowercase to match:
            // "REPORT.PDF" becomes "report.pdf" and matches an ending "pdf", but an ending written
            // "PDF" never would.
            if (fileName.toLowerCase().endsWith(end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the categories in a fixed order and returns the first match, so if a suffix appears in
     * two arrays the earlier category wins. A non-null context is needed because each step reads a
     * resource array.
     */
    public static EnumFileType getFileType(final Context context,
                                           final String fileName) {
        String[] fileEndings = context.getResources().getStringArray(
                R.array.fileEndingImage);
        if (checkEndsWithInStringArray(fileName, fileEndings)) {
            return EnumFileType.Image;
        }

        // html
        fileEndings = context.getResources().getStringArray(
                R.array.fileEndingWebText);
        if (checkEndsWithInStringArray(fileName, fileEndings)) {
            return EnumFileType.Html;
        }

        // audio
        fileEndings = context.getResources().getStringArray(
                R.array.fileEndingAudio);
        if (checkEndsWithInStringArray(fileName, fileEndings)) {
            return EnumFileType.Audio;
        }

        // video
        fileEndings = context.getResources().getStringArray(
                R.array.fileEndingVideo);
        if (checkEndsWithInStringArray(fileName, fileEndings)) {
            return EnumFileType.Video;
        }

        // text
        fileEndings = context.getResources().getStringArray(R.array.fileEndingText);
        if (checkEndsWithInStringArray(fileName, fileEndings)) {
            return EnumFileType.Text;
        }

        // pdf
        fileEndings = context.getResources().getStringArray(
                R.array.fileEndingPdf);
        if (checkEndsWithInStringArray(fileName, fileEndings)) {
            return EnumFileType.Pdf;
        }
        // word
        fileEndings = context.getResources().getStringArray(
                R.array.fileEndingWord);
        if (checkEndsWithInStringArray(fileName, fileEndings)) {
            return EnumFileType.Word;
        }
        // excel
        fileEndings = context.getResources().getStringArray(
                R.array.fileEndingExcel);
        if (checkEndsWithInStringArray(fileName, fileEndings)) {
            return EnumFileType.Excel;
        }
        // PPT
        fileEndings = context.getResources().getStringArray(
                R.array.fileEndingPPT);
        if (checkEndsWithInStringArray(fileName, fileEndings)) {
            return EnumFileType.PPT;
        }
        // Reached when no array matched, including for a null or empty file name.
        return EnumFileType.Unknown;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Intent
    ///////////////////////////////////////////////////////////////////////////

    public static Intent getFileTypeIntent(final Context context,
                                           final EnumFileType fileType, final File file) {
        Intent intent;
        if (fileType == EnumFileType.Image) {
            // image
            intent = FileHelper.createImageIntent(file);
        } else if (fileType == EnumFileType.Html) {
            // html
            intent = FileHelper.createHtmlIntent(file);
        } else if (fileType == EnumFileType.Audio) {
            // audio
            intent = FileHelper.createAudioIntent(file);
        } else if (fileType == EnumFileType.Video) {
            // video
            intent = FileHelper.createVideoIntent(file);
        } else if (fileType == EnumFileType.Text) {
            // text
            intent = FileHelper.createTextIntent(file);
        } else if (fileType == EnumFileType.Pdf) {
            // pdf
            intent = FileHelper.createPdfIntent(context, file);
        } else if (fileType == EnumFileType.Word) {
            // word
            intent = FileHelper.createWordIntent(file);
        } else if (fileType == EnumFileType.Excel) {
            // excel
            intent = FileHelper.createExcelIntent(file);
        } else if (fileType == EnumFileType.PPT) {
            // ppt
            intent = FileHelper.createPowerPointIntent(file);
        } else {
            intent = FileHelper.createGenericIntent(file);
        }
        return intent;
    }

    /**
     * Image, Html and Unknown have no branch of their own and share the default attachment icon
     * returned at the end.
     */
    public static int getResIdByType(EnumFileType fileType) {

        if (fileType == EnumFileType.Pdf) {

            return R.drawable.ic_attachment_pdf;
        }

        if (fileType == EnumFileType.Word) {

            return R.drawable.ic_attachment_word;

        }
        if (fileType == EnumFileType.Excel) {
            return R.drawable.ic_attachment_excel;
        }
        if (fileType == EnumFileType.Text) {
            return R.drawable.ic_attachment_txt;
        }
        if (fileType == EnumFileType.PPT) {

            return R.drawable.ic_attachment_ppt;
        }
        if (fileType == EnumFileType.Audio) {

            return R.drawable.ic_attachment_audio;
        }
        if (fileType == EnumFileType.Video) {

            return R.drawable.ic_attachment_video;
        }
        return R.drawable.ic_attachment;
    }

    /**
     * Compares the whole lowercased string, so "JPG" gives true while "photo.jpg" gives false;
     * null gives false.
     */
    public static boolean isImageType(String fileName) {
        if (fileName != null && IMAGE_EXTENSION.contains(fileName.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for document extensions or image extensions, compared as whole strings the same way as
     * isImageType; video extensions return false here.
     */
    public static boolean isSupportPreview(String fileName) {
        if (fileName == null) {
            return false;
        }
        if (SUPPORTED_EXTENSION.contains(fileName.toLowerCase())
                || IMAGE_EXTENSION.contains(fileName.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same whole-string rule: "MOV" gives true, "clip.mov" and null give false.
     */
    public static boolean isVideoType(String fileName) {
        if (fileName != null  && VIDEO_EXTENSION.contains(fileName.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }
}
