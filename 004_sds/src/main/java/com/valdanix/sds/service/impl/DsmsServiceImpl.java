/*
 * Serves device summary queries by passing each call straight to SummaryRepository. The two
 * marker-paged history methods are the only ones that do more: they turn an empty marker into null
 * before the call. The page-number variants take a pageNum instead of a marker, and they do not
 * declare ParamErrorException. The service keeps no state of its own apart from the injected
 * repository.
 */
package com.valdanix.sds.service.impl;

import com.valdanix.platform.exception.ParamErrorException;
import com.valdanix.sds.dao.SummaryRepository;
import com.valdanix.sds.dto.DeviceSummaryGroupPageData;
import com.valdanix.sds.dto.SummaryGroupData;
import com.valdanix.sds.dto.SummaryGroupPageData;
import com.valdanix.sds.dto.SummaryHistoryData;
import com.valdanix.sds.dto.SummaryTimeValue;
import com.valdanix.sds.service.IDsmsService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("all")
public class DsmsServiceImpl implements IDsmsService {


    /**
     * This is the only collaborator, and every method delegates to it, so the service adds no
     * caching or state of its own.
     */
    @Autowired
    private SummaryRepository summaryRepository;
    
    @Override
    public SummaryTimeValue getLatestData(String deviceId, String factorCode, Integer timeInterval) throws ParamErrorException {
        return summaryRepository.findLatestData(deviceId, factorCode,timeInterval);
    }

    @Override
    public SummaryTimeValue getFirstData(String deviceId, String factorCode, Integer timeInterval) throws ParamErrorException {
    	 return summaryRepository.findFirstData(deviceId, factorCode,timeInterval);
    }

    
    @Override
    public List<SummaryTimeValue> getHistoryData(String deviceId, String factorCode, Integer timeInterval,
                                                 Long startTime, Long endTime) throws ParamErrorException {
        return summaryRepository.findHistoryData(deviceId, factorCode, timeInterval, startTime, endTime);
    }

    @Override
    public SummaryHistoryData getSingleFactorHistoryData(String deviceId, String factorCode, Integer timeInterval,
                                                                  Long startTime, Long endTime, String marker, Integer limit) throws ParamErrorException {
    	 // Writing "".equals(marker) instead of marker.equals("") means a null marker passes
    	 // through without an exception. The repository then sees null as the single "no marker"
    	 // value, whether the caller sent null or "".
    	 if("".equals(marker)) {
    		 marker = null;
    	 }
        // This overload takes a marker and a limit and returns a SummaryHistoryData for one
        // factor. The five-argument overload above returns a plain list with no paging.
        return summaryRepository.findHistoryData(deviceId, factorCode, timeInterval, startTime, endTime, marker, limit);
    }

    @Override
    public SummaryGroupData getMultiFactorHistoryData(String deviceId, List<String> factorCodes, Integer timeInterval,
                                                 Long startTime, Long endTime, String marker, Integer limit) throws ParamErrorException {
    	 // This is the same normalisation as in the single-factor method, so "" and null both
    	 // reach the factor-list overload as null.
    	 if("".equals(marker)) {
    		 marker = null;
    	 }
    	 return summaryRepository.findHistoryData(deviceId, factorCodes, timeInterval, startTime, endTime, marker, limit);
    }

    @Override
    public SummaryGroupPageData getMultiFactorHistoryPageData(String deviceId, List<String> factorCodes,
    		Integer timeInterval, Long startTime, Long endTime, Integer pageNum, Integer limit) {
        // Paging here goes by page number, not by marker. The arguments are forwarded unchanged,
        // with no normalisation.
        return summaryRepository.findHistoryPageData(deviceId, factorCodes, timeInterval, startTime, endTime, pageNum, limit);
    }

    @Override
    public DeviceSummaryGroupPageData getMultiDeviceHistoryPageData(List<String> deviceIds, List<String> factorCodes,
    		Integer timeInterval, Long startTime, Long endTime, Integer pageNum, Integer limit) {
        // Several devices and factors are sent in one call, and the repository shapes the paged
        // result.
        return summaryRepository.findMultiDeviceHistoryPageData(deviceIds, factorCodes, timeInterval, startTime, endTime, pageNum, limit);
    }

	
}
