/*
 * Stores and finds supplementary transmission tasks through a JPA repository with Specifications.
 * saveModel fills a missing status with INIT (0) before saving, while updateModel saves the object
 * unchanged. Each lookup builds a criteria predicate and passes it to first(), which returns the
 * matching row with the lowest id, or null.
 */
package com.valdanix.sds.service.impl;

import com.valdanix.sds.constant.StatusType;
import com.valdanix.sds.dao.SupplyTransportRepository;
import com.valdanix.sds.model.SupplementaryTransmission;
import com.valdanix.sds.service.ISupplyTransportService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * 补传任务的存取. A task without a status counts as not finished; the oldest task is served first.
 */
@Service
public class SupplyTransportServiceImpl implements ISupplyTransportService {

    @Autowired
    private SupplyTransportRepository repository;

    @Override
    public SupplementaryTransmission saveModel(SupplementaryTransmission model) {
        // Only a null status is replaced; a status the caller already set, such as FINISH (1), is
        // kept.
        if (model.getStatus() == null) {
            model.setStatus(StatusType.INIT.getStatus());
        }
        return repository.save(model);
    }

    @Override
    public SupplementaryTransmission updateModel(SupplementaryTransmission model) {
        return repository.save(model);
    }

    @Override
    public SupplementaryTransmission getByStatus(Integer status) {
        return first((root, query, cb) -> cb.equal(root.get("status"), status));
    }

    @Override
    public SupplementaryTransmission getUnfinished() {
        // A SQL comparison with NULL is never true, so the isNull branch is needed for null-status
        // rows to count. For example, among statuses null, 0 and 1, the first two match.
        return first((root, query, cb) -> cb.or(cb.isNull(root.get("status")),
                cb.notEqual(root.get("status"), StatusType.FINISH.getStatus())));
    }

    @Override
    public void deletedModel(SupplementaryTransmission model) {
        repository.delete(model);
    }

    private SupplementaryTransmission first(Specification<SupplementaryTransmission> spec) {
        // Page 0 of size 1 sorted by id ascending fetches at most one row, the oldest match,
        // without loading the others.
        List<SupplementaryTransmission> list = repository.findAll(spec, PageRequest.of(0, 1, Sort.by("id"))).getContent();
        return list.isEmpty() ? null : list.get(0);
    }
}
