/*
 * Catalogue of DeviceDataModel fields, where each constant gives the snake_case alias stored in
 * MongoDB and the Java property name. fieldName(boolean) picks one of the two. The package-private
 * fieldName() and verify let the enum be checked against the model class by reflection. A new
 * constant must override both alias and fullName, and its enum name must convert to the property
 * name.
 */
package com.valdanix.sds.mongo.model;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * <h1> Enum of {@link DeviceDataModel} fields value. <h1/>
 */
public enum DeviceFields {

    /**
     * The id has one name in both modes, since Spring Data stores the id property under _id.
     */
    ID {
        @Override
        public String alias() {
            return "_id";
        }

        @Override
        public String fullName() {
            return "_id";
        }
    },
    DEVICE_ID {
        @Override
        public String alias() {
            return DeviceFields.DEVICE_ID_ALIAS;
        }

        @Override
        public String fullName() {
            return "deviceId";
        }
    },
    CREATE_DATETIME {
        @Override
        public String alias() {
            return DeviceFields.CREATE_DATETIME_ALIAS;
        }

        @Override
        public String fullName() {
            return "createDatetime";
        }
    },
    FACTOR_CODE {
        @Override
        public String alias() {
            return DeviceFields.FACTOR_CODE_ALIAS;
        }

        @Override
        public String fullName() {
            return "factorCode";
        }
    },
    ORIGINAL_VALUE {
        @Override
        public String alias() {
            return DeviceFields.ORIGINAL_VALUE_ALIAS;
        }

        @Override
        public String fullName() {
            return "originalValue";
        }
    },
    CORRECT_VALUE {
        @Override
        public String alias() {
            return DeviceFields.CORRECT_VALUE_ALIAS;
        }

        @Override
        public String fullName() {
            return "correctValue";
        }
    },
    LAST_MODIFY_DATETIME {
        @Override
        public String alias() {
            return DeviceFields.LAST_MODIFY_DATETIME_ALIAS;
        }

        @Override
        public String fullName() {
            return "lastModifyDatetime";
        }
    };

    private static final String DEVICE_ID_ALIAS = "device_id";
    private static final String CREATE_DATETIME_ALIAS = "create_datetime";
    private static final String FACTOR_CODE_ALIAS = "factor_code";
    private static final String ORIGINAL_VALUE_ALIAS = "original_value";
    private static final String CORRECT_VALUE_ALIAS = "correct_value";
    private static final String LAST_MODIFY_DATETIME_ALIAS = "last_modify_datetime";

    /**
     * Returns alias of {@link DeviceDataModel} field.
     */
    public abstract String alias();

    /**
     * Returns real full name of {@link DeviceDataModel} field.
     */
    public abstract String fullName();

    /**
     * Returns field name of {@link DeviceDataModel}, if {@code useAlias} param is true, then get field alias.
     *
     * @param useAlias whether using alias
     */
    public String fieldName(boolean useAlias) {
        // True yields alias, for example device_id; false yields fullName, for example deviceId.
        return useAlias ? alias() : fullName();
    }

    /**
     * Derives the property name from the constant name. DEVICE_ID splits into DEVICE and ID, each
     * is lowercased then capitalized to Device and Id, and they are joined as DeviceId and
     * uncapitalized to deviceId; ID becomes id.
     */
    String fieldName() {
        String name = this.name();

        String[] words = StringUtils.split(name, "_");
        String s = Stream.of(words)
                .map(word -> StringUtils.capitalize(word.toLowerCase()))
                .collect(Collectors.joining());

        return StringUtils.uncapitalize(s);
    }

    /**
     * Cross-checks every constant against DeviceDataModel by reflection. getDeclaredField throws
     * NoSuchFieldException when no property matches the derived name, so every constant needs a
     * matching property.
     */
    static void verify() throws NoSuchFieldException {
        Class<DeviceDataModel> clz = DeviceDataModel.class;

        for (DeviceFields field : DeviceFields.values()) {
            String fieldName = field.fieldName();

            Field clzField = clz.getDeclaredField(fieldName);
            org.springframework.data.mongodb.core.mapping.Field annotation =
                    clzField.getAnnotation(org.springframework.data.mongodb.core.mapping.Field.class);
            // Fields without Spring's @Field, such as id, which carries javax.persistence @Id, are
            // skipped, so their alias and fullName go unchecked.
            if (annotation == null) {
                continue;
            }
            String value = annotation.value();
            String name = clzField.getName();
            // The @Field value must equal alias(), for example device_id for DEVICE_ID; a mismatch
            // throws IllegalArgumentException.
            if (!Objects.equals(value, field.alias())) {
                throw new IllegalArgumentException("Not matched alias name");
            }
            // The first comparison always holds, because the field was looked up by that name; the
            // effective check is that fullName() matches the property name.
            if (!Objects.equals(name, fieldName) || !Objects.equals(name, field.fullName())) {
                throw new IllegalArgumentException("Not matched field full name");
            }
        }
    }
}
