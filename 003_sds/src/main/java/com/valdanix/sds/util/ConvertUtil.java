/*
 * Copies properties from each source into a freshly supplied target through one shared
 * ModelMapper, singly or over a collection.
 */
package com.valdanix.sds.util;

import java.util.Collection;
import java.util.function.Supplier;

import org.modelmapper.ModelMapper;

public abstract class ConvertUtil {

    /**
     * Public and shared, so any configuration change made through it affects every later mapping.
     */
    public static final ModelMapper MODEL_MAPPER = new ModelMapper();



    public static <S, T> T modelMap(S source, Supplier<T> supplier) {

        T target = supplier.get();

        MODEL_MAPPER.map(source, target);

        return target;
    }

    public static <S, T, SC extends Collection<S>, RT extends Collection<T>> RT batchModelMap(SC list, Supplier<T> supplier, Supplier<RT> collectionSupplier) {
        RT returnCollection = collectionSupplier.get();

        // Targets are added in the source collection's iteration order.
        for (S source : list) {
            T target = supplier.get();
            MODEL_MAPPER.map(source, target);
            returnCollection.add(target);
        }

        return returnCollection;
    }
}
