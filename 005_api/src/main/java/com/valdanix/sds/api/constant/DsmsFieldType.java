/*
 * Names the aggregation kinds a field can use and resolves one of them from text.
 */
package com.valdanix.sds.api.constant;

import com.valdanix.platform.error.ErrorCode;
import com.valdanix.platform.exception.NotFoundException;

public enum DsmsFieldType {
  SUM,
  MAX,
  MIN,
  FIRST,
  LAST,
  COUNT;
  
  /**
   * Matches names case-insensitively, so "max" gives MAX; a null or unknown name ends in
   * NotFoundException.
   */
  public static DsmsFieldType getType(final String name){
    for(DsmsFieldType type : values()){
      if(type.name().equalsIgnoreCase(name)){
        return type;
      }
    }
    throw new NotFoundException(ErrorCode.UNKNOWN_TYPE, new Object[]{"fieldType:" + name});
  }
}
