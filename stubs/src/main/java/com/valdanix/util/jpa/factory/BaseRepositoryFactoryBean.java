// Replacement of the maker's shared library class com.valdanix.util.jpa.factory.BaseRepositoryFactoryBean, written from its callers in SDS.
package com.valdanix.util.jpa.factory;

import java.io.Serializable;

import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean;
import org.springframework.data.repository.Repository;

/**
 * Repository factory bean for repositories extending {@link com.valdanix.util.jpa.BaseRepository}.
 * Its extra method is a default method, so the standard JPA repository implementation serves it.
 */
public class BaseRepositoryFactoryBean<R extends Repository<T, I>, T, I extends Serializable>
        extends JpaRepositoryFactoryBean<R, T, I> {

    public BaseRepositoryFactoryBean(Class<? extends R> repositoryInterface) {
        super(repositoryInterface);
    }
}
