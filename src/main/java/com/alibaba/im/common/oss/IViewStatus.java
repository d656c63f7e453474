package com.alibaba.im.common.oss;

/**
 * The screen a cloud-file flow works for: it shows a loading dialog while a step waits on the
 * server and closes it when the step ends.
 */
public interface IViewStatus {

    void showLoadingDialog();

    void dismissLoadingDialog();
}
