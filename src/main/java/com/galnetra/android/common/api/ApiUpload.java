package com.galnetra.android.common.api;

import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * The file-upload gateway calls: whether an object is already on OSS, an OSS upload token, the
 * URL of an uploaded object (each signed in or not) and the image-search result of a picture.
 */
public interface ApiUpload {
    MtopResponseWrapper isOssFileExist(String token, String filePath, String md5, String fileSuffix, String fileParams) throws MtopException;

    MtopResponseWrapper isOssFileExistNonLogin(String filePath, String md5, String fileSuffix, String fileParams) throws MtopException;

    MtopResponseWrapper prepareOssTokenLogin(String token) throws MtopException;

    MtopResponseWrapper prepareOssTokenNonLogin() throws MtopException;

    MtopResponseWrapper queryFileUrl(String token, String filePath, String md5, String fileSuffix, String fileParams) throws MtopException;

    MtopResponseWrapper queryFileUrlNonLogin(String filePath, String md5, String fileSuffix, String fileParams) throws MtopException;

    MtopResponseWrapper queryImgSearchResult(String pictureBase) throws MtopException;
}
