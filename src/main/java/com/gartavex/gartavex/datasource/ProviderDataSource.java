/*
 * Abstract base shared by the card data sources, adding nothing to ComplexLayoutView.DataSource.
 */
package com.gartavex.gartavex.datasource;

import com.gartavex.gartavex.view.ComplexLayoutView;

public abstract class ProviderDataSource extends ComplexLayoutView.DataSource {
    public ProviderDataSource() {
        super();
    }
}
