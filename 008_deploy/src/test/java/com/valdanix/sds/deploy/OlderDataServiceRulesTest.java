/*
 * Checks two rules without starting Spring. The first is how StatisticsDimensionEnum maps numeric
 * codes to dimensions. The second is how DelegateDeviceFactorDataService routes calls between a
 * Mongo mock and a TSDB mock: reads switch on the delegate's tsdbEnabled field, and writes still
 * reach Mongo after the switch.
 */
package com.valdanix.sds.deploy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.enumeration.StatisticsDimensionEnum;
import com.valdanix.sds.service.impl.DelegateDeviceFactorDataService;
import com.valdanix.sds.service.impl.MongoDeviceFactorDataService;
import com.valdanix.sds.service.impl.TsdbDeviceFactorDataService;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rules the older data services rest on: the statistics dimension codes and the delegate's
 * choice between the Mongo and the TSDB data service.
 */
class OlderDataServiceRulesTest {

    @Test
    void dimensionCodes() {
        // Code -1 is the raw dimension; the other mapped codes are 1, 2, 3 and 5, so the sequence
        // skips 4.
        assertThat(StatisticsDimensionEnum.getStatisticsDimensionEnum(-1)).isEqualTo(StatisticsDimensionEnum.RAW);
        assertThat(StatisticsDimensionEnum.getStatisticsDimensionEnum(1)).isEqualTo(StatisticsDimensionEnum.MINUTE_30);
        assertThat(StatisticsDimensionEnum.getStatisticsDimensionEnum(2)).isEqualTo(StatisticsDimensionEnum.MINUTE_60);
        assertThat(StatisticsDimensionEnum.getStatisticsDimensionEnum(3)).isEqualTo(StatisticsDimensionEnum.MINUTE_1440);
        assertThat(StatisticsDimensionEnum.getStatisticsDimensionEnum(5)).isEqualTo(StatisticsDimensionEnum.MINUTE_43200);
        // A code with no mapping yields null rather than an exception; 0 and 8 sit just outside
        // the mapped range.
        assertThat(StatisticsDimensionEnum.getStatisticsDimensionEnum(0)).isNull();
        assertThat(StatisticsDimensionEnum.getStatisticsDimensionEnum(8)).isNull();
    }

    @Test
    void delegateReadsMongoUnlessTsdbIsEnabledAndAlwaysWritesMongo() {
        MongoDeviceFactorDataService mongo = mock(MongoDeviceFactorDataService.class);
        TsdbDeviceFactorDataService tsdb = mock(TsdbDeviceFactorDataService.class);
        DelegateDeviceFactorDataService delegate = new DelegateDeviceFactorDataService();
        // The mocks are injected into private fields by name, so these strings must match the
        // delegate's field names exactly.
        ReflectionTestUtils.setField(delegate, "mongoDeviceFactorDataService", mongo);
        ReflectionTestUtils.setField(delegate, "tsdbDeviceFactorDataService", tsdb);
        // The two mocks answer differently, 3 and 4, so the result shows which service the
        // delegate asked.
        when(mongo.countOfRaw("d", 1L, 2L)).thenReturn(3L);
        when(tsdb.countOfRaw("d", 1L, 2L)).thenReturn(4L);
        DeviceFactorsData data = new DeviceFactorsData();

        // tsdbEnabled has not been set yet, so the read goes to Mongo and returns 3.
        assertThat(delegate.countOfRaw("d", 1L, 2L)).isEqualTo(3);
        delegate.upsert(data);
        verify(mongo).upsert(data);
        verify(tsdb, never()).upsert(data);

        // Setting the field alone reroutes reads, because the delegate checks it on every call.
        ReflectionTestUtils.setField(delegate, "tsdbEnabled", true);
        assertThat(delegate.countOfRaw("d", 1L, 2L)).isEqualTo(4);
        delegate.upsert(data);
        // times(2) counts both upserts on the same mock, one before and one after the switch,
        // since the mock is never reset.
        verify(mongo, times(2)).upsert(data);
        verify(tsdb).upsert(data);
    }
}
