/*
 * A plain class that holds no state and has only an empty constructor.
 */
package com.cyrifen.widget;

public class BaseFragment {

    public BaseFragment() {
    }
}
