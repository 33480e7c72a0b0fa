package com.elmetia.qiniu.android.storage;

import java.io.File;

/**
 * 生成key的接口
 */
public interface KeyGenerator {
    /**
     * 生成key
     *
     * @param uploadKey 文件上传时使用的key
     * @param file      上传文件
     * @return 返回生成的key
     */
    String gen(String uploadKey, File file);
}
