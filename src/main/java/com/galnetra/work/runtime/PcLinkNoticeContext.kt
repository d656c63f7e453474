package com.galnetra.work.runtime

/** The PC device a link notice was raised for. */
class PcLinkNoticeContext(val pcDeviceId: String?)
