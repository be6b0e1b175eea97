/*
 * Status keys of one OCR entry, with RETRY_OCR holding the keys of entries that still need an OCR
 * call. Enum constants are set up before that static set, so NEW.key and FAIL.key already hold
 * their values when it is built.
 */
package kd.fi.fgptas.business.audit;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * ocr条目的识别状态：1新建，0识别失败，10识别完成
 */
public enum BaiduOcrResultStatus {
    NEW("1"),
    FAIL("0"),
    SUCCESS("10");

    /**
     * 需要（重新）调用OCR的条目状态
     */
    public static final Set<String> RETRY_OCR = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(NEW.key, FAIL.key)));

    private final String key;

    BaiduOcrResultStatus(String key) {
        this.key = key;
    }
}
