/*
 * Thin static wrapper that hands MD5 hashing of a byte array to the shared MD5 utility.
 */
package kd.imc.sim.common.utils;

import kd.imc.bdm.common.util.MD5;

/**
 * MD5摘要
 */
public final class MD5Util {

    private MD5Util() {
    }

    /**
     * 内容的MD5，32位小写十六进制
     */
    public static String md5Hex(byte[] data) {
        return MD5.md5Hex(data);
    }
}
