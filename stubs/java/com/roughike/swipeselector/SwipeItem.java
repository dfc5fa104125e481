// Stand-in for the SwipeSelector library (com.roughike.swipeselector): one item of a SwipeSelector.
package com.roughike.swipeselector;

public class SwipeItem {

    final Object value;
    final String title;
    final String description;

    public SwipeItem(Object value, String title, String description) {
        this.value = value;
        this.title = title;
        this.description = description;
    }

    public Object getValue() {
        return value;
    }
}
