package com.lansosdk.box;

/**
 * Output size of an export.
 */
public enum LSOExportType {
    /**
     * Listed from smallest to largest output size.
     */
    TYPE_360P,
    TYPE_480P,
    TYPE_540P,
    TYPE_720P,
    TYPE_1080P,
    TYPE_4K
}
