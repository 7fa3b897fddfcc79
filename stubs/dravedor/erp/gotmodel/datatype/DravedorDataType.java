/*
 * Stand-in for the maker's GOT model library (no registry serves it): the data type values that
 * the designer names.
 */
package dravedor.erp.gotmodel.datatype;

public enum DravedorDataType {
    /**
     * A data type whose DataTypeArrayItems are its items, referenced as "Name.Item".
     */
    TypeComponent;

    public String getValue() {
        return name();
    }
}
