// Replacement of the maker's shared library interface com.valdanix.util.jpa.BaseRepository, written from its callers in SDS.
package com.valdanix.util.jpa;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Base of the project's JPA repositories: CRUD, paging, specifications, and {@link #findOne}.
 */
@NoRepositoryBean
public interface BaseRepository<T, ID extends Serializable> extends JpaRepository<T, ID>, JpaSpecificationExecutor<T> {

    /**
     * The entity with this id, or null when there is none.
     */
    default T findOne(ID id) {
        return findById(id).orElse(null);
    }
}
