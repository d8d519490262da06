// Replacement of the maker's shared library enum com.valdanix.platform.error.ErrorCode, written from its callers in SDS.
package com.valdanix.platform.error;

import java.text.MessageFormat;

/**
 * Error codes with their message templates; {0}, {1}… are filled from the arguments.
 */
public enum ErrorCode {
    PARAM_EMPTY(10001, "{0}不能为空"),
    PARAM_TIME_INVALID(10002, "时间参数不合法 {0}"),
    PARAM_PAGE_INVALID(10003, "分页参数不合法 {0}"),
    UNKNOWN_TYPE(10004, "未知类型 {0}");

    private final int code;

    private final String template;

    ErrorCode(int code, String template) {
        this.code = code;
        this.template = template;
    }

    public int getCode() {
        return code;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * The message with the arguments filled in; missing arguments leave no placeholder behind.
     */
    public String format(Object... args) {
        Object[] values = args == null ? new Object[0] : new Object[args.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        String text = new MessageFormat(template).format(values);
        return text.replaceAll("\\{\\d+\\}", "").trim();
    }
}
