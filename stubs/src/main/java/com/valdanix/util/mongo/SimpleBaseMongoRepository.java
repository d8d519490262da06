// Replacement of the maker's shared library Mongo repository base class, written from its callers in SDS.
package com.valdanix.util.mongo;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.repository.query.MongoEntityInformation;
import org.springframework.data.mongodb.repository.support.SimpleMongoRepository;
import org.springframework.data.support.PageableExecutionUtils;

/**
 * Repository base class that serves {@link BaseMongoRepository}'s query lookups through
 * {@link MongoOperations} on the entity's collection.
 */
public class SimpleBaseMongoRepository<T, ID> extends SimpleMongoRepository<T, ID> implements BaseMongoRepository<T, ID> {

    private final MongoEntityInformation<T, ID> entityInformation;

    private final MongoOperations mongoOperations;

    public SimpleBaseMongoRepository(MongoEntityInformation<T, ID> metadata, MongoOperations mongoOperations) {
        super(metadata, mongoOperations);
        this.entityInformation = metadata;
        this.mongoOperations = mongoOperations;
    }

    @Override
    public T findOne(Query query) {
        return mongoOperations.findOne(query, entityInformation.getJavaType(), entityInformation.getCollectionName());
    }

    @Override
    public Page<T> find(Query query, Pageable pageable) {
        Query countQuery = Query.of(query).skip(0).limit(0);
        Query pageQuery = Query.of(query).with(pageable);
        List<T> content = mongoOperations.find(pageQuery, entityInformation.getJavaType(),
                entityInformation.getCollectionName());
        return PageableExecutionUtils.getPage(content, pageable,
                () -> mongoOperations.count(countQuery, entityInformation.getJavaType(),
                        entityInformation.getCollectionName()));
    }
}
