/*
 * Generic view contract through which a view is handed its presenter.
 */
package com.bradanex.inter;

public interface BaseView<T> {
    void setPresenter(T presenter);
}
