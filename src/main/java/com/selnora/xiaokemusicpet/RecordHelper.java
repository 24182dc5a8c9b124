/*
 * Shared equality helpers for the value classes: a hash and a "Type[name=value, ...]" string built
 * from each class's field array.
 */
package com.selnora.xiaokemusicpet;

import java.util.Arrays;

public final class RecordHelper {

    /**
     * Mixing in the class hash lets equal field arrays of different classes hash differently.
     */
    public static int hashOf(Class recordType, Object[] fieldsAsObjects) {
        return Arrays.hashCode(fieldsAsObjects) * 31 +
                recordType.hashCode();
    }

    /**
     * Names split on ";" must line up with the array order; an empty name list gives "Type[]".
     */
    public static String toStringOf(Object[] fieldsAsObjects, Class recordType , String fieldNames) {
        String[] fields = fieldNames.length() == 0 ?
                new String[] {} : fieldNames.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(recordType.getSimpleName()).append("[");
        for (int i = 0; i < fields.length; i++) {
            builder.append(fields[i]).append("=").append(fieldsAsObjects[i]);
            if (i != fields.length -1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }


}
