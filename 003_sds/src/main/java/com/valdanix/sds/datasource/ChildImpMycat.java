/*
 * Spring configuration class that makes AbsRepositoryMyCat concrete and adds no members of its
 * own.
 */
package com.valdanix.sds.datasource;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ChildImpMycat extends AbsRepositoryMyCat {
}
