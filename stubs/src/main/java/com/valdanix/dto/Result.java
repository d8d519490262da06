// Replacement of the maker's shared library class com.valdanix.dto.Result, written from its callers in SDS.
package com.valdanix.dto;

import java.io.Serializable;

/**
 * Response envelope of the REST and RPC interfaces. Errors travel inside the body: {@code code} is
 * {@link #SUCCESS} on success and anything else on failure, {@code msg} carries the reason and
 * {@code ret} the payload.
 */
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Status of a successful call. */
    public static final int SUCCESS = 0;

    /** Status of a failed call when the caller gives none. */
    public static final int FAILED = 1;

    private int code;

    private String msg;

    private T ret;

    public Result() {
    }

    public Result(int code, String msg, T ret) {
        this.code = code;
        this.msg = msg;
        this.ret = ret;
    }

    public static <T> Result<T> newSuccess() {
        return new Result<>(SUCCESS, "success", null);
    }

    public static <T> Result<T> newSuccess(T ret) {
        return new Result<>(SUCCESS, "success", ret);
    }

    public static <T> Result<T> newFaild(String msg) {
        return new Result<>(FAILED, msg, null);
    }

    public static <T> Result<T> newFaild(int code, String msg) {
        return new Result<>(code, msg, null);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getRet() {
        return ret;
    }

    public void setRet(T ret) {
        this.ret = ret;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", msg=" + msg + ", ret=" + ret + "}";
    }
}
