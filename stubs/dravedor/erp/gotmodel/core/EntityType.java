/*
 * Stand-in for the maker's GOT model library (no registry serves it): the kinds of GOT entity.
 */
package dravedor.erp.gotmodel.core;

import java.util.Arrays;
import java.util.stream.Stream;

public enum EntityType {
    Enum, DataType, Table, Form, MenuItem, Menu, Class, Report;

    public static Stream<EntityType> stream() {
        return Arrays.stream(values());
    }
}
