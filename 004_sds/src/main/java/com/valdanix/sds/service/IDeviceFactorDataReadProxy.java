/*
 * Declares no members of its own and only inherits the read service contract.
 */
package com.valdanix.sds.service;

public interface IDeviceFactorDataReadProxy extends IDeviceFactorDataReadService{

}
