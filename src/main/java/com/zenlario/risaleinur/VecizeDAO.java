/*
 * Room data access for VecizeNew rows, Category rows and the VecizeCategory link table that joins
 * them through vecizeId and categoryId. Several VecizeNew rows can share one id and are ordered by
 * rowId. The search queries pick matching ids in a subquery and then return every row with those
 * ids. Favorites are stored per row but set and cleared for all rows of an id at once.
 */
package com.zenlario.risaleinur;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zenlario.risaleinur.model.Category;
import com.zenlario.risaleinur.model.VecizeCategory;
import com.zenlario.risaleinur.model.VecizeNew;

import java.util.List;

@Dao
public interface VecizeDAO {

    /**
     * Plain inserts use Room's default ABORT strategy, so a conflicting row throws.
     */
    @Insert
    void insert(VecizeNew vecizeNew);

    @Insert
    void insert(Category category);

    /**
     * A link row that conflicts with an existing one is skipped without error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(VecizeCategory vecizeCategory);

    @Insert
    void insertAllVecizes(List<VecizeNew> vecizeNews);

    @Insert
    void insertAllCategories(List<Category> categories);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertAllVecizeCategories(List<VecizeCategory> vecizeCategories);

    @Query("DELETE FROM VecizeNew")
    void clearVecizesTable();

    @Query("DELETE FROM Category")
    void clearCategoriesTable();

    @Query("DELETE FROM VecizeCategory")
    void clearVecizeCategoryTable();

    @Query("SELECT COUNT(*) FROM Category")
    int getRowCountOfCategoryTable();

    @Query("SELECT COUNT(*) FROM VecizeNew")
    int getRowCountOfVecizeTable();

    /**
     * Returns the lowest Category id whose TR row has exactly this name; COALESCE turns no match
     * into -1.
     */
    @Query("SELECT COALESCE((SELECT id FROM Category WHERE langCode = 'TR' AND name = :categoryLabelTR"
            + " ORDER BY id LIMIT 1), -1)")
    int getCategoryIdByTurkishLabel(String categoryLabelTR);

    /**
     * searchTerm is used as a LIKE pattern as given, so callers supply any % wildcards. The outer
     * query selects by id, so the result holds every row of each matching id, including rows in
     * other languages.
     */
    @Query("SELECT * FROM VecizeNew WHERE id IN (SELECT v.id FROM VecizeNew v"
            + " INNER JOIN VecizeCategory vc ON vc.vecizeId = v.id WHERE vc.categoryId = :categoryId"
            + " AND v.langCode = :langCode AND v.searchText LIKE :searchTerm) ORDER BY id, rowId")
    List<VecizeNew> getVecizesBySearchTerm(String searchTerm, String langCode, int categoryId);

    @Query("SELECT * FROM VecizeNew WHERE id IN (SELECT id FROM VecizeNew"
            + " WHERE langCode = :langCode AND searchText LIKE :searchTerm) ORDER BY id, rowId")
    List<VecizeNew> getVecizesBySearchTerm(String searchTerm, String langCode);

    @Query("SELECT * FROM VecizeNew WHERE id IN (SELECT v.id FROM VecizeNew v"
            + " INNER JOIN VecizeCategory vc ON vc.vecizeId = v.id WHERE vc.categoryId = :categoryId"
            + " AND v.searchText LIKE :searchTerm) ORDER BY id, rowId")
    List<VecizeNew> getVecizesBySearchTerm(String searchTerm, int categoryId);

    @Query("SELECT * FROM VecizeNew WHERE id IN (SELECT id FROM VecizeNew WHERE searchText LIKE :searchTerm)"
            + " ORDER BY id, rowId")
    List<VecizeNew> getVecizesBySearchTerm(String searchTerm);

    /**
     * Unlike the search queries, this returns only the rows that match both the category and the
     * language.
     */
    @Query("SELECT v.* FROM VecizeNew v INNER JOIN VecizeCategory vc ON vc.vecizeId = v.id"
            + " WHERE vc.categoryId = :categoryId AND v.langCode = :langCode ORDER BY v.id, v.rowId")
    List<VecizeNew> getVecizesByCategoryAndLang(int categoryId, String langCode);

    @Query("SELECT v.* FROM VecizeNew v INNER JOIN VecizeCategory vc ON vc.vecizeId = v.id"
            + " WHERE vc.categoryId = :categoryId ORDER BY v.id, v.rowId")
    List<VecizeNew> getVecizesByCategory(int categoryId);

    @Query("SELECT * FROM VecizeNew WHERE id = :vecizeId ORDER BY rowId")
    List<VecizeNew> getAllVecizeTranslations(int vecizeId);

    @Query("SELECT * FROM VecizeNew WHERE isFavorite = 1 ORDER BY id, rowId")
    List<VecizeNew> getAllFavoriteVecizes();

    @Query("SELECT * FROM Category ORDER BY id, langCode")
    List<Category> getAllCategories();

    @Query("SELECT * FROM Category WHERE langCode = :langCode ORDER BY id")
    List<Category> getAllCategoriesByLang(String langCode);

    /**
     * Updates every row with this id, so all of its rows carry the same flag.
     */
    @Query("UPDATE VecizeNew SET isFavorite = 1 WHERE id = :vecizeId")
    void addToFavorites(int vecizeId);

    @Query("UPDATE VecizeNew SET isFavorite = 0 WHERE id = :vecizeId")
    void removeFromFavorites(int vecizeId);
}
