/*
 * Each constant is a distinct int, so a result handler can tell which request returned.
 */
package com.cyrifen.utils;

/**
 * 该类定义了startActivityForResult 需要使用到的RequestCode
 */

public class RequestUtil {

    public static final int REQUEST_VIDEO_CONVERT_TO_AUDIO = 1;
    public static final int REQUEST_AUDIO_CUT = 5;
    public static final int REQUEST_AUDIO_MERGER = 6;
    public static final int BATCH_CONVERT_EDIT_ITEM_REQUEST_CODE = 17;

}
