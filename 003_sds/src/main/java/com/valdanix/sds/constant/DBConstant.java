package com.valdanix.sds.constant;

/**
 * 数据库实体管理器名称
 */
public class DBConstant {
    /**
     * mysql Entity类管理器
     */
    public static final String MYSQL_ENTITY_MANAGER = "mySqlEntityManager";

    /**
     * mysql Entity类管理工厂
     */
    public static final String MYSQL_PERSISTENCE_UNIT = "mySqlPersistenceUnit";

    /**
     * mysql 事务管理器
     */
    public static final String MYSQL_TRANSACTION_MANAGER = "mySqlTransactionManager";

    /**
     * mycat Entity类管理器
     */
    public static final String MYCAT_ENTITY_MANAGER = "myCatEntityManager";

    /**
     * mycat Entity类管理工厂
     */
    public static final String MYCAT_PERSISTENCE_UNIT = "myCatPersistenceUnit";

    /**
     * mycat 事务管理器
     */
    public static final String MYCAT_TRANSACTION_MANAGER = "myCatTransactionManager";
}
