/*
 * Checked exception, with a message, thrown when the output save path already exists.
 */
package com.lansosdk.box;

/**
 * 当提供给的输出保存的路径文件,是存在的时候,则抛出此错误;
 */
public class LSOFileAlreadyExistsException extends Exception {

    public LSOFileAlreadyExistsException(String msg) {
        super(msg);
    }

}
