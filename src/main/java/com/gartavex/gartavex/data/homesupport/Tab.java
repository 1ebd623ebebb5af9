/*
 * Gives a tab an integer identity and a name; HomePageServiceCategoryData implements it.
 */
package com.gartavex.gartavex.data.homesupport;

public interface Tab {
    int getIdent();

    String getName();
}
