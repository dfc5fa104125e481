// Stand-in for the SwipeSelector library (com.roughike.swipeselector): listener of SwipeSelector.
package com.roughike.swipeselector;

public interface OnSwipeItemSelectedListener {

    void onItemSelected(SwipeItem item);
}
