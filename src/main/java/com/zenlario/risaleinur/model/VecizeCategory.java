/*
 * Room entity row pairing a category with a vecize; the composite key on both ids allows each pair
 * only once.
 */
package com.zenlario.risaleinur.model;

import androidx.room.Entity;

import java.util.Locale;

@Entity(primaryKeys = {"categoryId", "vecizeId"})
public class VecizeCategory {
    public int categoryId;
    public int vecizeId;

    public VecizeCategory(int categoryId, int vecizeId) {
        this.categoryId = categoryId;
        this.vecizeId = vecizeId;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        return String.format(Locale.ENGLISH,"vecizeId=%d - categoryId=%d", vecizeId, categoryId);
    }
}
