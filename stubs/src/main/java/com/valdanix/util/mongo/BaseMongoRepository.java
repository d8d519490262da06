// Replacement of the maker's shared library interface com.valdanix.util.mongo.BaseMongoRepository, written from its callers in SDS.
package com.valdanix.util.mongo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Base of the project's Mongo repositories: the standard ones plus lookups by a {@link Query}.
 * Implemented by {@link SimpleBaseMongoRepository}, which must be the repository base class
 * ({@code @EnableMongoRepositories(repositoryBaseClass = SimpleBaseMongoRepository.class)}).
 */
@NoRepositoryBean
public interface BaseMongoRepository<T, ID> extends MongoRepository<T, ID> {

    /**
     * The first document matching the query, or null when none does.
     */
    T findOne(Query query);

    /**
     * The page of documents matching the query, with the total count of matches.
     */
    Page<T> find(Query query, Pageable pageable);
}
