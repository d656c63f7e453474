/*
 * Builds and sends one POST request per method to a fixed server API name at version 1.0, and
 * returns the MtopResponseWrapper produced by executeMtopRequest. Most operations come in two
 * forms. The login form attaches the given token through setUserInfo and marks the request as
 * needing login. The NonLogin form targets a separate nologin API name and sends neither. Every
 * request turns appendDefaultParams off.
 */
package unnamed;

import com.galnetra.android.common.api.ApiUpload;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker;

public class MtopFileUploadApi extends BaseApiWorker implements ApiUpload {

	/**
	 * Sends the file path, md5, suffix and fileParams to the pre-upload API together with the
	 * user's token; the values are passed as given, with no null or empty checks.
	 */
	@Override
	public MtopResponseWrapper isOssFileExist(String token, String filePath, String md5, String fileSuffix, String fileParams) throws MtopException {
		MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.buyeragent.file.preUpload", "1.0", "POST");

		mtopRequestWrapper.setUserInfo(token);

		mtopRequestWrapper.addRequestParameters("filePath", filePath);
		mtopRequestWrapper.addRequestParameters("md5", md5);
		mtopRequestWrapper.addRequestParameters("fileSuffix", fileSuffix);
		mtopRequestWrapper.addRequestParameters("fileParams", fileParams);
		mtopRequestWrapper.setNeedLogin(true);
		mtopRequestWrapper.appendDefaultParams = false;

		return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
	}

	/**
	 * Same four parameters as isOssFileExist, sent to the nologin pre-upload API with no token and
	 * no login requirement.
	 */
	@Override
	public MtopResponseWrapper isOssFileExistNonLogin(String filePath, String md5, String fileSuffix, String fileParams) throws MtopException {
		MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.buyeragent.file.nologin.preUpload", "1.0", "POST");

		mtopRequestWrapper.addRequestParameters("filePath", filePath);
		mtopRequestWrapper.addRequestParameters("md5", md5);
		mtopRequestWrapper.addRequestParameters("fileSuffix", fileSuffix);
		mtopRequestWrapper.addRequestParameters("fileParams", fileParams);
		mtopRequestWrapper.appendDefaultParams = false;

		return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
	}

	/**
	 * Calls the token API with only the user's token and the login flag; no file parameters are
	 * sent.
	 */
	@Override
	public MtopResponseWrapper prepareOssTokenLogin(String token) throws MtopException {
		MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.buyeragent.file.prepareToken", "1.0", "POST");

		mtopRequestWrapper.setUserInfo(token);
		mtopRequestWrapper.setNeedLogin(true);
		mtopRequestWrapper.appendDefaultParams = false;

		return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
	}

	/**
	 * The only request here that carries neither parameters nor a token.
	 */
	@Override
	public MtopResponseWrapper prepareOssTokenNonLogin() throws MtopException {
		MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.buyeragent.file.nologin.prepareToken", "1.0", "POST");

		mtopRequestWrapper.appendDefaultParams = false;
		return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
	}

	/**
	 * Mirrors isOssFileExist, including the token and login flag, but calls the after-upload API.
	 */
	@Override
	public MtopResponseWrapper queryFileUrl(String token, String filePath, String md5, String fileSuffix, String fileParams) throws MtopException {
		MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.buyeragent.file.afterUpload", "1.0", "POST");

		mtopRequestWrapper.setUserInfo(token);
		mtopRequestWrapper.addRequestParameters("filePath", filePath);
		mtopRequestWrapper.addRequestParameters("md5", md5);
		mtopRequestWrapper.addRequestParameters("fileSuffix", fileSuffix);
		mtopRequestWrapper.addRequestParameters("fileParams", fileParams);
		mtopRequestWrapper.setNeedLogin(true);
		mtopRequestWrapper.appendDefaultParams = false;
		return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);
	}

	/**
	 * Non-login counterpart of queryFileUrl: the same four parameters, with no token.
	 */
	@Override
	public MtopResponseWrapper queryFileUrlNonLogin(String filePath, String md5, String fileSuffix, String fileParams) throws MtopException {
		MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.icbu.buyeragent.file.nologin.afterUpload", "1.0", "POST");

		mtopRequestWrapper.addRequestParameters("filePath", filePath);
		mtopRequestWrapper.addRequestParameters("md5", md5);
		mtopRequestWrapper.addRequestParameters("fileSuffix", fileSuffix);
		mtopRequestWrapper.addRequestParameters("fileParams", fileParams);
		mtopRequestWrapper.appendDefaultParams = false;

		return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);

	}

	/**
	 * Sends pictureBase as its single parameter to the image search API, with no token and no
	 * login requirement.
	 */
	@Override
	public MtopResponseWrapper queryImgSearchResult(String pictureBase) throws MtopException {
		MtopRequestWrapper mtopRequestWrapper = MtopRequestWrapper.build("mtop.alibaba.intl.buyeragent.search.img.imgFeatSearch", "1.0", "POST");
		mtopRequestWrapper.addRequestParameters("pictureBase", pictureBase);
		mtopRequestWrapper.appendDefaultParams = false;

		return executeMtopRequest(mtopRequestWrapper, MtopResponseWrapper.class);

	}

}
