/*
 * Error codes the attachment audit reports, each pairing a fixed code string with a message loaded
 * through ResManager by resource id. The seven fixed codes are built once, when the class
 * initializes. UNEXPECTED_ERROR_BUILDER instead makes a new ErrorCode on each apply, always under
 * fgptas.audit.10099, with the caller's message put in place of the template's %s.
 */
package kd.fi.fgptas.business.audit.error;

import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 附件审核错误码
 */
public class AuditErrorCode {
    private static final String SYSTEM_TYPE = "fi-fgptas-business";

    public static final ErrorCode CONFIG_ERROR = new ErrorCode("fgptas.audit.10001",
            ResManager.loadKDString("单据找不到审核方案或预创建附件审核失败。", "AuditErrorCode_0", SYSTEM_TYPE));
    public static final ErrorCode PRIVACY_ERROR = new ErrorCode("fgptas.audit.10002",
            ResManager.loadKDString("审核人员未签署隐私协议。", "AuditErrorCode_1", SYSTEM_TYPE));
    public static final ErrorCode OCCUPIED_OTHER_THREAD = new ErrorCode("fgptas.audit.10003",
            ResManager.loadKDString("附件审核正在由其他线程处理。", "AuditErrorCode_2", SYSTEM_TYPE));
    /**
     * OcrStatus.isFinished searches the OCR error text for this code string, so an OCR failure
     * carrying it counts as ended.
     */
    public static final ErrorCode NO_ATTACHMENT = new ErrorCode("fgptas.audit.10004",
            ResManager.loadKDString("单据没有符合要求的附件。", "AuditErrorCode_3", SYSTEM_TYPE));
    public static final ErrorCode NO_OCR_PROMPT = new ErrorCode("fgptas.audit.10005",
            ResManager.loadKDString("审核方案没有配置图片提示词。", "AuditErrorCode_4", SYSTEM_TYPE));
    public static final ErrorCode EMBEDDING_NOT_OK = new ErrorCode("fgptas.audit.10006",
            ResManager.loadKDString("知识库向量化尚未完成或无法进行。", "AuditErrorCode_5", SYSTEM_TYPE));
    public static final ErrorCode RAG_CALL_NOT_OK = new ErrorCode("fgptas.audit.10007",
            ResManager.loadKDString("GPT总结附件失败。", "AuditErrorCode_6", SYSTEM_TYPE));

    /**
     * 意外错误，错误信息由调用方给出
     */
    public static final Function<String, ErrorCode> UNEXPECTED_ERROR_BUILDER = message -> new ErrorCode("fgptas.audit.10099",
            String.format(ResManager.loadKDString("附件审核发生意外错误：%s", "AuditErrorCode_7", SYSTEM_TYPE), message));

    /**
     * Private constructor, since the class only holds constants.
     */
    private AuditErrorCode() {
    }
}
