// Replacement of the maker's shared library class com.valdanix.das.pojo.CacheMsgWrap, written from its callers in SDS.
package com.valdanix.das.pojo;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.msg.MsgType;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * A DAS message together with its type, as carried on Kafka in fastjson form:
 * {@code {"msgType":"DeviceData","msg":{...}}}. Decoding builds {@code msg} as the class of its
 * {@code msgType}.
 */
@JSONType(deserializer = CacheMsgWrap.Decoder.class)
public class CacheMsgWrap implements Serializable {

    private static final long serialVersionUID = 1L;

    private MsgType msgType;

    private IMsg msg;

    public CacheMsgWrap() {
    }

    public CacheMsgWrap(IMsg msg) {
        this.msg = msg;
        this.msgType = msg == null ? null : msg.getMsgType();
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgType msgType) {
        this.msgType = msgType;
    }

    public IMsg getMsg() {
        return msg;
    }

    public void setMsg(IMsg msg) {
        this.msg = msg;
    }

    /**
     * Reads the wrap as a JSON object and converts {@code msg} to the class named by {@code msgType};
     * an unknown type leaves {@code msgType} and {@code msg} null.
     */
    public static class Decoder implements ObjectDeserializer {

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            Object parsed = parser.parse(fieldName);
            if (!(parsed instanceof JSONObject)) {
                return null;
            }
            JSONObject json = (JSONObject) parsed;
            CacheMsgWrap wrap = new CacheMsgWrap();
            String typeName = json.getString("msgType");
            MsgType msgType = null;
            if (typeName != null) {
                for (MsgType candidate : MsgType.values()) {
                    if (candidate.name().equals(typeName)) {
                        msgType = candidate;
                    }
                }
            }
            wrap.setMsgType(msgType);
            JSONObject msgJson = json.getJSONObject("msg");
            if (msgType != null && msgJson != null) {
                wrap.setMsg(msgJson.toJavaObject(msgType.getMsgClass()));
            }
            return (T) wrap;
        }

        @Override
        public int getFastMatchToken() {
            return JSONToken.LBRACE;
        }
    }
}
