/*
 * Holds the MV category tree as plain mutable data: a list of parent categories, each with an id,
 * a name and its own sub-categories. withPosition sets a sub-category's count and index and
 * returns the same object, so it can be chained straight after the constructor while a list is
 * built.
 */
package com.zaltatro.android.mv;

import java.util.ArrayList;
import java.util.List;

/**
 * The MV categories: parent categories, each with its sub-categories.
 */
public class MvCategoryEntity {

    public List<MvParentCategory> parentCategories = new ArrayList<MvParentCategory>();

    public static class MvCategory {
        public int id;
        public String name;
    }

    public static class MvParentCategory extends MvCategory {
        public List<MvSubCategory> subCategories = new ArrayList<MvSubCategory>();

        public MvParentCategory(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /** A cell of the category grid; count and index place its border. */
        public static class MvSubCategory extends MvCategory {
            /**
             * Defaults to a single cell, so a sub-category never given a position counts as alone
             * at index 0.
             */
            public int count = 1;
            public int index;

            public MvSubCategory(int id, String name) {
                this.id = id;
                this.name = name;
            }

            public MvSubCategory withPosition(int count, int index) {
                this.count = count;
                this.index = index;
                return this;
            }
        }
    }
}
