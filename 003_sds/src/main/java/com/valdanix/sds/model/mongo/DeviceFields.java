/*
 * Lists each DeviceDataModel field with its stored alias and its Java property name, and
 * fieldName(boolean) returns one of the two. The package-private fieldName() derives a property
 * name from the constant name, and verify uses it to check by reflection that DeviceDataModel
 * declares such a field with a matching @Field alias and name. verify throws NoSuchFieldException
 * for a missing field and IllegalArgumentException on a mismatch, so the constants, Dfc and the
 * model must change together.
 */
package com.valdanix.sds.model.mongo;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public enum DeviceFields {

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
            return "device_id";
        }

        @Override
        public String fullName() {
            return "deviceId";
        }
    },
    DEVICE_TYPE {
        @Override
        public String alias() {
            return "device_type";
        }

        @Override
        public String fullName() {
            return "deviceType";
        }
    },
    CREATE_DATETIME {
        @Override
        public String alias() {
            return "create_datetime";
        }

        @Override
        public String fullName() {
            return "createDatetime";
        }
    },
    FACTOR_CODE {
        @Override
        public String alias() {
            return "factor_code";
        }

        @Override
        public String fullName() {
            return "factorCode";
        }
    },
    ORIGINAL_VALUE {
        @Override
        public String alias() {
            return "original_value";
        }

        @Override
        public String fullName() {
            return "originalValue";
        }
    },
    CORRECT_VALUE {
        @Override
        public String alias() {
            return "correct_value";
        }

        @Override
        public String fullName() {
            return "correctValue";
        }
    },
    LAST_MODIFY_DATETIME {
        @Override
        public String alias() {
            return "last_modify_datetime";
        }

        @Override
        public String fullName() {
            return "lastModifyDatetime";
        }
    };


    public abstract String alias();

    public abstract String fullName();

    /**
     * e.g. DEVICE_TYPE gives "device_type" for true and "deviceType" for false.
     */
    public String fieldName(boolean useAlias) {
        return useAlias ? alias() : fullName();
    }

    /**
     * For ID this yields "id", which differs from fullName().
     */
    String fieldName() {
        // 将下划线全小写，其中每个单词首选字母大写，每个单词后再连接起来
        // LAST_MODIFY_DATETIME => lastModifyDatetime
        String name = name();
        String[] words = StringUtils.split(name, "_");
        String capitalized = Stream.of(words)
                .map(word -> StringUtils.capitalize(word.toLowerCase()))
                .collect(Collectors.joining());

        // Lowercases only the first character of the joined words.
        return StringUtils.uncapitalize(capitalized);
    }

    /**
     * Checks the constants in declaration order and stops at the first failure.
     */
    static void verify() throws NoSuchFieldException {
        Class<DeviceDataModel> clz = DeviceDataModel.class;
        for (DeviceFields field : DeviceFields.values()) {
            String fieldName = field.fieldName();
            // DeviceDataModel 不存在该字段，抛出 NoSuchFieldException
            Field clzField = clz.getDeclaredField(fieldName);
            org.springframework.data.mongodb.core.mapping.Field
                    annotation = clzField.getAnnotation(org.springframework.data.mongodb.core.mapping.Field.class);
            // Fields without a Spring Data @Field annotation pass with no checks.
            if (annotation != null) {
                String value = annotation.value();
                String name = clzField.getName();

                // The alias must equal the annotation value exactly, e.g. DEVICE_ID needs
                // @Field("device_id").
                if (!Objects.equals(value, field.alias())) {
                    throw new IllegalArgumentException("Not matched alias name");
                }
                // The field was found under fieldName(), so this in effect requires fullName() to
                // equal the derived name.
                if (!Objects.equals(name, fieldName) || !Objects.equals(name, field.fullName())) {
                    throw new IllegalArgumentException("Not matched field full name");
                }
            }
        }
    }


}
