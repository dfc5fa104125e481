package com.zenlario.risaleinur;

import com.zenlario.risaleinur.model.Category;
import com.zenlario.risaleinur.model.VecizeCategory;
import com.zenlario.risaleinur.model.VecizeNew;

import java.util.List;

/**
 * Storage operations for vecizes, categories and the VecizeCategory link table, with bulk inserts,
 * clearing, row counts and favorites.
 */
public interface VecizeDAO {

    void insert(VecizeNew vecizeNew);

    void insert(Category category);

    void insert(VecizeCategory vecizeCategory);

    void insertAllVecizes(List<VecizeNew> vecizeNews);

    void insertAllCategories(List<Category> categories);

    void insertAllVecizeCategories(List<VecizeCategory> vecizeCategories);

    void clearVecizesTable();

    void clearCategoriesTable();

    void clearVecizeCategoryTable();

    int getRowCountOfCategoryTable();

    int getRowCountOfVecizeTable();

    int getCategoryIdByTurkishLabel(String categoryLabelTR);

    /**
     * The four getVecizesBySearchTerm overloads differ only in whether langCode and categoryId are
     * passed.
     */
    List<VecizeNew> getVecizesBySearchTerm(String searchTerm, String langCode, int categoryId);

    List<VecizeNew> getVecizesBySearchTerm(String searchTerm, String langCode);

    List<VecizeNew> getVecizesBySearchTerm(String searchTerm, int categoryId);

    List<VecizeNew> getVecizesBySearchTerm(String searchTerm);

    List<VecizeNew> getVecizesByCategoryAndLang(int categoryId, String langCode);

    List<VecizeNew> getVecizesByCategory(int categoryId);

    List<VecizeNew> getAllVecizeTranslations(int vecizeId);

    List<VecizeNew> getAllFavoriteVecizes();

    List<Category> getAllCategories();

    List<Category> getAllCategoriesByLang(String langCode);

    void addToFavorites(int primaryKey);

    void removeFromFavorites(int primaryKey);
}
