// Stand-in for the media SDK's video codec kinds.
package com.alibaba.sdk.android.mediaplayer.model;

public enum EncodeType {
    Unknown, H264, HEVC
}
