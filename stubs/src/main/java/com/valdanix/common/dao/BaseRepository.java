// Replacement of the maker's shared library interface com.valdanix.common.dao.BaseRepository, written from its callers in SDS.
package com.valdanix.common.dao;

import java.io.Serializable;

import org.springframework.data.repository.NoRepositoryBean;

/**
 * The same base repository as {@link com.valdanix.util.jpa.BaseRepository}, under its older package.
 */
@NoRepositoryBean
public interface BaseRepository<T, ID extends Serializable> extends com.valdanix.util.jpa.BaseRepository<T, ID> {
}
