// Replacement of the maker's shared library interface com.valdanix.das.msg.IMsg, written from its callers in SDS.
package com.valdanix.das.msg;

/**
 * A message of the device access system.
 */
public interface IMsg {

    MsgType getMsgType();
}
