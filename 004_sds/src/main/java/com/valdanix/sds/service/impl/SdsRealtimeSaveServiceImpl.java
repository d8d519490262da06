/*
 * Implements ISdsRealtimeSaveService by writing each save to two stores in turn: first the Mongo
 * document through OriginalSdsRealtimeService, then the central cache through SdsRealtimeService.
 * If the Mongo write throws, the cache write is not attempted.
 */
package com.valdanix.sds.service.impl;

import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.service.ISdsRealtimeSaveService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SdsRealtimeSaveServiceImpl implements ISdsRealtimeSaveService {
	
	@Autowired
	private OriginalSdsRealtimeService originalRealtimeService;
	@Autowired
	private SdsRealtimeService realtimeService;
	
	@Override
	public void save(String deviceId, List<CorrectDeviceFactorValueTimeDto> list) {
		originalRealtimeService.save(deviceId, list);
		realtimeService.save(deviceId, list);
	}

	@Override
	public void save(CorrectDeviceFactorDatasDto dto) {
		originalRealtimeService.save(dto);
		realtimeService.save(dto);
	}
	

}
