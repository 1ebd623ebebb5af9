/*
 * Lets an implementing result report one of three sizes: full, half or quarter.
 */
package com.gartavex.gartavex.data.homesupport;

public interface Result {

    //region nested types

    enum Size {
        FULL_SIZE,
        HALF_SIZE,
        QUARTER_SIZE,
    }
    //endregion

    Size getSize();

}
